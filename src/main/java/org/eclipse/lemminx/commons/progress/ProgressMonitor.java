/*
 * Each monitor owns a random token and a chain of futures. The constructor starts the chain with
 * the create request, and begin, report and end each append one $/progress notification to it. The
 * class does not check their order: callers must send begin first and end last, as the protocol
 * expects.
 */
package org.eclipse.lemminx.commons.progress;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.WorkDoneProgressBegin;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.WorkDoneProgressEnd;
import org.eclipse.lsp4j.WorkDoneProgressNotification;
import org.eclipse.lsp4j.WorkDoneProgressReport;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * One work-done progress shown by the client: {@code window/workDoneProgress/create}, then
 * {@code $/progress} begin, reports and end under its token. The notifications wait for the answer
 * to create, in order, without blocking the caller; none are sent when create fails.
 */
public class ProgressMonitor {

	private final LanguageClient client;

	/**
	 * A random UUID string, so the monitors of concurrent tasks do not share a token.
	 */
	private final Either<String, Integer> token = Either.forLeft(UUID.randomUUID().toString());

	private CompletableFuture<?> last;

	ProgressMonitor(LanguageClient client) {
		this.client = client;
		this.last = client.createProgress(new WorkDoneProgressCreateParams(token));
	}

	public void begin(String title, String message, Integer percentage, Boolean cancellable) {
		WorkDoneProgressBegin begin = new WorkDoneProgressBegin();
		begin.setTitle(title);
		begin.setMessage(message);
		begin.setPercentage(percentage);
		begin.setCancellable(cancellable);
		notify(begin);
	}

	public void report(String message, Integer percentage, Boolean cancellable) {
		WorkDoneProgressReport report = new WorkDoneProgressReport();
		report.setMessage(message);
		report.setPercentage(percentage);
		report.setCancellable(cancellable);
		notify(report);
	}

	public void end(String message) {
		WorkDoneProgressEnd end = new WorkDoneProgressEnd();
		end.setMessage(message);
		notify(end);
	}

	private synchronized void notify(WorkDoneProgressNotification notification) {
		// Synchronized so that concurrent callers append to the chain one at a time and their
		// notifications keep that order; if one send throws, thenRun skips every later one.
		last = last.thenRun(() -> client.notifyProgress(new ProgressParams(token, Either.forLeft(notification))));
	}
}
