/*
 * Routes the client's workspace traffic to the language service: settings changes go through the
 * save participants, while file-watch, folder and rename events go to each workspace-service
 * participant in list order, and commands go to the handler registered for their id. The
 * notification paths build a WorkspaceServiceContext, let every participant act on it, then call
 * applyRefreshes once at the end. Rename and command work runs through computeAsync with a cancel
 * checker, off the calling thread.
 */
package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.services.extensions.IWorkspaceServiceParticipant;
import org.eclipse.lemminx.services.extensions.commands.IXMLCommandHandler;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.settings.AllXMLSettings;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.RenameFilesParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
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
		// The server's settings are updated before the save participants run, so that they read
		// the new values; the context carries its own parsed copy of the same raw settings.
		server.updateSettings(params.getSettings());
		WorkspaceServiceContext context = new WorkspaceServiceContext(server, SaveContextType.SETTINGS, null,
				AllXMLSettings.getAllXMLSettings(params.getSettings()));
		server.getXMLLanguageService().doSave(context);
		// Runs only after doSave returns, so refreshes are applied once every participant has
		// acted on the change.
		context.applyRefreshes();
		server.watchIndexScan();
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		// Only the server is set; the other three arguments are null here.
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
					// Only the changes map is merged, with edits of the same URI appended in
					// participant order: A returning {a.xml:[e1]} and B returning {a.xml:[e2],
					// b.xml:[e3]} give {a.xml:[e1, e2], b.xml:[e3]}; an edit given only as
					// documentChanges adds nothing.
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

	/**
	 * Runs the command handler registered for the command id; an unknown id, or an exception of
	 * the handler, fails the request with its message.
	 */
	@Override
	public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
		IXMLCommandHandler handler = server.getXMLLanguageService().getCommandHandler(params.getCommand());
		if (handler == null) {
			// An unknown id fails at once, without scheduling any async work.
			return CompletableFuture.failedFuture(new ResponseErrorException(new ResponseError(
					ResponseErrorCode.InvalidParams, "Unknown command: " + params.getCommand(), null)));
		}
		return CompletableFutures.computeAsync(cancelChecker -> {
			try {
				return handler.executeCommand(params, server.getSharedSettings(), cancelChecker);
			} catch (Exception e) {
				// An exception without a message, such as a bare NullPointerException, is reported
				// by its toString, so the error never carries a null message.
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				throw new ResponseErrorException(new ResponseError(ResponseErrorCode.InternalError, message, null));
			}
		});
	}
}
