/*
 * Offers to replace the default value of an attribute list declaration with #IMPLIED or #REQUIRED,
 * as two actions in that order. The declaration is the node found at the diagnostic start. If that
 * node is not an attribute list declaration, has no default value, or the position cannot be
 * resolved, nothing is offered.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DTDAttlistDecl;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Code action participant that replaces an attribute declaration's default
 * value with #IMPLIED or #REQUIRED.
 */
public class IDDefaultTypeInvalidCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();

		try {
			int offset = document.offsetAt(diagnosticRange.getStart());
			DOMNode node = document.findNodeAt(offset);
			if (node instanceof DTDAttlistDecl) {
				DTDAttlistDecl attlistDecl = (DTDAttlistDecl) node;
				if (attlistDecl.attributeValue != null) {
					// The range comes from the default value's own offsets rather than from the
					// diagnostic, so only the value is replaced, e.g. the default in <!ATTLIST a
					// id ID "x1">, and the name and type stay as they are.
					Range valueRange = XMLPositionUtility
							.createRange(attlistDecl.attributeValue.getStart(), attlistDecl.attributeValue.getEnd(), document);
					// With snippet support "$0" leaves the cursor just after the inserted keyword.
					// Both actions share the same value range.
					CodeAction impliedAction = CodeActionFactory.replace("Replace with #IMPLIED", valueRange,
							snippetSupport ? "#IMPLIED$0" : "#IMPLIED", document.getTextDocument(), diagnostic,
							snippetSupport);
					codeActions.add(impliedAction);

					CodeAction requiredAction = CodeActionFactory.replace("Replace with #REQUIRED", valueRange,
							snippetSupport ? "#REQUIRED$0" : "#REQUIRED", document.getTextDocument(), diagnostic,
							snippetSupport);
					codeActions.add(requiredAction);
				}
			}
		} catch (BadLocationException e) {
			//
		}
	}
}
