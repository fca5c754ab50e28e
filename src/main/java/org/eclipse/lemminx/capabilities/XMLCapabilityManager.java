/*
 * Keeps the client capabilities received at initialization and builds the server's answer from
 * fixed options: document features, incremental sync, one executable command, workspace-folder
 * support and will-rename for grammar files. registerWatchedFiles reads the stored client
 * capabilities, so setClientCapabilities must be called first. Until then the default wrapper,
 * built from null, answers every check with false and no watchers are registered.
 */
package org.eclipse.lemminx.capabilities;

import java.util.Arrays;
import java.util.List;

import org.eclipse.lemminx.extensions.contentmodel.commands.GenerateGrammarFromXMLCommand;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions;
import org.eclipse.lsp4j.DocumentLinkOptions;
import org.eclipse.lsp4j.ExecuteCommandOptions;
import org.eclipse.lsp4j.FileOperationFilter;
import org.eclipse.lsp4j.FileOperationOptions;
import org.eclipse.lsp4j.FileOperationPattern;
import org.eclipse.lsp4j.FileOperationsServerCapabilities;
import org.eclipse.lsp4j.FileSystemWatcher;
import org.eclipse.lsp4j.Registration;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.RenameOptions;
import org.eclipse.lsp4j.SaveOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.WorkspaceFoldersOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Holds the client's capabilities and computes the server's.
 */
public class XMLCapabilityManager {

	/** The grammar files whose renames rewrite the references to them. */
	private static final String GRAMMAR_FILES_GLOB = "**/*.{xsd,dtd,rng,rnc}";

	/** The files that the workspace index reads. */
	private static final String INDEXED_FILES_GLOB = "**/*.{xml,xsd,xsl,xslt,dtd,rng,rnc,wsdl}";

	private ClientCapabilitiesWrapper clientCapabilities = new ClientCapabilitiesWrapper(null);

	public ClientCapabilitiesWrapper getClientCapabilities() {
		return clientCapabilities;
	}

	public void setClientCapabilities(ClientCapabilitiesWrapper clientCapabilities) {
		this.clientCapabilities = clientCapabilities;
	}

	/**
	 * Returns the capabilities of the document services: what every XML and RNC request that the
	 * server answers needs the client to know.
	 */
	public ServerCapabilities createServerCapabilities() {
		ServerCapabilities capabilities = new ServerCapabilities();
		TextDocumentSyncOptions sync = new TextDocumentSyncOptions();
		sync.setOpenClose(true);
		// Incremental sync makes the client send ranged changes, which TextDocument.update applies
		// one by one.
		sync.setChange(TextDocumentSyncKind.Incremental);
		// SaveOptions(false) asks the client not to include the text in didSave notifications.
		sync.setSave(new SaveOptions(false));
		capabilities.setTextDocumentSync(sync);
		// The true flag announces completion-item resolve; the characters make the client ask for
		// completion after typing any of them, such as '<' or a space.
		CompletionOptions completion = new CompletionOptions(true, Arrays.asList(" ", "=", ":", "\"", "/", "<"));
		capabilities.setCompletionProvider(completion);
		capabilities.setHoverProvider(true);
		capabilities.setDefinitionProvider(true);
		capabilities.setReferencesProvider(true);
		capabilities.setDocumentHighlightProvider(true);
		capabilities.setDocumentSymbolProvider(true);
		capabilities.setFoldingRangeProvider(true);
		capabilities.setSelectionRangeProvider(true);
		// False means no resolve step: document links and code lenses are sent complete.
		capabilities.setDocumentLinkProvider(new DocumentLinkOptions(false));
		capabilities.setCodeLensProvider(new CodeLensOptions(false));
		capabilities.setDocumentFormattingProvider(true);
		// True announces prepareRename, so the client can check the position before it asks for
		// the rename.
		capabilities.setRenameProvider(new RenameOptions(true));
		capabilities.setInlayHintProvider(true);
		CodeActionOptions codeAction = new CodeActionOptions(
				Arrays.asList(CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.RefactorExtract));
		// Code actions may be sent without an edit and completed later by codeAction/resolve.
		codeAction.setResolveProvider(true);
		capabilities.setCodeActionProvider(codeAction);
		// Only this command id is advertised; XMLWorkspaceService.executeCommand looks handlers up
		// by whatever id it receives.
		capabilities.setExecuteCommandProvider(
				new ExecuteCommandOptions(Arrays.asList(GenerateGrammarFromXMLCommand.COMMAND_ID)));
		WorkspaceServerCapabilities workspace = new WorkspaceServerCapabilities();
		WorkspaceFoldersOptions folders = new WorkspaceFoldersOptions();
		folders.setSupported(true);
		folders.setChangeNotifications(true);
		workspace.setWorkspaceFolders(folders);
		FileOperationsServerCapabilities fileOperations = new FileOperationsServerCapabilities();
		// Limits willRenameFiles requests to files on the file scheme whose names match the
		// grammar glob, e.g. a rename of schema.xsd but not of data.xml.
		fileOperations.setWillRename(new FileOperationOptions(
				List.of(new FileOperationFilter(new FileOperationPattern(GRAMMAR_FILES_GLOB), "file"))));
		workspace.setFileOperations(fileOperations);
		capabilities.setWorkspace(workspace);
		return capabilities;
	}

	/**
	 * Registers the watchers of the indexed files with the client, when it supports their dynamic
	 * registration, so that it sends {@code workspace/didChangeWatchedFiles}.
	 */
	public void registerWatchedFiles(LanguageClient client) {
		// When there is no client, or the client cannot register watchers dynamically, the method
		// returns without sending a request.
		if (client == null || !clientCapabilities.isDidChangeWatchedFilesRegistrationSupported()) {
			return;
		}
		DidChangeWatchedFilesRegistrationOptions options = new DidChangeWatchedFilesRegistrationOptions(
				List.of(new FileSystemWatcher(Either.forLeft(INDEXED_FILES_GLOB))));
		// The returned future is not awaited; the registration id and the method name identify
		// this watcher set to the client.
		client.registerCapability(new RegistrationParams(
				List.of(new Registration("xml.watchedFiles", "workspace/didChangeWatchedFiles", options))));
	}
}
