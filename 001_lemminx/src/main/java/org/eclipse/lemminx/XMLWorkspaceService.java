package org.eclipse.lemminx;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The workspace service: settings changes and the other workspace notifications.
 */
public class XMLWorkspaceService implements WorkspaceService {

	private final XMLLanguageServer server;

	public XMLWorkspaceService(XMLLanguageServer server) {
		this.server = server;
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		server.updateSettings(params.getSettings());
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
	}
}
