/*
 * Scans the diagnostic range for the first '<' and offers one action that replaces just that
 * character with the &lt; entity reference.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Code action participant that replaces the first '<' in the diagnostic
 * range with the '&lt;' entity reference.
 */
public class LessthanInAttValueCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();

		try {
			int startOffset = document.offsetAt(diagnosticRange.getStart());
			int endOffset = document.offsetAt(diagnosticRange.getEnd());

			// Find the '<' character within the diagnostic range
			CharSequence text = document.getTextSequence();
			// The end offset is exclusive, and the scan stops at the first '<'. A value holding
			// several gets a fix for the first only, and a range without '<' yields no action.
			for (int i = startOffset; i < endOffset; i++) {
				char c = text.charAt(i);
				if (c == '<') {
					Position ltStart = document.positionAt(i);
					// The range spans one character: for a<b starting at offset 10, the '<' at 11
					// gives the range from 11 to 12, leaving a and b untouched.
					Position ltEnd = document.positionAt(i + 1);
					Range ltRange = new Range(ltStart, ltEnd);
					// Snippet support is read only once a '<' is found. "$0" then puts the cursor
					// after the inserted entity.
					boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
					CodeAction replaceAction = CodeActionFactory.replace("Replace '<' with '&lt;'", ltRange,
							snippetSupport ? "&lt;$0" : "&lt;", document.getTextDocument(), diagnostic, snippetSupport);
					codeActions.add(replaceAction);
					return;
				}
			}
		} catch (BadLocationException e) {
			//
		}
	}
}
