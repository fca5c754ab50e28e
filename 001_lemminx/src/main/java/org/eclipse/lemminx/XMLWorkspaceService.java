package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.services.extensions.IWorkspaceServiceParticipant;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.settings.AllXMLSettings;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.RenameFilesParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The workspace service: settings changes and the other workspace notifications, handed to the
 * extensions and the workspace-service participants.
 */
public class XMLWorkspaceService implements WorkspaceService {

	private final XMLLanguageServer server;

	public XMLWorkspaceService(XMLLanguageServer server) {
		this.server = server;
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		server.updateSettings(params.getSettings());
		WorkspaceServiceContext context = new WorkspaceServiceContext(server, SaveContextType.SETTINGS, null,
				AllXMLSettings.getAllXMLSettings(params.getSettings()));
		server.getXMLLanguageService().doSave(context);
		context.applyRefreshes();
		server.watchIndexScan();
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		WorkspaceServiceContext context = new WorkspaceServiceContext(server, null, null, null);
		for (IWorkspaceServiceParticipant participant : getParticipants()) {
			participant.didChangeWatchedFiles(params.getChanges(), context);
		}
		context.applyRefreshes();
	}

	@Override
	public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
		for (IWorkspaceServiceParticipant participant : getParticipants()) {
			participant.didChangeWorkspaceFolders(params);
		}
	}

	/**
	 * Returns the edits of all participants, merged by document, or null when there are none.
	 */
	@Override
	public CompletableFuture<WorkspaceEdit> willRenameFiles(RenameFilesParams params) {
		return CompletableFutures.computeAsync(cancelChecker -> {
			Map<String, List<TextEdit>> changes = new HashMap<>();
			for (IWorkspaceServiceParticipant participant : getParticipants()) {
				WorkspaceEdit edit = participant.willRenameFiles(params, cancelChecker);
				if (edit != null && edit.getChanges() != null) {
					edit.getChanges().forEach(
							(uri, edits) -> changes.computeIfAbsent(uri, k -> new ArrayList<>()).addAll(edits));
				}
			}
			return changes.isEmpty() ? null : new WorkspaceEdit(changes);
		});
	}

	private List<IWorkspaceServiceParticipant> getParticipants() {
		return server.getXMLLanguageService().getWorkspaceServiceParticipants();
	}
}
