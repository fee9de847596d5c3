/*
 * Shared base for the integration tests. publish sends a templated message to the test queue,
 * await polls until the asynchronous listener has stored the expected data, and clearStore empties
 * all three indices between tests.
 */
package ma.omnishore.tracing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import ma.omnishore.tracing.repository.TraceActionRepository;
import ma.omnishore.tracing.repository.TraceReferenceRepository;
import ma.omnishore.tracing.repository.TraceRepository;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.repository.CrudRepository;
import org.springframework.util.StreamUtils;

/**
 * The whole service against the real Elasticsearch and RabbitMQ, on the tests' own queue so that
 * a tracing service running beside them takes none of their messages. Publishes the trace
 * message of trace-message.json (create mode, action invoice.update, user amina) with its fields
 * replaced as a test needs, waits for what the listener stores, and empties the store.
 */
@SpringBootTest(properties = "tracing-service.queueName=tracing-test-queue")
public abstract class TracingTestSupport {

	@Autowired
	private RabbitTemplate rabbitTemplate;
	@Value("${tracing-service.queueName}")
	private String queueName;
	@Autowired
	protected TraceRepository traceRepository;
	@Autowired
	protected TraceReferenceRepository traceReferenceRepository;
	@Autowired
	protected TraceActionRepository traceActionRepository;

	/**
	 * replacements are pairs: the text to find, then its replacement.
	 */
	protected void publish(String... replacements) throws IOException {
		String message = StreamUtils.copyToString(new ClassPathResource("trace-message.json").getInputStream(), StandardCharsets.UTF_8);
		// Pairs are applied in order on plain text, each on all occurrences, so a later pair sees
		// the text left by earlier ones; an odd count throws ArrayIndexOutOfBoundsException on the
		// missing replacement.
		for (int i = 0; i < replacements.length; i += 2) {
			message = message.replace(replacements[i], replacements[i + 1]);
		}
		rabbitTemplate.convertAndSend(queueName, message);
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times with 100 ms sleeps, so a condition gets about ten seconds before
		// the test fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// Checked once more after the loop, so a condition met during the last sleep still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out waiting for the listener");
		}
	}

	/**
	 * Deletes document by document: the Elasticsearch zip run here has no delete-by-query.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void clearStore() {
		// Raw types let one loop serve three repositories of different entity types.
		for (CrudRepository repository : new CrudRepository[] { traceRepository, traceReferenceRepository, traceActionRepository }) {
			repository.findAll().forEach(repository::delete);
		}
	}
}
