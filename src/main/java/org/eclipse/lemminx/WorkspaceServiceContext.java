/*
 * Collects the refresh requests that extensions make while handling one save, settings change or
 * file-change event, as two flags, and carries the event's type, URI and settings. The caller runs
 * the participants with the context and then calls applyRefreshes, so several requests for the
 * same refresh lead to one refresh.
 */
package org.eclipse.lemminx;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.IWatchedFilesContext;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;

/**
 * The context given to the extensions and workspace-service participants for a saved document,
 * new settings or changed files. It gathers their refresh requests; {@link #applyRefreshes()} makes
 * each one once, after they all ran.
 */
class WorkspaceServiceContext implements ISaveContext, IWatchedFilesContext {

	private final XMLLanguageServer server;

	private final SaveContextType type;

	private final String uri;

	private final Object settings;

	/**
	 * Flags only ever go from false to true; a context serves a single round.
	 */
	private boolean codeLensRefresh;

	private boolean diagnosticsRefresh;

	WorkspaceServiceContext(XMLLanguageServer server, SaveContextType type, String uri, Object settings) {
		this.server = server;
		this.type = type;
		this.uri = uri;
		this.settings = settings;
	}

	@Override
	public SaveContextType getType() {
		return type;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public Object getSettings() {
		return settings;
	}

	@Override
	public DOMDocument getDocument(String uri) {
		// Only the XML service's documents are reachable here.
		return server.getDocument(uri);
	}

	@Override
	public void requestCodeLensRefresh() {
		codeLensRefresh = true;
	}

	@Override
	public void requestDiagnosticsRefresh() {
		diagnosticsRefresh = true;
	}

	/**
	 * Asks the client for new code lenses of any open document, and has the document services
	 * validate their open documents again through their index hook, as requested.
	 */
	void applyRefreshes() {
		if (codeLensRefresh) {
			// The filter accepts every URI, so the refresh is sent whenever any service has any
			// document open.
			server.refreshCodeLenses(uri -> true);
		}
		if (diagnosticsRefresh) {
			// Revalidation reuses the index hook; every service gets it, and those without an
			// override ignore it.
			server.getTextDocumentServices().forEach(AbstractTextDocumentService::onIndexScanCompleted);
		}
	}
}
