package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.List;

import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Base class for RNC code actions that insert text at the end of the
 * diagnostic range. Provides the common template for creating insert code
 * actions from diagnostic-based error codes.
 * <p>
 * Subclasses implement {@link #getTitle()} and {@link #getInsertText(boolean)}
 * to specify what text to insert.
 * </p>
 * 
 * @see missing_nameCodeAction
 * @see missing_assignCodeAction
 */
public abstract class AbstractRNCInsertCodeAction implements IRNCCodeActionParticipant {

	@Override
	public void doCodeAction(RNCDocument rncDocument, Diagnostic diagnostic, TextDocumentItem document,
			boolean snippetSupported, List<CodeAction> codeActions, IRNCDocumentProvider documentProvider,
			CancelChecker cancelChecker) {
		// Inserting at the end of the diagnostic range leaves the flagged text as it is; an empty
		// range just inserts at its one position.
		Position insertPos = diagnostic.getRange().getEnd();
		String text = getInsertText(snippetSupported);
		// The same snippetSupported flag goes to getInsertText and to the factory, so the text is
		// sent as a snippet only when it was written as one.
		codeActions.add(CodeActionFactory.insert(getTitle(), insertPos, text, document, diagnostic, snippetSupported));
	}

	/**
	 * Returns the title of the code action.
	 * 
	 * @return the code action title (e.g. "Add name")
	 */
	protected abstract String getTitle();

	/**
	 * Returns the text to insert at the position of the diagnostic.
	 * 
	 * @param snippetSupported true if the client supports snippets
	 * @return the text to insert
	 */
	protected abstract String getInsertText(boolean snippetSupported);
}
