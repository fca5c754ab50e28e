package org.eclipse.lemminx;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The XML language server: answers the lifecycle requests and hands document and workspace
 * messages to its services.
 */
public class XMLLanguageServer implements LanguageServer, LanguageClientAware {

	private LanguageClient languageClient;

	private int exitCode = 1;

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		return CompletableFuture.completedFuture(new InitializeResult(new ServerCapabilities()));
	}

	@Override
	public void initialized(InitializedParams params) {
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		exitCode = 0;
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		System.exit(exitCode);
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return null;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return null;
	}

	@Override
	public void connect(LanguageClient client) {
		setClient(client);
	}

	public void setClient(LanguageClient client) {
		this.languageClient = client;
	}

	public LanguageClient getLanguageClient() {
		return languageClient;
	}
}
