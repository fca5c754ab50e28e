package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * CodeAction participant for the error "MixedContentUnterminated" — A '*'
 * character must be added after the ')' of a mixed content declaration (e.g.,
 * &lt;!ELEMENT purpose (#PCDATA|purpose)*).
 *
 * Quick Fix: insert '*' right after the ')' before the diagnostic range start, or
 * if the model group is not closed yet (e.g. &lt;!ELEMENT th (b|#PCDATA) )
 * insert ')*'.
 */
public class MixedContentUnterminatedCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
		try {
			int offset = document.offsetAt(diagnosticRange.getStart());
			CharSequence text = document.getTextSequence();
			// Scan backwards from the diagnostic position to find the context
			int pos = offset - 1;
			while (pos >= 0 && Character.isWhitespace(text.charAt(pos))) {
				pos--;
			}
			// If the previous char is ')', the model group is already closed and we
			// just need '*'. Otherwise, we need to close the group with ')*'.
			boolean hasCloseParen = pos >= 0 && text.charAt(pos) == ')';
			String insertText = hasCloseParen ? "*" //$NON-NLS-1$
					: ")*"; //$NON-NLS-1$
			String label = hasCloseParen ? "Close with '*'" //$NON-NLS-1$
					: "Close with ')*'"; //$NON-NLS-1$
			// Inserts directly after the ')' (or the last name) found before the diagnostic start,
			// as no whitespace may come before the '*'.
			CodeAction action = CodeActionFactory.insert(label, document.positionAt(pos + 1),
					snippetSupport ? insertText + "$0" : insertText, //$NON-NLS-1$
					document.getTextDocument(), diagnostic, snippetSupport);
			codeActions.add(action);
		} catch (BadLocationException e) {
			// ignore
		}
	}
}
