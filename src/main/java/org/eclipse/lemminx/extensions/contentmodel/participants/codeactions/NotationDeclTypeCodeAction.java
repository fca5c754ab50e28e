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
 * CodeAction participant for the error
 * "MSG_SPACE_REQUIRED_AFTER_NOTATION_NAME_IN_NOTATIONDECL" — after the notation
 * name in &lt;!NOTATION name ... &gt; must come either 'PUBLIC' or 'SYSTEM'.
 *
 * Quick Fixes: - Insert 'SYSTEM' declaration snippet - Insert 'PUBLIC'
 * declaration snippet
 */
public class NotationDeclTypeCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
		// Insert at the end of the diagnostic range, where SYSTEM/PUBLIC should go.
		Position insertPos = diagnosticRange.getEnd();
		// SYSTEM snippet/plain
		String systemText = snippetSupport ? " SYSTEM \"${1:systemId}\"$0" //$NON-NLS-1$
				: " SYSTEM \"systemId\""; //$NON-NLS-1$
		codeActions.add(CodeActionFactory.insert("Insert 'SYSTEM' declaration", //$NON-NLS-1$
				insertPos, systemText, document.getTextDocument(), diagnostic, snippetSupport));
		// PUBLIC snippet/plain
		String publicText = snippetSupport ? " PUBLIC \"${1:publicId}\"$0" //$NON-NLS-1$
				: " PUBLIC \"publicId\""; //$NON-NLS-1$
		codeActions.add(CodeActionFactory.insert("Insert 'PUBLIC' declaration", //$NON-NLS-1$
				insertPos, publicText, document.getTextDocument(), diagnostic, snippetSupport));
	}
}
