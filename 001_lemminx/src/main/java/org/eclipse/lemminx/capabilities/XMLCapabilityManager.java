package org.eclipse.lemminx.capabilities;

import java.util.Arrays;

import org.eclipse.lemminx.extensions.contentmodel.commands.GenerateGrammarFromXMLCommand;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.DocumentLinkOptions;
import org.eclipse.lsp4j.ExecuteCommandOptions;
import org.eclipse.lsp4j.RenameOptions;
import org.eclipse.lsp4j.SaveOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.WorkspaceFoldersOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;

/**
 * Holds the client's capabilities and computes the server's.
 */
public class XMLCapabilityManager {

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
		sync.setChange(TextDocumentSyncKind.Incremental);
		sync.setSave(new SaveOptions(false));
		capabilities.setTextDocumentSync(sync);
		CompletionOptions completion = new CompletionOptions(true, Arrays.asList(" ", "=", ":", "\"", "/", "<"));
		capabilities.setCompletionProvider(completion);
		capabilities.setHoverProvider(true);
		capabilities.setDefinitionProvider(true);
		capabilities.setReferencesProvider(true);
		capabilities.setDocumentHighlightProvider(true);
		capabilities.setDocumentSymbolProvider(true);
		capabilities.setFoldingRangeProvider(true);
		capabilities.setSelectionRangeProvider(true);
		capabilities.setDocumentLinkProvider(new DocumentLinkOptions(false));
		capabilities.setCodeLensProvider(new CodeLensOptions(false));
		capabilities.setDocumentFormattingProvider(true);
		capabilities.setRenameProvider(new RenameOptions(true));
		capabilities.setInlayHintProvider(true);
		CodeActionOptions codeAction = new CodeActionOptions(
				Arrays.asList(CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.RefactorExtract));
		codeAction.setResolveProvider(true);
		capabilities.setCodeActionProvider(codeAction);
		capabilities.setExecuteCommandProvider(
				new ExecuteCommandOptions(Arrays.asList(GenerateGrammarFromXMLCommand.COMMAND_ID)));
		WorkspaceServerCapabilities workspace = new WorkspaceServerCapabilities();
		WorkspaceFoldersOptions folders = new WorkspaceFoldersOptions();
		folders.setSupported(true);
		folders.setChangeNotifications(true);
		workspace.setWorkspaceFolders(folders);
		capabilities.setWorkspace(workspace);
		return capabilities;
	}
}
