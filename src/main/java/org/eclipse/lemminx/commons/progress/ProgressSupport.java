/*
 * Hands out progress monitors that all report through the one language client given at
 * construction; each call builds a new monitor over that same client.
 */
package org.eclipse.lemminx.commons.progress;

import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Creates monitors that report work-done progress to the client; the server offers it only to a
 * client that declares {@code window.workDoneProgress}.
 */
public class ProgressSupport {

	private final LanguageClient client;

	public ProgressSupport(LanguageClient client) {
		this.client = client;
	}

	public ProgressMonitor createProgressMonitor() {
		return new ProgressMonitor(client);
	}
}
