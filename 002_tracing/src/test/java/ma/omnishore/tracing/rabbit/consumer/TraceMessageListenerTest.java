/*
 * End-to-end tests of the trace listener. Each test publishes variants of the template message,
 * waits until the expected number of traces is stored, then reads traces, actions and attribute
 * references back through the repositories. The store is emptied before each test, so counts start
 * at zero.
 */
package ma.omnishore.tracing.rabbit.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.StreamSupport;

import ma.omnishore.tracing.TracingTestSupport;
import ma.omnishore.tracing.domain.Trace;
import ma.omnishore.tracing.domain.TraceReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Messages published on the real queue, read back from the real Elasticsearch.
 */
class TraceMessageListenerTest extends TracingTestSupport {

	@BeforeEach
	void emptyStore() {
		clearStore();
	}

	@Test
	void createMessageIsStoredAsTraceWithItsActionOnceAndItsReferences() throws Exception {
		publish();
		// A second message from another user names the same action, so two traces are stored while
		// the action index keeps one document.
		publish("\"amina\"", "\"omar\"");
		await(() -> traceRepository.count() == 2);

		Trace trace = StreamSupport.stream(traceRepository.findAll().spliterator(), false)
				.filter(stored -> stored.getUser().equals("amina")).findFirst().get();
		assertThat(trace.getMode()).isEqualTo("create");
		assertThat(trace.getAction()).isEqualTo("invoice.update");
		assertThat(trace.getActionLabel()).isEqualTo("Update invoice");
		assertThat(trace.getUser()).isEqualTo("amina");
		assertThat(trace.getUorg()).isEqualTo("ORG1");
		// Attribute keys chain class and field names with ->, and values are kept as text, such as
		// the amount 120.0 and the tags joined as "a , b".
		assertThat(trace.getAttributes()).containsOnly(entry("Invoice->number", "F-1"), entry("Invoice->amount", "120.0"),
				entry("Invoice->issued", "2021/03/05"), entry("Invoice->tags", "a , b"), entry("Invoice->client->name", "ACME"));
		// The label "Sous-client" holds a '-' and stays one node.
		assertThat(trace.getArgsAfter()).isEqualTo("[{\"Invoice\":{\"Number\":\"F-1\",\"Amount\":\"120.0\",\"Issue date\":\"2021/03/05\","
				+ "\"Tags\":[\"a\",\"b\"],\"Sous-client\":{\"Client name\":\"ACME\"}}}]");
		// A create message has no before state, so argsBefore is an empty array and no comparison
		// is stored.
		assertThat(trace.getArgsBefore()).isEqualTo("[]");
		assertThat(trace.getTraceCompare()).isNull();

		assertThat(traceActionRepository.findAll()).singleElement()
				.satisfies(action -> assertThat(action.getLabel()).isEqualTo("Update invoice"));
		List<TraceReference> references = traceReferenceRepository.findByAction("invoice.update");
		// Each reference id is action/attribute key; only the amount and the issue date get a
		// type, and the other references hold null.
		assertThat(references).extracting(TraceReference::getId, TraceReference::getLabel, TraceReference::getType).containsExactlyInAnyOrder(
				tuple("invoice.update/Invoice->number", "Number", null),
				tuple("invoice.update/Invoice->amount", "Amount", "DOUBLE"),
				tuple("invoice.update/Invoice->issued", "Issue date", "DATE"),
				tuple("invoice.update/Invoice->tags", "Tags", null),
				tuple("invoice.update/Invoice->client->name", "Client name", null));
	}

	@Test
	void editMessageStoresTheBeforeStateAndItsComparisonWithTheAfterState() throws Exception {
		publish("\"create\"", "\"edit\"");
		await(() -> traceRepository.count() == 1);

		Trace trace = traceRepository.findAll().iterator().next();
		assertThat(trace.getArgsBefore()).isEqualTo("[{\"Invoice\":{\"Number\":\"F-1\",\"Amount\":\"100.5\",\"Issue date\":\"2021/03/05\","
				+ "\"Tags\":[\"a\"],\"Sous-client\":{\"Client name\":\"ACME\"}}}]");
		// One comparison entry per argument: entry 0 compares before as source with after as
		// comparate, so 100.5 to 120.0 is an inequality and the second tag is added.
		JsonNode compare = new ObjectMapper().readTree(trace.getTraceCompare()).get(0);
		assertThat(compare.get("equal").asBoolean()).isFalse();
		assertThat(compare.get("inequalities")).hasSize(1);
		assertThat(compare.at("/inequalities/0/path").asText()).isEqualTo("$.Invoice.Amount");
		assertThat(compare.at("/inequalities/0/sourceValue").asText()).isEqualTo("100.5");
		assertThat(compare.at("/inequalities/0/comparateValue").asText()).isEqualTo("120.0");
		assertThat(compare.get("added").toString()).isEqualTo("[\"$.Invoice.Tags[1]\"]");
		assertThat(compare.get("deleted").toString()).isEqualTo("[]");
	}

	@Test
	void scalarArgumentIsDroppedAndLongAttributeIsTypedLong() throws Exception {
		// A scalar argument of class Note is put first, a Long attribute ref is declared, and the
		// invoice gets ref 3000000000.
		publish("\"args\":[", "\"args\":[{\"classType\":\"Note\",\"after\":\"urgent\"},",
				"\"list\":false}},", "\"list\":false},\"Invoice->ref\":{\"type\":\"Long\",\"key\":\"ref\",\"label\":\"Ref\",\"list\":false}},",
				"\"number\":\"F-1\",\"amount\":120.0", "\"ref\":3000000000,\"number\":\"F-1\",\"amount\":120.0");
		await(() -> traceRepository.count() == 1);

		Trace trace = traceRepository.findAll().iterator().next();
		// The scalar argument leaves only an empty object under its class name, and the invoice
		// becomes the second entry.
		assertThat(trace.getArgsAfter()).startsWith("[{\"Note\":{}},{\"Invoice\":{\"Ref\":\"3000000000\",");
		assertThat(trace.getAttributes()).containsEntry("Invoice->ref", "3000000000");
		// 3000000000 is above the int maximum of 2147483647, so only a long holds it, and the
		// reference is typed LONG.
		assertThat(traceReferenceRepository.findById("invoice.update/Invoice->ref"))
				.hasValueSatisfying(reference -> assertThat(reference.getType()).isEqualTo("LONG"));
	}

	@Test
	void messageMissingARequiredFieldStoresNothingAndTheNextIsConsumed() throws Exception {
		// The first message loses its date field and gets a renamed action; awaiting the intact
		// second message shows the listener went on consuming.
		publish("\"dateHeure\":\"05/03/2021 14:07:09\",", "", "invoice.update", "invoice.broken");
		publish();
		await(() -> traceRepository.count() == 1);

		assertThat(traceRepository.findAll().iterator().next().getAction()).isEqualTo("invoice.update");
		// The broken message stored no action and no references.
		assertThat(traceActionRepository.existsById("invoice.broken")).isFalse();
		assertThat(traceReferenceRepository.findByAction("invoice.broken")).isEmpty();
	}
}
