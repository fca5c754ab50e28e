package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMDocumentType;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DTDEntityDecl;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * CodeAction participant for the error "MSG_NOTATION_NOT_DECLARED_FOR_UNPARSED_ENTITYDECL" — the
 * unparsed entity refers to a notation that has not been declared in the DTD.
 *
 * Quick Fix: Insert a &lt;!NOTATION name SYSTEM "..." &gt; declaration before
 * the entity declaration.
 */
public class NotationNotDeclaredForEntityCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		try {
			int offset = document.offsetAt(diagnosticRange.getStart());
			// Find the DTDEntityDecl containing the diagnostic position
			DTDEntityDecl entity = findEntityDeclContaining(document, offset);
			if (entity == null) {
				return;
			}
			// Extract the notation name from the NDATA clause
			String notationName = findNdataNotationName(entity, document);
			if (notationName == null) {
				return;
			}
			// Build the insertion: a new line with the <!NOTATION ...> declaration
			int entityLine = document.positionAt(entity.getStart()).getLine();
			String lineText = document.lineText(entityLine);
			String indent = extractLeadingWhitespace(lineText);
			String delimiter = document.lineDelimiter(entityLine);
			boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
			String insertText;
			if (snippetSupport) {
				// Copies that line's indentation so the new declaration lines up. $1 puts the
				// cursor inside the empty system id.
				insertText = "<!NOTATION " + notationName + " SYSTEM \"$1\">$0" + delimiter + indent; //$NON-NLS-1$
			} else {
				insertText = "<!NOTATION " + notationName + " SYSTEM \"\">" + delimiter + indent; //$NON-NLS-1$
			}
			// Insert right before the entity declaration, which may follow other markup on its line
			Position insertPos = document.positionAt(entity.getStart());
			CodeAction action = CodeActionFactory.insert(
					"Declare notation '" + notationName + "'", //$NON-NLS-1$ //$NON-NLS-2$
					insertPos, insertText, document.getTextDocument(), diagnostic, snippetSupport);
			codeActions.add(action);
		} catch (BadLocationException e) {
			// ignore
		}
	}

	private DTDEntityDecl findEntityDeclContaining(DOMDocument document, int offset) {
		DOMDocumentType docType = document.getDoctype();
		if (docType == null) {
			return null;
		}
		for (DOMNode child : docType.getChildren()) {
			// Only direct DOCTYPE children are checked, and both bounds are inclusive. The first
			// match wins.
			if (child instanceof DTDEntityDecl && offset >= child.getStart() && offset <= child.getEnd()) {
				return (DTDEntityDecl) child;
			}
		}
		return null;
	}

	/**
	 * Scans the entity declaration text for the NDATA clause and returns the
	 * notation name that follows it.
	 */
	private String findNdataNotationName(DTDEntityDecl entity, DOMDocument document) {
		CharSequence text = document.getTextSequence();
		int start = entity.getStart();
		int end = entity.getEnd();
		// The bound keeps i + 4 inside the entity. The match is case-sensitive on the five letters
		// and has no word-boundary check.
		for (int i = start; i < end - 5; i++) {
			// Look for "NDATA" keyword
			if (text.charAt(i) == 'N' && text.charAt(i + 1) == 'D' //
					&& text.charAt(i + 2) == 'A' && text.charAt(i + 3) == 'T' && text.charAt(i + 4) == 'A') {
				int nameStart = i + 5;
				// Skip whitespace
				while (nameStart < end && Character.isWhitespace(text.charAt(nameStart))) {
					nameStart++;
				}
				int nameEnd = nameStart;
				// The name ends at whitespace, '>' or the entity end. For example, "NDATA gif>"
				// yields "gif".
				while (nameEnd < end && !Character.isWhitespace(text.charAt(nameEnd))
						&& text.charAt(nameEnd) != '>') {
					nameEnd++;
				}
				// An empty name keeps the scan going for a later occurrence.
				if (nameEnd > nameStart) {
					return text.subSequence(nameStart, nameEnd).toString();
				}
			}
		}
		return null;
	}

	private static String extractLeadingWhitespace(String line) {
		int i = 0;
		while (i < line.length() && Character.isWhitespace(line.charAt(i))
				&& line.charAt(i) != '\n' && line.charAt(i) != '\r') {
			i++;
		}
		return line.substring(0, i);
	}
}
