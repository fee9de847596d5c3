/*
 * Drives the trace search and read endpoints through MockMvc against three traces stored once for
 * the whole class. It checks paging and newest-first order, the plain criteria, and bracketed
 * attribute queries resolved through a codes map. It also checks the error codes for bad queries
 * and for missing results. Every search helper asks for one page of ten, which holds all three
 * traces, so each expected user list is the full result in order.
 */
package ma.omnishore.tracing.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ma.omnishore.tracing.TracingTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Searches traces stored through the queue: amina (ORG1, invoice.update, 05/03/2021, client
 * ACME, amount 120.0), omar (ORG2, invoice.update, 10/04/2021, Globex, 250.0) and sara (ORG1,
 * invoice.create, 20/05/2021, Initech, 990.0); each invoice is issued on the trace's day.
 */
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TraceControllerTest extends TracingTestSupport {

	/**
	 * Maps the bracket names used in searchQuery to attribute keys, so [client] reads
	 * Invoice->client->name. A bracket name absent from this map answers Parser.Error, as
	 * badQueriesAnswer400AndNoMatch404 shows.
	 */
	private static final String CODES = "\"codes\":{\"client\":\"Invoice->client->name\",\"issued\":\"Invoice->issued\",\"amount\":\"Invoice->amount\"}";

	@Autowired
	private MockMvc mockMvc;

	/**
	 * PER_CLASS lets this non-static method run once before all tests, so the tests only read and
	 * must not add or remove traces.
	 */
	@BeforeAll
	void storeTraces() throws Exception {
		// Emptied first so that traces left by other test classes cannot change counts such as
		// totalElements 3.
		clearStore();
		publish();
		// Arguments come in pairs, amina's value and then the new one, matching the class comment,
		// so this call stores omar. The millisecond values are the issue instants in UTC:
		// 1618048800000 is 10/04/2021 10:00:00.
		publish("amina", "omar", "ORG1", "ORG2", "05/03/2021 14:07:09", "10/04/2021 10:00:00",
				"ACME", "Globex", "120.0", "250.0", "1614953229000", "1618048800000");
		publish("amina", "sara", "invoice.update", "invoice.create", "05/03/2021 14:07:09", "20/05/2021 08:30:00",
				"ACME", "Initech", "120.0", "990.0", "1614953229000", "1621499400000");
		// Storage goes through the queue, so the setup waits until all three traces are saved.
		await(() -> traceRepository.count() == 3);
	}

	private ResultActions search(String body) throws Exception {
		return mockMvc.perform(post("/api/trace/search?page=0&size=10").contentType(MediaType.APPLICATION_JSON).content(body));
	}

	private void assertUsers(String body, String... users) throws Exception {
		search(body).andExpect(status().isOk()).andExpect(jsonPath("$.content[*].user", contains(users)));
	}

	private void assertError(String body, int status, String code) throws Exception {
		search(body).andExpect(status().is(status)).andExpect(jsonPath("$.code").value(code));
	}

	@Test
	void searchWithoutBodyPagesEveryTraceNewestFirst() throws Exception {
		// Newest first is sara (20/05), omar (10/04), amina (05/03). With size 2, sara and omar
		// fill page 0 and amina is alone on page 1, while totalElements counts all 3.
		mockMvc.perform(post("/api/trace/search?page=0&size=2")).andExpect(status().isOk())
				.andExpect(jsonPath("$.content[*].user", contains("sara", "omar")))
				.andExpect(jsonPath("$.totalElements").value(3));
		mockMvc.perform(post("/api/trace/search?page=1&size=2")).andExpect(status().isOk())
				.andExpect(jsonPath("$.content[*].user", contains("amina")));
	}

	@Test
	void criteriaNarrowTheResult() throws Exception {
		assertUsers("{\"user\":\"omar\"}", "omar");
		// Both ORG1 traces come back, still newest first, since sara's message changed action,
		// date, client and amount but kept amina's organisation.
		assertUsers("{\"uorg\":\"ORG1\"}", "sara", "amina");
		assertUsers("{\"action\":\"invoice.create\"}", "sara");
		// The bound equals omar's trace instant to the second, and the expected result holds omar
		// alone, not the later sara.
		assertUsers("{\"dateFrom\":\"10/04/2021 10:00:00\"}", "omar");
		assertUsers("{\"dateFrom\":\"01/03/2021 00:00:00\",\"dateTo\":\"30/04/2021 00:00:00\"}", "omar", "amina");
	}

	@Test
	void searchQueryMatchesAttributes() throws Exception {
		assertUsers("{\"searchQuery\":\"[client] = ACME\"," + CODES + "}", "amina");
		assertUsers("{\"searchQuery\":\"[client] <> ACME\"," + CODES + "}", "sara", "omar");
		assertUsers("{\"searchQuery\":\"[client] != ACME\"," + CODES + "}", "sara", "omar");
		// Query dates use dd/MM/yyyy. Omar's invoice, issued 10/04/2021 10:00, passes >=
		// 10/04/2021, and amina's 05/03 invoice is the only one before that day.
		assertUsers("{\"searchQuery\":\"[issued] >= 10/04/2021\"," + CODES + "}", "sara", "omar");
		assertUsers("{\"searchQuery\":\"[issued] < 10/04/2021\"," + CODES + "}", "amina");
		assertUsers("{\"searchQuery\":\"[issued] between 01/04/2021 and 30/04/2021\"," + CODES + "}", "omar");
		// Compared as numbers: 120 and 250 fall in the range, 990 does not.
		assertUsers("{\"searchQuery\":\"[amount] between 100 and 300\"," + CODES + "}", "omar", "amina");
		assertUsers("{\"searchQuery\":\"[client] = ACME or [client] = Initech\"," + CODES + "}", "sara", "amina");
		assertUsers("{\"searchQuery\":\"[amount] between 100 and 300 and [client] = Globex\"," + CODES + "}", "omar");
		// Plain criteria and searchQuery combine: the action keeps sara only, and her 20/05 issue
		// date also passes > 01/05/2021.
		assertUsers("{\"action\":\"invoice.create\",\"searchQuery\":\"[issued] > 01/05/2021\"," + CODES + "}", "sara");
	}

	@Test
	void badQueriesAnswer400AndNoMatch404() throws Exception {
		assertError("{\"searchQuery\":\"[client] = = 3\"," + CODES + "}", 400, "Parser.Error");
		assertError("{\"searchQuery\":\"[issued] >= 2021-04-10\"," + CODES + "}", 400, "date.format.error");
		// QueryParser alone parses in lists (see QueryParserTest), yet this search answers
		// Parser.Error for one.
		assertError("{\"searchQuery\":\"[client] in (ACME, Globex)\"," + CODES + "}", 400, "Parser.Error");
		assertError("{\"searchQuery\":\"[nobody] = ACME\"," + CODES + "}", 400, "Parser.Error");
		// A well-formed query that matches nothing answers 404 rather than an empty page.
		assertError("{\"searchQuery\":\"[client] = Nobody\"," + CODES + "}", 404, "TRACE.GET.LIST.ERROR");
	}

	@Test
	void traceIsReadByIdAndAnUnknownIdAnswers404() throws Exception {
		// Any stored trace will do; its id is read from the repository because it is not known in
		// advance.
		String id = traceRepository.findAll().iterator().next().getId();
		mockMvc.perform(get("/api/trace/" + id)).andExpect(status().isOk()).andExpect(jsonPath("$.id").value(id));
		mockMvc.perform(get("/api/trace/unknown")).andExpect(status().isNotFound())
				.andExpect(jsonPath("$.code").value("TRACE.GET.ONE.ERROR"));
	}
}
