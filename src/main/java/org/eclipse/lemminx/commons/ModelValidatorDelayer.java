/*
 * Debounces validation per URI with one shared scheduler thread. Each request cancels the URI's
 * pending timer and schedules a new one, and a timer that fires hands the validation to another
 * thread. cleanPendingValidation also drops a document's timer on its own, for instance when the
 * document is closed.
 */
package org.eclipse.lemminx.commons;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runs a validation after a delay, once per document: a new request for the same URI replaces the
 * pending one, so that rapid typing validates once it stops.
 *
 * @param <T> the model type
 */
public class ModelValidatorDelayer<T> {

	private static final long DELAY_MILLIS = 500;

	/**
	 * A single daemon thread, shared by all instances, only fires timers and does not keep the JVM
	 * alive.
	 */
	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
		Thread thread = new Thread(r, "model-validator-delayer");
		thread.setDaemon(true);
		return thread;
	});

	private final Consumer<ModelTextDocument<T, ?>> validator;

	private final Map<String, Future<?>> pendingValidations = new ConcurrentHashMap<>();

	public ModelValidatorDelayer(Consumer<ModelTextDocument<T, ?>> validator) {
		this.validator = validator;
	}

	public void validateWithDelay(ModelTextDocument<T, ?> document) {
		String uri = document.getUri();
		// Requests at 0, 200 and 400 ms leave only the last timer, which validates once at about
		// 900 ms.
		cleanPendingValidation(uri);
		// A timer that fired stays in the map until the next request or the close removes it: were
		// it to remove itself, it could remove the timer of a request made meanwhile.
		pendingValidations.put(uri, EXECUTOR.schedule(() -> {
			// The validation itself runs outside the scheduler thread, so that a long one does not
			// hold back the other documents' timers.
			CompletableFuture.runAsync(() -> validator.accept(document));
		}, DELAY_MILLIS, TimeUnit.MILLISECONDS));
	}

	public void cleanPendingValidation(String uri) {
		Future<?> pending = pendingValidations.remove(uri);
		if (pending != null) {
			// cancel(false) does not interrupt: a validation already handed off keeps running, and
			// only a timer that has not fired yet is dropped.
			pending.cancel(false);
		}
	}
}
