package org.eclipse.lemminx;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.services.extensions.commands.IXMLCommandHandler;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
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

	/**
	 * Runs the command handler registered for the command id; an unknown id, or an exception of
	 * the handler, fails the request with its message.
	 */
	@Override
	public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
		IXMLCommandHandler handler = server.getXMLLanguageService().getCommandHandler(params.getCommand());
		if (handler == null) {
			return CompletableFuture.failedFuture(new ResponseErrorException(new ResponseError(
					ResponseErrorCode.InvalidParams, "Unknown command: " + params.getCommand(), null)));
		}
		return CompletableFutures.computeAsync(cancelChecker -> {
			try {
				return handler.executeCommand(params, server.getSharedSettings(), cancelChecker);
			} catch (Exception e) {
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				throw new ResponseErrorException(new ResponseError(ResponseErrorCode.InternalError, message, null));
			}
		});
	}
}
