/*
 * Smoke test: starting the full context must create the trace index, checked through
 * ElasticsearchOperations and not through a repository.
 */
package ma.omnishore.tracing;

import static org.assertj.core.api.Assertions.assertThat;

import ma.omnishore.tracing.domain.Trace;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;

/**
 * The service starts against the real Elasticsearch and RabbitMQ.
 */
class TracingServiceApplicationTests extends TracingTestSupport {

	@Autowired
	private ElasticsearchOperations operations;

	@Test
	void contextStartsAndCreatesTheIndices() {
		// Asks only whether the Trace index exists, so the test does not depend on any stored
		// document.
		assertThat(operations.indexOps(Trace.class).exists()).isTrue();
	}
}
