/*
 * Inserts a caller-supplied text, such as a closing parenthesis, at the end of the diagnostic
 * range as a single quick fix titled with the caller-supplied label. Both strings are fixed at
 * construction, so each instance always offers the same edit.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Code action participant to insert a closing parenthesis
 * at the specified location with the given label.
 */
public class ContentModelCloseParenCodeAction implements ICodeActionParticipant {

	private final String insertText;
	private final String label;

	public ContentModelCloseParenCodeAction(String insertText, String label) {
		this.insertText = insertText;
		this.label = label;
	}

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();

		// With snippet support "$0" is appended so the cursor lands right after the inserted text.
		// Without it the text is inserted unchanged.
		CodeAction action = CodeActionFactory.insert(
				label,
				diagnosticRange.getEnd(),
				snippetSupport ? insertText + "$0" : insertText,
				document.getTextDocument(),
				diagnostic,
				snippetSupport);
		codeActions.add(action);
	}
}
