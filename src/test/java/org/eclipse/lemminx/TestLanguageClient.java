/*
 * Stands in for an editor in tests. Methods the server calls are recorded in the order received,
 * diagnostics are kept per URI, and configuration requests are answered by a function that tests
 * can replace. Every future it returns is already complete, so server code waiting on the client
 * never blocks.
 */
package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.lsp4j.ConfigurationItem;
import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * A client for tests: records the diagnostics, requests and progress the server sends, and answers
 * workspace/configuration with the given function.
 */
public class TestLanguageClient implements LanguageClient {

	/**
	 * Keyed by URI; a later publish for the same document replaces the earlier one.
	 */
	public final Map<String, PublishDiagnosticsParams> diagnostics = new ConcurrentHashMap<>();

	/**
	 * Synchronized so that adds coming from different threads are not lost.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Answers null for every item until a test sets its own function.
	 */
	public Function<ConfigurationItem, Object> configuration = item -> null;

	@Override
	public void publishDiagnostics(PublishDiagnosticsParams params) {
		diagnostics.put(params.getUri(), params);
	}

	@Override
	public CompletableFuture<List<Object>> configuration(ConfigurationParams params) {
		requests.add("workspace/configuration");
		List<Object> results = new ArrayList<>();
		// Produces one result per item, in the same order as the items, as the protocol requires.
		params.getItems().forEach(item -> results.add(configuration.apply(item)));
		return CompletableFuture.completedFuture(results);
	}

	@Override
	public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
		requests.add("window/workDoneProgress/create");
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void notifyProgress(ProgressParams params) {
		// Records the kind of the work-done progress value, such as begin, report or end; it
		// assumes the left side of the value is set.
		requests.add("$/progress " + params.getValue().getLeft().getKind());
	}

	@Override
	public CompletableFuture<Void> refreshCodeLenses() {
		requests.add("workspace/codeLens/refresh");
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> registerCapability(RegistrationParams params) {
		// Only the first registration's method is recorded.
		requests.add("client/registerCapability " + params.getRegistrations().get(0).getMethod());
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Telemetry, messages and logs are ignored, and showMessageRequest answers with no chosen
	 * action.
	 */
	@Override
	public void telemetryEvent(Object object) {
	}

	@Override
	public void showMessage(MessageParams messageParams) {
	}

	@Override
	public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void logMessage(MessageParams message) {
	}
}
