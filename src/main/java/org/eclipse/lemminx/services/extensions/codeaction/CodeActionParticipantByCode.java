/*
 * Base for participants that pick a code action by the diagnostic's code. Subclasses fill the
 * codeActions map, and doCodeAction forwards the request only to the entry for the diagnostic's
 * string code.
 */
package org.eclipse.lemminx.services.extensions.codeaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Hands a diagnostic to the code action that a subclass put in {@link #codeActions} for its code.
 */
public abstract class CodeActionParticipantByCode implements ICodeActionParticipant {

	/**
	 * Maps a diagnostic code string to the participant that answers it; subclasses fill it,
	 * typically when they are constructed.
	 */
	protected final Map<String, ICodeActionParticipant> codeActions = new HashMap<>();

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		// The code is an Either of string or number; only a string code is looked up, so a numeric
		// code or no code yields no action.
		ICodeActionParticipant codeAction = diagnostic.getCode() != null && diagnostic.getCode().isLeft()
				? this.codeActions.get(diagnostic.getCode().getLeft())
				: null;
		// A code with no entry in the map adds nothing to the list.
		if (codeAction != null) {
			codeAction.doCodeAction(request, codeActions, cancelChecker);
		}
	}
}
