/*
 * Starts the server on one pair of pipes and an lsp4j client launcher on the other, then sends
 * initialize and shutdown across them as JSON-RPC. Each side reads what the other writes, so both
 * must be listening before the first request. The timeouts make a stuck exchange fail the test
 * instead of hanging it.
 */
package org.eclipse.lemminx;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;

/**
 * Drives the server over a pair of pipes, as an editor does over stdin/stdout.
 */
public class XMLServerLauncherTest {

	@Test
	public void initializeThenShutdown() throws Exception {
		// Bytes the client writes to clientOut arrive at serverIn, and bytes the server writes to
		// serverOut arrive at clientIn.
		PipedInputStream serverIn = new PipedInputStream();
		PipedOutputStream clientOut = new PipedOutputStream(serverIn);
		PipedInputStream clientIn = new PipedInputStream();
		PipedOutputStream serverOut = new PipedOutputStream(clientIn);
		XMLServerLauncher.launch(serverIn, serverOut).startListening();
		// A client that ignores everything the server sends; only the request results are checked.
		LanguageClient client = new LanguageClient() {
			public void telemetryEvent(Object object) {
			}

			public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
			}

			public void showMessage(MessageParams messageParams) {
			}

			public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
				return CompletableFuture.completedFuture(null);
			}

			public void logMessage(MessageParams message) {
			}
		};
		var launcher = LSPLauncher.createClientLauncher(client, clientIn, clientOut);
		launcher.startListening();
		// A proxy whose calls are sent over the pipes to the server.
		LanguageServer server = launcher.getRemoteProxy();
		InitializeResult result = server.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
		assertNotNull(result.getCapabilities());
		// Shutdown has no result, so success shows as a null value.
		assertNull(server.shutdown().get(10, TimeUnit.SECONDS));
	}
}
