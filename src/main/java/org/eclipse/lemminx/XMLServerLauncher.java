/*
 * Starts the server on the process's standard streams: the real stdout is kept for protocol
 * messages, System.out is redirected to stderr and logging is reset to a console handler, then the
 * server is connected to the client and the main thread waits until listening ends.
 */
package org.eclipse.lemminx;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Starts the XML language server on stdin/stdout. Logs go to stderr only, since stdout carries the
 * protocol.
 */
public class XMLServerLauncher {

	public static void main(String[] args) throws Exception {
		InputStream in = System.in;
		// The real stdout is captured before the redirection below, since it is the only channel
		// for protocol messages.
		OutputStream out = System.out;
		// Nothing but protocol messages may reach stdout from now on.
		System.setOut(System.err);
		// Existing root handlers are removed and replaced by a ConsoleHandler, which writes to
		// System.err.
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new ConsoleHandler());
		// get blocks until the input stream closes or the connection fails.
		launch(in, out).startListening().get();
	}

	/**
	 * Connects a new {@link XMLLanguageServer} to the client that talks over the given streams.
	 */
	public static Launcher<LanguageClient> launch(InputStream in, OutputStream out) {
		XMLLanguageServer server = new XMLLanguageServer();
		// Incoming messages are handled on threads of this pool.
		ExecutorService executor = Executors.newCachedThreadPool();
		Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, in, out, executor, null);
		// The client proxy is set before startListening, so the first message, initialize, already
		// finds it.
		server.setClient(launcher.getRemoteProxy());
		return launcher;
	}
}
