package org.eclipse.lemminx.services.extensions;

/**
 * Given to workspace-service participants with file changes: they ask for refreshes, which the
 * server makes once after all participants ran.
 */
public interface IWatchedFilesContext {

	/**
	 * Asks the client to request the code lenses of its open documents again.
	 */
	void requestCodeLensRefresh();

	/**
	 * Asks the document services to validate their open documents again.
	 */
	void requestDiagnosticsRefresh();
}
