/*
 * Inserts one quoted placeholder literal at the end of the diagnostic range, for a SYSTEM or a
 * PUBLIC identifier as chosen by the Kind given at construction. Each instance therefore yields at
 * most one action.
 */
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
 * Code action participant that inserts a SYSTEM or PUBLIC literal
 * at the end of the diagnostic range.
 */
public class ExternalIdCodeAction implements ICodeActionParticipant {

	/**
	 * Selects which literal and which action title doCodeAction produces.
	 */
	public enum Kind {
		SYSTEM, PUBLIC
	}

	private final Kind kind;

	public ExternalIdCodeAction(Kind kind) {
		this.kind = kind;
	}

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();

		Position insertPos = diagnosticRange.getEnd();

		switch (kind) {
			case SYSTEM: {
				// Only the quoted literal is inserted, not the keyword itself, with a leading
				// space separating it from the text before the insertion point. The snippet form
				// makes systemId an editable field and ends with the cursor after the closing
				// quote.
				String insertText = snippetSupport
						? " \"${1:systemId}\"$0"
						: " \"systemId\"";
				codeActions.add(CodeActionFactory.insert("Insert SYSTEM literal", insertPos, insertText,
						document.getTextDocument(), diagnostic, snippetSupport));
				break;
			}
			case PUBLIC: {
				String insertText = snippetSupport
						? " \"${1:publicId}\"$0"
						: " \"publicId\"";
				codeActions.add(CodeActionFactory.insert("Insert PUBLIC literal", insertPos, insertText,
						document.getTextDocument(), diagnostic, snippetSupport));
				break;
			}
			// Any other value adds no action.
			default:
				break;
		}
	}
}
