/*
 * Stores, deletes and searches Trace documents in Elasticsearch. search either pages through all
 * traces when no criteria arrive, or turns a TraceDto into a bool query whose must clauses filter
 * on user, uorg, action and dateHeure. The DTO's free-text query has its bracketed codes
 * substituted first. QueryParser then turns it into a QueryExpr tree, which constructQuery and
 * getQuery walk recursively into a nested query on attributes. getQuery asks the trace reference
 * service for each attribute's declared type, which decides date conversion and how numeric range
 * bounds are parsed. Each non-empty result page goes through fixEmptyPage before it is returned.
 */
package ma.omnishore.tracing.service.impl;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.omnishore.tracing.domain.Trace;
import ma.omnishore.tracing.repository.TraceRepository;
import ma.omnishore.tracing.rest.controller.dto.TraceDto;
import ma.omnishore.tracing.service.ITraceReferenceService;
import ma.omnishore.tracing.service.ITraceService;
import ma.omnishore.tracing.service.exception.NotFoundException;
import ma.omnishore.tracing.service.exception.ServiceException;
import ma.omnishore.tracing.util.ErrorCodeConstants;
import ma.omnishore.tracing.util.QueryExpr;
import ma.omnishore.tracing.util.QueryParser;
import ma.omnishore.tracing.util.TraceConstants;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.elasticsearch.core.aggregation.impl.AggregatedPageImpl;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * The Class TraceService.
 */
@Service
public class TraceServiceImpl implements ITraceService {

	/** The repository. */
	@Autowired
	private TraceRepository traceRepository;

	/**
	 * Used only by getQuery, to look up attribute types while building attribute clauses.
	 */
	@Autowired
	private ITraceReferenceService traceReferenceService;

	/**
	 * Attribute names from the search query get this prefix so they address fields inside the
	 * nested attributes objects; amount becomes attributes.amount.
	 */
	private static final String ATTRIBUTE_PREFIX = "attributes.";

	@Override
	public Trace save(Trace trace) {
		return traceRepository.save(trace);
	}

	@Override
	public void saveAll(List<Trace> traceList) {
		traceRepository.saveAll(traceList);
	}

	@Override
	public void deleteAll(List<Trace> traceList) {
		traceRepository.deleteAll(traceList);
	}

	@Override
	public void deleteAll() {
		traceRepository.deleteAll();
	}

	@Override
	public void delete(Trace trace) throws NotFoundException {
		// Only the id is checked for existence; a missing id raises NotFoundException rather than
		// deleting nothing silently.
		if(traceRepository.existsById(trace.getId())) {
			traceRepository.delete(trace);
		}
		else {
			throw new NotFoundException(ErrorCodeConstants.TRACE_DELETE_ERROR, "Unable to delete. Trace with id: "+trace.getId()+" not found.");
		}
	}

	@Override
	public Trace findOne(String id) throws NotFoundException {
		return traceRepository.findById(id)
				.orElseThrow(() -> new NotFoundException(ErrorCodeConstants.TRACE_GET_ONE_ERROR, "No Trace found with id: " + id));
	}

	@Override
	public List<Trace> findAll(Pageable pageable) throws NotFoundException {
		// An empty page, including one past the last trace, is reported as NotFoundException.
		List<Trace> traces = traceRepository.findAll(pageable).getContent();
		if (traces.isEmpty()) {
			throw new NotFoundException(ErrorCodeConstants.TRACE_GET_LIST_ERROR, ErrorCodeConstants.NO_TRACE_FOUND_MSG);
		}
		return traces;
	}


	@Override
	public Page<Trace> search(TraceDto traceDto,Pageable pageable) throws NotFoundException, ServiceException {
		Page<Trace> traces;
		// With no criteria in the body, the plain paged findAll is used, and the sort in the
		// pageable still applies.
		if(traceDto == null) {
			traces = traceRepository.findAll(pageable);
		} else {
			QueryBuilder query;
			try {
				query = getFullQuery(traceDto);
			} catch (ParseException e) {
				throw new ServiceException("Parser.Error", e.getMessage());
			}
			traces =  traceRepository.search(query, pageable);
		}
		// Both branches share this check, so a search with no matching trace gives
		// NotFoundException instead of an empty page.
		if (!traces.hasContent()) {
			throw new NotFoundException(ErrorCodeConstants.TRACE_GET_LIST_ERROR, ErrorCodeConstants.NO_TRACE_FOUND_MSG);
		}
		return fixEmptyPage(traces);
	}


	private QueryBuilder getFullQuery(TraceDto traceDto) throws ParseException, ServiceException {
		// Every criterion below is added as a must clause, so a trace has to satisfy all the
		// supplied filters. Null or blank fields add nothing, and an all-blank DTO leaves an empty
		// bool query, which matches every trace.
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		if(traceDto.getUser()!=null && !traceDto.getUser().isEmpty()) {
			// user and action use term queries and so need the exact stored value, while uorg uses
			// a match query and is analyzed.
			queryBuilder.must(QueryBuilders.termQuery("user", traceDto.getUser()));
		}
		if(traceDto.getUorg()!=null && !traceDto.getUorg().isEmpty()) {
			queryBuilder.must(QueryBuilders.matchQuery("uorg", traceDto.getUorg()));
		}
		if(traceDto.getAction()!=null && !traceDto.getAction().isEmpty()) {
			queryBuilder.must(QueryBuilders.termQuery("action", traceDto.getAction()));
		}
		// A start date alone does not open a range: without dateTo, the trace's dateHeure must
		// equal dateFrom.
		if(traceDto.getDateFrom()!=null && !traceDto.getDateFrom().isEmpty()) {
			if(traceDto.getDateTo()!=null && !traceDto.getDateTo().isEmpty()) {
				// The format tells Elasticsearch how to read both bounds, and both bounds are
				// inclusive by default.
				queryBuilder.must(QueryBuilders.rangeQuery("dateHeure")
						.from(traceDto.getDateFrom())
						.to(traceDto.getDateTo())
						.format(TraceConstants.DEFAULT_DATE_TIME_FORMAT));			}
			else {
				queryBuilder.must(QueryBuilders.termQuery("dateHeure", traceDto.getDateFrom()));
			}
		}

		String attributesQuery = traceDto.getSearchQuery();
		if(attributesQuery != null && !attributesQuery.isEmpty()) {
			// The reluctant .*? stops at the first closing bracket, so [a] and [b] gives the two
			// names a and b, not one name running from a to b.
			Pattern pattern = Pattern.compile("\\[(.*?)\\]");
			Matcher matcher = pattern.matcher(attributesQuery);
			while (matcher.find())
			{
				// Each [name] is replaced by codes.get(name). With codes {c1: amount}, "[c1] eq 5"
				// becomes "amount eq 5". The matcher scans the original string, so the
				// replacements do not disturb it. A missing code is a malformed query.
				String name = matcher.group(1);
				String code = traceDto.getCodes() != null ? traceDto.getCodes().get(name) : null;
				if (code == null) {
					throw new ServiceException("Parser.Error", "Unknown code: " + name);
				}
				attributesQuery = attributesQuery.replace("["+name+"]", code);
			}
			// The parser sees the substituted text, so the names it finds are code values, and
			// these are used directly as attribute field names.
			QueryParser parser = new QueryParser();
			QueryExpr queryExpr = parser.parse(attributesQuery);
			// The request's action is passed down so that attribute types are resolved for that
			// action when one is given.
			BoolQueryBuilder nestedQuery = constructQuery(queryExpr, QueryBuilders.boolQuery(), traceDto.getAction());
			// The whole expression is evaluated against each nested attribute object in turn, and
			// a trace matches when one object satisfies it; ScoreMode.Max scores the trace by its
			// best matching object.
			queryBuilder.must(QueryBuilders.nestedQuery("attributes", nestedQuery, ScoreMode.Max));
		}
		return queryBuilder;
	}


	/**
	 * Walks the QueryExpr tree. A node whose first argument is itself a QueryExpr combines two
	 * subexpressions; anything else is a leaf comparison. For (a eq 1 and b eq 2) or c eq 3, it
	 * builds a should over a must pair and a single clause.
	 */
	private BoolQueryBuilder constructQuery(QueryExpr expr, BoolQueryBuilder builderAttributes, String action) throws ServiceException {
		String op = expr.m_op;
		// and joins both sides as must clauses; any other combining operator is treated as or.
		if(expr.m_arg1 instanceof QueryExpr) {
			if(op.equalsIgnoreCase("and")) {
				return QueryBuilders.boolQuery()
						.must(constructQuery ((QueryExpr) expr.m_arg1, builderAttributes, action))
						.must(constructQuery ((QueryExpr) expr.m_arg2, builderAttributes, action));
			}
			// minimumShouldMatch of 1 requires at least one of the two sides to match.
			return QueryBuilders.boolQuery()
					.should(constructQuery ((QueryExpr) expr.m_arg1, builderAttributes, action))
					.should(constructQuery ((QueryExpr) expr.m_arg2, builderAttributes, action))
					.minimumShouldMatch("1");

		}
		else {
			return getQuery(expr.m_arg1, expr.m_arg2, expr.m_op, action);
		}
	}


	/**
	 * Turns one comparison into a bool query on the prefixed attribute field. The attribute's
	 * declared type, taken from its trace reference, decides whether arg2 is converted from the
	 * search date format and which numeric type the range bounds are parsed into.
	 */
	private BoolQueryBuilder getQuery(Object arg1, Object arg2, String op, String action) throws ServiceException {
		String type;
		// With an action, the type is looked up for that action and key; otherwise the first
		// reference with the key decides. When no reference exists, type stays null and values are
		// sent as written.
		if(action != null && !action.isEmpty()) {
			type = traceReferenceService.getTraceReferenceTypeByAction(action, arg1.toString());
		}
		else {
			type = traceReferenceService.getTraceReferenceType(arg1.toString());
		}
		String arg2Str = arg2.toString();
		// between is excluded because its arg2 is a pair of bounds, which are converted one by one
		// below.
		if(type!=null && type.equals(TraceConstants.DATE_TYPE) && !op.equals("between")) {
			arg2Str = getDateArgument(arg2Str);
		}

		// eq and ne (written = and <> or !=) use match queries, so text values are analyzed rather
		// than compared exactly.
		if(op.equalsIgnoreCase("eq")){
			return  QueryBuilders.boolQuery()
					.must(QueryBuilders.matchQuery(ATTRIBUTE_PREFIX + arg1.toString(), arg2Str));
		}
		else if(op.equalsIgnoreCase("ne")) {
			return  QueryBuilders.boolQuery()
					.mustNot(	
							QueryBuilders.matchQuery(ATTRIBUTE_PREFIX + arg1.toString(), arg2Str));

		}
		else if(op.equals("between")) {
			// For between, arg2 is a QueryExpr whose two arguments are the lower and upper bounds,
			// and both bounds are inclusive.
			String from = ((QueryExpr) arg2).m_arg1.toString();
			String to = ((QueryExpr) arg2).m_arg2.toString();
			// For the numeric types, the bounds are parsed into Long, Integer, Double or Float, so
			// a non-numeric bound throws NumberFormatException. For example, type long with bounds
			// 10 and 20 gives a range from 10 to 20 on the prefixed field.
			if(type!=null) {
				if(type.equals(TraceConstants.DATE_TYPE)) {
					from = getDateArgument(from);
					to = getDateArgument(to);
					return QueryBuilders.boolQuery()
							.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
									.from(from)
									.to(to));
				}
				else if (type.equals(TraceConstants.LONG_TYPE)) {
					return QueryBuilders.boolQuery()
							.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
									.from(Long.valueOf(from))
									.to(Long.valueOf(to)));
				}
				else if (type.equals(TraceConstants.INTEGER_TYPE)) {
					return QueryBuilders.boolQuery()
							.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
									.from(Integer.valueOf(from))
									.to(Integer.valueOf(to)));
				}

				else if (type.equals(TraceConstants.DOUBLE_TYPE)) {
					return QueryBuilders.boolQuery()
							.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
									.from(Double.valueOf(from))
									.to(Double.valueOf(to)));
				}
				else if (type.equals(TraceConstants.FLOAT_TYPE)) {
					return QueryBuilders.boolQuery()
							.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
									.from(Float.valueOf(from))
									.to(Float.valueOf(to)));
				}
			}
			// Untyped attributes and types not listed above fall through to a range on the raw
			// strings, and Elasticsearch reads them according to the field's mapping.
			return QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
							.from(from)
							.to(to));
		}
		else if(op.equalsIgnoreCase("ge")) {
			// The one-sided comparisons send arg2 as a string, already converted when the
			// attribute is a date; ge and le include the value, while gt and lt exclude it.
			return QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
							.gte(arg2Str));
		}
		else if(op.equalsIgnoreCase("le")) {
			return QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
							.lte(arg2Str));
		}
		else if(op.equalsIgnoreCase("gt")) {
			return QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
							.gt(arg2Str));
		}
		else if (op.equalsIgnoreCase("lt")){
			return QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery(ATTRIBUTE_PREFIX + arg1.toString())
							.lt(arg2Str));
		}
		else if (op.equalsIgnoreCase("in")) {
			throw new ServiceException("Parser.Error", "In oprator not implemented yet");
		}
		return null;
	}


	/**
	 * Reads arg with the search date format and rewrites it in the stored date format; an
	 * unparsable value becomes a ServiceException that names it. The formatters are created per
	 * call, so this singleton service never shares a SimpleDateFormat, which is not thread safe,
	 * across requests.
	 */
	private String getDateArgument(String arg) throws ServiceException {
		SimpleDateFormat searchformatter = new SimpleDateFormat(TraceConstants.DEFAULT_DATE_SEARCH_FORMAT);
		SimpleDateFormat formatter = new SimpleDateFormat(TraceConstants.DEFAULT_DATE_FORMAT);
		try {
			return formatter.format(searchformatter.parse(arg));
		} catch (ParseException e) {
			throw new ServiceException("date.format.error", "The argument "+arg+" does not respect the format : dd/MM/yyyy");
		}
	}


	/**
	 * Replaces missing aggregations on the page with empty ones.
	 *
	 * @param page the page
	 * @return the page
	 */
	public static <T> Page<T> fixEmptyPage(Page<T> page) {
		AggregatedPageImpl<T> aggregatedPage = (AggregatedPageImpl<T>) page;
		Aggregations aggregations = aggregatedPage.getAggregations();
		// When the page carries no aggregations, reflection writes InternalAggregations.EMPTY into
		// the aggregations field of AggregatedPageImpl. Later calls to getAggregations then return
		// an empty set instead of null. A page that already has aggregations is returned
		// unchanged.
		if (aggregations == null) {
			Field field = ReflectionUtils.findField(AggregatedPageImpl.class, "aggregations");
			ReflectionUtils.makeAccessible(field);
			ReflectionUtils.setField(field, aggregatedPage, InternalAggregations.EMPTY);
			return aggregatedPage;
		}
		return page;
	}
}
