/*
 * Closes an unterminated enumeration by inserting ')' at the end of the diagnostic range, always
 * producing exactly one action. Inside an attribute list declaration it also adds a default
 * keyword, unless the text after the insertion point already starts a default. Otherwise, or on a
 * position error, only ')' is inserted.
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
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Code action participant for an unterminated enumeration. Inserts closing
 * ')' and, in an attribute list declaration without a default, a default value.
 */
public class EnumerationUnterminatedCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
		Position insertPos = diagnosticRange.getEnd();

		try {
			int offset = document.offsetAt(diagnosticRange.getStart());
			DOMNode node = document.findNodeAt(offset);
			// a default that already follows the list is kept
			String rest = document.getText().substring(document.offsetAt(insertPos)).stripLeading();
			// The regex tests only the first non-blank character after the insertion point: '#',
			// '"' or '\'' means a default such as #IMPLIED or "x" is already there. (?s) lets .*
			// span newlines so the whole remainder can match. For <!ATTLIST a b (x|y> the rest is
			// ">", so ") #REQUIRED" is offered.
			if (node instanceof DTDAttlistDecl && !rest.matches("(?s)[#\"'].*")) {
				// With snippet support the default is a choice placeholder between #REQUIRED and
				// #IMPLIED. Without it #REQUIRED is used.
				String insertText = snippetSupport ? ") ${1|#REQUIRED,#IMPLIED|}$0" : ") #REQUIRED";
				codeActions.add(CodeActionFactory.insert("Close with ')' and add default", insertPos, insertText,
						document.getTextDocument(), diagnostic, snippetSupport));
				return;
			}
		} catch (BadLocationException e) {
			//
		}

		// Default: just close with ')'
		String insertText = snippetSupport ? ")$0" : ")";
		codeActions.add(CodeActionFactory.insert("Close with ')'", insertPos, insertText,
				document.getTextDocument(), diagnostic, snippetSupport));
	}
}
