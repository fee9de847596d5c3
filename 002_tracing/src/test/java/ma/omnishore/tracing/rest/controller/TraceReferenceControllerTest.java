/*
 * Exercises the trace reference endpoints: creating, reading and deleting one reference by id. It
 * also covers the list of references, the references for one action and the list of actions that
 * the service builds from published trace messages. The store is emptied before each test, so
 * every test starts from nothing.
 */
package ma.omnishore.tracing.rest.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ma.omnishore.tracing.TracingTestSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@AutoConfigureMockMvc
class TraceReferenceControllerTest extends TracingTestSupport {

	@Autowired
	private MockMvc mockMvc;

	@BeforeEach
	void emptyStore() {
		clearStore();
	}

	@Test
	void referenceIsCreatedReadAndDeleted() throws Exception {
		// The id is sent in the body and echoed back, and the later calls address the reference by
		// it.
		mockMvc.perform(post("/api/traceReference").contentType(MediaType.APPLICATION_JSON)
				.content("{\"id\":\"order.pay-paid\",\"action\":\"order.pay\",\"key\":\"Order->paid\",\"label\":\"Paid on\",\"type\":\"DATE\"}"))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.id").value("order.pay-paid"));
		mockMvc.perform(get("/api/traceReference/order.pay-paid")).andExpect(status().isOk())
				.andExpect(jsonPath("$.label").value("Paid on")).andExpect(jsonPath("$.type").value("DATE"));

		mockMvc.perform(delete("/api/traceReference/order.pay-paid")).andExpect(status().isOk());
		mockMvc.perform(get("/api/traceReference/order.pay-paid")).andExpect(status().isNotFound())
				.andExpect(jsonPath("$.code").value("TRACE.REFERENCE.GET.ONE.ERROR"));
		// A second delete answers 404 with a delete-specific code, unlike the read's code just
		// above.
		mockMvc.perform(delete("/api/traceReference/order.pay-paid")).andExpect(status().isNotFound())
				.andExpect(jsonPath("$.code").value("TRACE.REFERENCE.DELETE.ERROR"));
	}

	@Test
	void listsOfReferencesAndActionsMadeFromMessages() throws Exception {
		// Two identical default messages are followed by one with the action swapped. The repeated
		// message adds no references: each action ends with 5 and the total is 10.
		publish();
		publish();
		publish("invoice.update", "invoice.create");
		await(() -> traceRepository.count() == 3);

		// Ten references in pages of 4 give 4, 4 and 2 items on pages 0 to 2. Page 3 is empty and
		// answers 404 instead of an empty list.
		mockMvc.perform(get("/api/traceReference?page=0&size=4")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(4)));
		mockMvc.perform(get("/api/traceReference?page=2&size=4")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(2)));
		mockMvc.perform(get("/api/traceReference?page=3&size=4")).andExpect(status().isNotFound())
				.andExpect(jsonPath("$.code").value("TRACE.REFERENCE.GET.LIST.ERROR"));
		mockMvc.perform(get("/api/refs")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(10)));
		mockMvc.perform(get("/api/actionrefs?action=invoice.create")).andExpect(status().isOk())
				.andExpect(jsonPath("$", hasSize(5))).andExpect(jsonPath("$[*].action", everyItem(is("invoice.create"))));
		// An unknown action gives an empty list with 200, whereas an empty /api/refs answers 404.
		mockMvc.perform(get("/api/actionrefs?action=unknown")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(0)));
		// Actions are distinct: three traces give only two keys.
		mockMvc.perform(get("/api/action")).andExpect(status().isOk())
				.andExpect(jsonPath("$[*].key", containsInAnyOrder("invoice.update", "invoice.create")));
	}

	@Test
	void emptyStoreAnswers404ForReferencesAndAnEmptyListOfActions() throws Exception {
		// With nothing stored, both reference lists answer 404, but the action list answers 200
		// with an empty array.
		mockMvc.perform(get("/api/traceReference?page=0&size=5")).andExpect(status().isNotFound());
		mockMvc.perform(get("/api/refs")).andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("TRACE.REFERENCE.GET.LIST.ERROR"));
		mockMvc.perform(get("/api/action")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(0)));
	}
}
