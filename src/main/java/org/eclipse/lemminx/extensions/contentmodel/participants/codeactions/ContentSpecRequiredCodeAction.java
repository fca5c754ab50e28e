/*
 * Fixes an element type declaration whose content specification is missing or unrecognized by
 * offering EMPTY, ANY and (#PCDATA), in that order. When the node at the diagnostic start is an
 * element declaration with an unrecognized parameter, that parameter's text is replaced. In every
 * other case, including a position error, the keywords are inserted at the end of the diagnostic
 * range instead.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DTDDeclNode;
import org.eclipse.lemminx.dom.DTDElementDecl;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Code action participant that replaces an unrecognized content spec
 * (e.g. "xxxxxxx") with a standard keyword (EMPTY, ANY, (#PCDATA)),
 * or inserts one if missing.
 */
public class ContentSpecRequiredCodeAction implements ICodeActionParticipant {

	/**
	 * The order of this array is the order in which the actions are offered.
	 */
	private static final String[] CONTENT_SPECS = { "EMPTY", "ANY", "(#PCDATA)" };

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();

		try {
			int offset = document.offsetAt(diagnosticRange.getStart());
			DOMNode node = document.findNodeAt(offset);
			if (node instanceof DTDElementDecl) {
				DTDDeclNode decl = (DTDDeclNode) node;
				if (decl.unrecognized != null) {
					// The replace range covers exactly the unrecognized token, e.g. xxxxxxx in
					// <!ELEMENT a xxxxxxx>, so surrounding whitespace and the closing '>' stay
					// untouched.
					Range replaceRange = XMLPositionUtility.createRange(decl.unrecognized.getStart(), decl.unrecognized.getEnd(),
							document);
					for (String spec : CONTENT_SPECS) {
						String text = snippetSupport ? spec + "$0" : spec;
						codeActions.add(CodeActionFactory.replace("Replace with '" + spec + "'", replaceRange, text,
								document.getTextDocument(), diagnostic, snippetSupport));
					}
					// Returning here keeps the insert actions below from being added alongside the
					// replacements.
					return;
				}
			}
		} catch (BadLocationException e) {
			//
		}

		// No unrecognized node found, insert a content spec
		Position insertPos = diagnosticRange.getEnd();
		for (String spec : CONTENT_SPECS) {
			// The leading space separates the inserted keyword from whatever text precedes the
			// insertion point.
			String insertText = snippetSupport ? " " + spec + "$0" : " " + spec;
			codeActions.add(CodeActionFactory.insert("Insert '" + spec + "'", insertPos, insertText,
					document.getTextDocument(), diagnostic, snippetSupport));
		}
	}
}
