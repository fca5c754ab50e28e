/*
 * Base for commands whose first argument names an XML document. It reads the URI from argument 0,
 * prefers the document already open in the server, parses the file only when it is not open, and
 * hands the DOM to the subclass.
 */
package org.eclipse.lemminx.services.extensions.commands;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * A command on an XML document given by argument 0, {@code {"uri": ...}}: the open document of
 * that URI, else the file parsed.
 */
public abstract class AbstractDOMDocumentCommandHandler implements IXMLCommandHandler {

	/**
	 * Supplies the open documents; it is asked first, so unsaved edits in the editor are what the
	 * command sees.
	 */
	private final IXMLDocumentProvider documentProvider;

	public AbstractDOMDocumentCommandHandler(IXMLDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
	}

	@Override
	public Object executeCommand(ExecuteCommandParams params, SharedSettings sharedSettings,
			CancelChecker cancelChecker) throws Exception {
		// Argument 0 is converted to a TextDocumentIdentifier, so the client sends an object with
		// a "uri" member.
		String uri = ArgumentsUtils.getArgAt(params, 0, TextDocumentIdentifier.class).getUri();
		DOMDocument document = documentProvider.getDocument(uri);
		if (document == null) {
			// A URI that is not open is parsed from its file, which gives the content saved on
			// disk.
			document = DOMParser.getInstance().parseFile(uri);
		}
		return executeCommand(document, params, sharedSettings, cancelChecker);
	}

	/**
	 * Subclasses implement the command on the resolved document; exceptions pass through to the
	 * command request.
	 */
	protected abstract Object executeCommand(DOMDocument document, ExecuteCommandParams params,
			SharedSettings sharedSettings, CancelChecker cancelChecker) throws Exception;
}
