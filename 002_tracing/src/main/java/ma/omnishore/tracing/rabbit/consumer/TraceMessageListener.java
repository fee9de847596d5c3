/*
 * Consumes trace messages from a RabbitMQ queue, reduces each one to a Trace, and saves it with
 * the action and the attribute references it found. process walks each argument's JSON recursively
 * and looks up every field in the message's metaData. It drops fields without an entry and
 * rebuilds the rest under their labels in currentJsonArg through getCurrentParentNode. metaData
 * and currentJsonArg are instance fields that receiveMessage sets before each process call. In
 * edit mode each argument's before value is rebuilt the same way and compared with its after
 * value.
 */
package ma.omnishore.tracing.rabbit.consumer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.omnishore.tracing.domain.Trace;
import ma.omnishore.tracing.domain.TraceAction;
import ma.omnishore.tracing.domain.TraceReference;
import ma.omnishore.tracing.jsoncompare.JsonCompareResult;
import ma.omnishore.tracing.jsoncompare.JsonRoot;
import ma.omnishore.tracing.service.ITraceReferenceService;
import ma.omnishore.tracing.service.ITraceService;
import ma.omnishore.tracing.util.TraceConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TraceMessageListener {

	private static final Logger log = LoggerFactory.getLogger(TraceMessageListener.class);
	private static ObjectMapper mapper = new ObjectMapper();
	@Autowired
	private ITraceService traceService;
	@Autowired
	private ITraceReferenceService traceReferenceService;

	/**
	 * Replaced on each message; process reads it with findValue, which returns the first field of
	 * that name anywhere in the tree, so entries are named like Order->id rather than by full
	 * path.
	 */
	private JsonNode metaData;



	@RabbitListener(queuesToDeclare = @Queue("${tracing-service.queueName}"))
	public void receiveMessage(final Message traceMsg) throws IOException, ParseException {

		JsonNode rootNode = mapper.readTree(traceMsg.getBody());
		log.info("Received message as trace: {}", rootNode);

		metaData = rootNode.get("metaData");
		// mode, methodKey, methodLabel and dateHeure must be present; a dateHeure not matching the
		// default date-time pattern throws ParseException before anything is saved.
		String mode = rootNode.get("mode").asText();
		String actionKey = rootNode.get("methodKey").asText();
		String actionLabel = rootNode.get("methodLabel").asText();
		SimpleDateFormat formatter = new SimpleDateFormat(TraceConstants.DEFAULT_DATE_TIME_FORMAT);
		Date dateHeure = formatter.parse(rootNode.get("dateHeure").asText());

		ArrayNode argsAfter = mapper.createArrayNode();
		ArrayNode argsBefore = mapper.createArrayNode();
		ArrayNode compare = mapper.createArrayNode();

		ArrayNode args = (ArrayNode)rootNode.get("args");
		Map<String, TraceReference> references = new HashMap<>();
		Map<String, String> attributes = new HashMap<>();
		if (args != null && args.size() > 0){
			args.forEach(arg -> {
				// parsing args after
				JsonNode after = arg.get("after");
				String classType = arg.get("classType").asText();
				// Starts a fresh output tree of the form {classType: {}} for this argument;
				// process fills it in place.
				currentJsonArg = mapper.createObjectNode();
				currentJsonArg.set(classType, mapper.createObjectNode());

				// All four path arguments start as the class type, so a root object takes
				// process's plain branch and its field id gets prefix and parent Order->id for
				// class type Order.
				process(actionKey, classType, classType, classType, classType, after, attributes, references);
				argsAfter.add(currentJsonArg);

				// parsing args before
				if (TraceConstants.EDIT_MODE.equalsIgnoreCase(mode)){
					String objectAfter = currentJsonArg.toString();
					JsonNode before = arg.get("before");
					currentJsonArg = mapper.createObjectNode();
					currentJsonArg.set(classType, mapper.createObjectNode());
					// Null maps make this pass only rebuild the tree, so attributes and references
					// come from the after values alone.
					process(actionKey, classType, classType, classType, classType, before, null, null);
					argsBefore.add(currentJsonArg);
					JsonRoot jsonAfter = JsonRoot.from(objectAfter);
					JsonRoot jsonBefore = JsonRoot.from(currentJsonArg.toString());
					JsonCompareResult result = jsonBefore.compareTo(jsonAfter);
					JsonNode compareObject = mapper.valueToTree(result);
					compare.add(compareObject);
				}
			});

		}

		// References are keyed by attribute key, so each key yields one reference per message
		// however often it was seen.
		this.traceReferenceService.saveAction(new TraceAction(actionKey, actionLabel));
		this.traceReferenceService.saveAll(new ArrayList<>(references.values()));

		Trace trace = new Trace();
		trace.setAction(actionKey);
		trace.setActionLabel(actionLabel);
		trace.setDateHeure(dateHeure);
		trace.setAttributes(attributes);
		trace.setUser(rootNode.get("user").asText());
		if (rootNode.get("uorg") != null){
			trace.setUorg(rootNode.get("uorg").asText());
		}
		trace.setArgsBefore(argsBefore.toString());
		trace.setArgsAfter(argsAfter.toString());
		trace.setMode(mode);
		if (TraceConstants.EDIT_MODE.equalsIgnoreCase(mode)){
			trace.setTraceCompare(compare.toString());
		}
		this.traceService.save(trace);

		log.info("Trace successfully saved");
	}

	/**
	 * Walks one JSON node. prefix is the path of field names joined by "->", prefixKey the
	 * matching path of metadata keys, className the type used for lookups, and parent the output
	 * path of labels and [i] indexes. The maps are filled only when both are non-null.
	 */
	private void process(String action, String prefix, String prefixKey, String className, String parent, JsonNode currentNode, Map<String, String> attributes, Map<String, TraceReference> references) {

		if (currentNode.isArray()) {
			ArrayNode arrayNode = (ArrayNode)currentNode;
			Iterator<JsonNode> node = arrayNode.elements();
			int index = 0;
			while (node.hasNext()) {
				// Elements keep the same prefix but parent gains an index, e.g. Order->lines
				// becomes Order->lines[0]; with an empty parent the index stands alone.
				process(action, prefix, prefixKey, className, !parent.isEmpty() ? parent + "["+index+"]" : (index+""), node.next(), attributes, references);
				index ++;
			}
		} else if (currentNode.isObject()) {
			// A nested object reached through a field, while the class-type root goes to the plain
			// branch below; an object without a metadata entry is dropped with its whole subtree.
			if (!prefix.equalsIgnoreCase(className)){
				JsonNode objectMeta;
				// True when prefix has at most one separator: Order->customer is looked up as is,
				// while Order->customer->address is looked up as className plus ->address.
				if (prefix.lastIndexOf("->") == prefix.indexOf("->")){
					objectMeta = metaData.findValue(prefix);
				} else {
					objectMeta = metaData.findValue(className + "->" + prefix.substring(prefix.lastIndexOf("->") + 2));
				}
				if (objectMeta != null){
					// Children are looked up under this nested type, and their attribute keys
					// extend prefixKey with this object's key.
					String newClassName = objectMeta.get("type").asText();
					// The field name in the last segment of parent is swapped for its label, e.g.
					// A->b[0] with label B becomes A->B[0].
					int lastSegment = parent.lastIndexOf("->") + 2;
					String labelParent = parent.substring(0, lastSegment) + parent.substring(lastSegment).replace(prefix.substring(prefix.lastIndexOf("->") + 2), objectMeta.get("label").asText());
					// Called for its side effect of creating the labelled node in currentJsonArg;
					// for Order->Lines[0] with Lines missing it makes only an empty Lines array.
					getCurrentParentNode(labelParent);
					currentNode.fields().forEachRemaining(entry -> {
						process(action, !prefix.isEmpty() ? prefix + "->" + entry.getKey() : entry.getKey(), prefixKey + "->" + objectMeta.get("key").asText(), newClassName, labelParent + "->" + entry.getKey(), entry.getValue(), attributes, references);
					});
				}
			} else {
				currentNode.fields().forEachRemaining(entry -> {
					process(action, !prefix.isEmpty() ? prefix + "->" + entry.getKey() : entry.getKey(), prefixKey, className, !parent.isEmpty() ? parent + "->" + entry.getKey() : entry.getKey(), entry.getValue(), attributes, references);
				});
			}

		} else if (prefix.contains("->")) {
			// A leaf is looked up as className plus its last "->" segment. Leaves without an entry
			// are dropped, and so is a scalar argument, which has no field name.
			String attributeTrace = className + prefix.substring(prefix.lastIndexOf("->"));
			JsonNode attributeMeta = metaData.findValue(attributeTrace);

			if (attributeMeta != null) {

				String value = currentNode.asText();
				String type = attributeMeta.get("type").asText();
				String key = attributeMeta.get("key").asText();
				String label = attributeMeta.get("label").asText();
				boolean isList = attributeMeta.get("list").asBoolean();

				if ("Date".equalsIgnoreCase(type)) {
					// Date values arrive as epoch milliseconds and are kept as text in the default
					// date format, both in attributes and in the output tree.
					Date dt = new Date(currentNode.asLong());
					SimpleDateFormat formatter = new SimpleDateFormat(TraceConstants.DEFAULT_DATE_FORMAT);
					value = formatter.format(dt);
				}
				if (attributes != null && references != null) {
					String keyAttribute = prefixKey + "->" + key;
					// A repeated key, such as qty in two list elements with values 2 and 3, yields
					// 2, the separator, then 3; only the first sighting creates a reference.
					if(attributes.containsKey(keyAttribute)) {
						attributes.put(keyAttribute, attributes.get(keyAttribute)+TraceConstants.LIST_VALUE_SEPARATOR+value);
					} else {
						TraceReference traceReference = new TraceReference();
						traceReference.setAction(action);
						traceReference.setKey(keyAttribute);
						// The id joins action and key, e.g. createOrder and Order->k give
						// createOrder/Order->k, so one attribute of one action always gets the
						// same id.
						traceReference.setId(action+"/"+traceReference.getKey());
						traceReference.setLabel(label);
						// Long maps to LONG and Integer to INTEGER; any other type leaves the
						// reference type null.
						if ("Date".equalsIgnoreCase(type)) {
							traceReference.setType(TraceConstants.DATE_TYPE);
						} else if ("Double".equalsIgnoreCase(type)) {
							traceReference.setType(TraceConstants.DOUBLE_TYPE);
						} else if ("Long".equalsIgnoreCase(type)) {
							traceReference.setType(TraceConstants.LONG_TYPE);
						} else if ("Float".equalsIgnoreCase(type)) {
							traceReference.setType(TraceConstants.FLOAT_TYPE);
						} else if ("Integer".equalsIgnoreCase(type)) {
							traceReference.setType(TraceConstants.INTEGER_TYPE);
						}
						references.put(keyAttribute, traceReference);
						attributes.put(keyAttribute, value);
					}
				}
				JsonNode attachedNode;
				// The leaf attaches to parent minus its last segment, e.g. parent
				// Order->Lines[0]->qty attaches under Order->Lines[0].
				if (parent.lastIndexOf("->") > -1) {
					attachedNode = getCurrentParentNode(parent.substring(0, parent.lastIndexOf("->")));
				} else {
					attachedNode = currentJsonArg.findPath(className);
				}
				// An array here means the element object does not exist yet: the first leaf of
				// Lines[0] adds {label: value} as element 0, and later leaves of Lines[0] find
				// that object.
				if (attachedNode instanceof ArrayNode) {
					ObjectNode childNode = mapper.createObjectNode();
					childNode.put(label, value);
					((ArrayNode)attachedNode).add(childNode);
				} else {
					// List-typed fields gather values in an array under the label, created with
					// the first value.
					if (!isList) {
						((ObjectNode)attachedNode).put(label, value);
					} else {
						ArrayNode listNode = (ArrayNode)attachedNode.get(label);
						if (listNode == null) {
							ArrayNode arrayNode = ((ObjectNode)attachedNode).putArray(label);
							arrayNode.add(value);
						} else {
							listNode.add(value);
						}
					}
				}
			}
		}

	}

	/**
	 * Output tree of the argument being processed; reassigned for each argument and again for its
	 * before pass.
	 */
	private ObjectNode currentJsonArg;

	/**
	 * Walks currentJsonArg along parent, creating missing nodes. parent is split on the "->"
	 * separator only, so a label holding '-' stays one node. For name[i] a missing array is
	 * created and returned empty. If element i does not exist yet, the array itself is returned.
	 */
	public JsonNode getCurrentParentNode(String parent) {
		JsonNode current = currentJsonArg;
		for (String node : parent.split("->")) {
			if (node.indexOf('[') > -1) {
				Pattern p = Pattern.compile("\\[(.*?)\\]");
				Matcher m = p.matcher(node);
				int index = 0;
				// Only the last bracket in a segment counts, e.g. Lines[2] gives index 2.
				while (m.find()) {
					index = Integer.parseInt(m.group(1));
				}
				String key = node.substring(0, node.indexOf('['));
				JsonNode exist = current.get(key);
				if (exist == null) {
					current = ((ObjectNode)current).putArray(key);
				} else {
					JsonNode indexNode = ((ArrayNode)exist).get(index);
					if (indexNode != null) {
						current = indexNode;
					} else {
						return exist;
					}
				}
			} else {
				JsonNode exist = current.get(node);
				if (exist == null) {
					current = ((ObjectNode)current).putObject(node);
				} else {
					current = exist;
				}
			}
		}
		return current;
	}
}
