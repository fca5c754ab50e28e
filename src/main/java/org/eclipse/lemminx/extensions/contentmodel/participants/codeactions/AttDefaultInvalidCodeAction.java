/*
 * Offers one replacement quick fix for each value of an enumerated attribute type, taken from the
 * DTD attribute list declaration under the diagnostic. doCodeAction maps the diagnostic start to
 * an offset, and findAttlistDeclContaining locates the declaration in the doctype. parseEnumValues
 * then reads the enumeration straight from the document text, and each value becomes a quoted
 * replacement of the diagnostic range. No action is produced when there is no doctype, no
 * enclosing declaration, no parenthesised type or a position error.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMDocumentType;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DTDAttlistDecl;
import org.eclipse.lemminx.dom.DTDDeclParameter;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Code action participant that replaces an invalid default value
 * with a valid enum value from the attribute declaration.
 */
public class AttDefaultInvalidCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		// With snippet support each replacement ends in "$0", which places the cursor after the
		// inserted quoted literal.
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
		try {
			int offset = document.offsetAt(diagnosticRange.getStart());
			DTDAttlistDecl attlist = findAttlistDeclContaining(document, offset);
			if (attlist == null) {
				return;
			}
			DTDDeclParameter typeParam = attlist.attributeType;
			// The enumeration is parsed from the raw text between the type parameter's offsets, so
			// it reflects what is typed: (black|ivory) yields two actions that replace the bad
			// default with "black" and "ivory".
			List<String> enumValues = parseEnumValues(typeParam, document.getTextSequence());
			if (enumValues.isEmpty()) {
				return;
			}
			for (String value : enumValues) {
				String replaceText;
				if (snippetSupport) {
					replaceText = "\"" + value + "\"$0";
				} else {
					replaceText = "\"" + value + "\"";
				}
				CodeAction action = CodeActionFactory.replace(
						"Replace with '\"" + value + "\"'",
						diagnosticRange,
						replaceText,
						document.getTextDocument(),
						diagnostic,
						snippetSupport);
				codeActions.add(action);
			}
		} catch (BadLocationException e) {
			//
		}
	}

	/**
	 * Finds the DTDAttlistDecl that contains the given offset.
	 * Prefers an internal child declaration of the attlist if one contains the offset.
	 */
	private DTDAttlistDecl findAttlistDeclContaining(DOMDocument document, int offset) {
		DOMDocumentType docType = document.getDoctype();
		if (docType == null) {
			return null;
		}
		for (DOMNode child : docType.getChildren()) {
			if (child instanceof DTDAttlistDecl) {
				DTDAttlistDecl attlist = (DTDAttlistDecl) child;
				// Both bounds are inclusive, so an offset sitting exactly on a declaration's end
				// offset still matches it.
				if (offset < attlist.getStart() || offset > attlist.getEnd()) {
					continue;
				}
				// An internal child that also contains the offset wins over its parent. Otherwise
				// the first matching top-level declaration is returned and later ones are not
				// examined.
				List<DTDAttlistDecl> internalChildren = attlist.getInternalChildren();
				if (internalChildren != null) {
					for (DTDAttlistDecl innerDecl : internalChildren) {
						if (offset >= innerDecl.getStart() && offset <= innerDecl.getEnd()) {
							return innerDecl;
						}
					}
				}
				return attlist;
			}
		}
		return null;
	}

	/**
	 * Parses enum values from a DTD enumerated type declaration parameter.
	 * E.g., (black|ivory) → ["black", "ivory"]
	 */
	private List<String> parseEnumValues(DTDDeclParameter typeParam, CharSequence text) {
		List<String> values = new ArrayList<>();
		if (typeParam == null) {
			return values;
		}
		int start = typeParam.getStart();
		int end = typeParam.getEnd();
		// Requires at least two characters, with '(' first and ')' last. Anything else, such as a
		// named type, gives an empty list and so no actions.
		if (end - start < 2 || text.charAt(start) != '(' || text.charAt(end - 1) != ')') {
			return values;
		}
		int wordStart = start + 1;
		for (int i = start + 1; i < end; i++) {
			char c = text.charAt(i);
			// A word ends at '|' or at the closing ')'. The check i > wordStart skips empty slots
			// such as "||", and each word is trimmed. For (a | b), "a " and " b" are cut and
			// trimmed to "a" and "b".
			if (c == '|' || c == ')') {
				if (i > wordStart) {
					values.add(text.subSequence(wordStart, i).toString().trim());
				}
				wordStart = i + 1;
			}
		}
		return values;
	}
}
