/*
 * Offers a quick fix that deletes the attribute found at the end of the diagnostic range, together
 * with one space or tab right before it. If the offsets cannot be mapped to positions, no action
 * is added.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

public class RemoveAttributeCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		try {
			// The attribute is looked up at the range's end, not its start; when none lies there,
			// nothing is offered.
			int offset = document.offsetAt(diagnosticRange.getEnd());
			DOMAttr attr = document.findAttrAt(offset);
			if (attr != null) {
				int startOffset = attr.getStart();
				int endOffset = attr.getEnd();
				CharSequence text = document.getTextSequence();
				// Include the preceding space if present
				if (startOffset > 0) {
					char ch = text.charAt(startOffset - 1);
					if (ch == ' ' || ch == '\t') {
						startOffset--;
					}
				}
				Range attrRange = new Range(document.positionAt(startOffset), document.positionAt(endOffset));
				boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
				// With snippet support the replacement is the final tab stop $0, which leaves the
				// cursor where the attribute was; otherwise the range is simply emptied.
				CodeAction removeAttributeAction = CodeActionFactory.replace("Remove '" + attr.getName() + "' attribute", attrRange,
						snippetSupport ? "$0" : "", document.getTextDocument(), diagnostic, snippetSupport);
				codeActions.add(removeAttributeAction);
			}
		} catch (BadLocationException e) {
			// ignore
		}
	}

}
