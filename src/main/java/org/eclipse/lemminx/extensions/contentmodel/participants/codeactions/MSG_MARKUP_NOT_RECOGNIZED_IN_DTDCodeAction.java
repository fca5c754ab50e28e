package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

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
 * CodeAction participant for the error "MSG_MARKUP_NOT_RECOGNIZED_IN_DTD" —
 * characters that are not recognized as valid DTD markup inside the DOCTYPE
 * internal subset.
 *
 * Quick Fix: Remove the invalid content at the diagnostic range.
 */
public class MSG_MARKUP_NOT_RECOGNIZED_IN_DTDCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		// For single-line diagnostics the whole line is removed. For multi-line
		// diagnostics, keep the original range.
		int startLine = diagnosticRange.getStart().getLine();
		int endLine = diagnosticRange.getEnd().getLine();
		Range removeRange;
		if (startLine == endLine) {
			// Single-line: Hard to tell exactly where the garbage is, so we
			// delete the entire line.
			removeRange = new Range(new Position(startLine, 0), new Position(startLine + 1, 0));
		} else {
			// Multi-line: keep the original diagnostic range
			removeRange = diagnosticRange;
		}
		CodeAction action = CodeActionFactory.remove("Remove the invalid content", removeRange,
				document.getTextDocument(), diagnostic);
		codeActions.add(action);
	}
}
