/*
 * Offers two insertions at the end of the diagnostic range, first a PUBLIC and then a SYSTEM
 * external identifier, each followed by one quoted placeholder literal.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Code action participant that inserts a PUBLIC or SYSTEM external ID
 * at the end of the diagnostic range.
 */
public class ExternalIDorPublicIDRequiredCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		Range diagnosticRange = diagnostic.getRange();
		boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();

		// With snippet support "${1:publicId}" becomes an editable field prefilled with publicId,
		// and "$0" puts the cursor after the closing quote. Without it the literal text publicId
		// is inserted. The leading space keeps the keyword apart from the preceding text.
		CodeAction publicAction = CodeActionFactory.insert("Insert PUBLIC", diagnosticRange.getEnd(),
				snippetSupport ? " PUBLIC \"${1:publicId}\"$0" : " PUBLIC \"publicId\"",
				document.getTextDocument(), diagnostic, snippetSupport);
		codeActions.add(publicAction);

		CodeAction systemAction = CodeActionFactory.insert("Insert SYSTEM", diagnosticRange.getEnd(),
				snippetSupport ? " SYSTEM \"${1:systemId}\"$0" : " SYSTEM \"systemId\"",
				document.getTextDocument(), diagnostic, snippetSupport);
		codeActions.add(systemAction);
	}
}
