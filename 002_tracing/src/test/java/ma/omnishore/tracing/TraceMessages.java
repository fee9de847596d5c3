package ma.omnishore.tracing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.springframework.core.io.ClassPathResource;
import org.springframework.data.repository.CrudRepository;
import org.springframework.util.StreamUtils;

/**
 * The trace message of trace-message.json (create mode, action invoice.update, user amina), with
 * its fields replaced as a test needs, a wait for what the listener stores, and a way to empty
 * the store.
 */
public final class TraceMessages {

	/**
	 * The tests' own queue, so that a tracing service running beside them takes none of their
	 * messages.
	 */
	public static final String TEST_QUEUE = "tracing-service.queueName=tracing-test-queue";

	private TraceMessages() {
	}

	/**
	 * replacements are pairs: the text to find, then its replacement.
	 */
	public static String message(String... replacements) throws IOException {
		String message = StreamUtils.copyToString(new ClassPathResource("trace-message.json").getInputStream(), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2) {
			message = message.replace(replacements[i], replacements[i + 1]);
		}
		return message;
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out waiting for the listener");
		}
	}

	/**
	 * Deletes document by document: the Elasticsearch zip run here has no delete-by-query.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void clear(CrudRepository... repositories) {
		for (CrudRepository repository : repositories) {
			repository.findAll().forEach(repository::delete);
		}
	}
}
