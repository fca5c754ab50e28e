/*
 * Contract of a code action contributor: it receives a request about one diagnostic and appends
 * its code actions to the shared list.
 */
package org.eclipse.lemminx.services.extensions.codeaction;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the code actions that answer the diagnostic of a code action request on an XML document.
 */
public interface ICodeActionParticipant {

	/**
	 * Appends to codeActions and leaves the entries that other participants added; cancelChecker
	 * lets long work stop when the request is cancelled.
	 */
	void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker);
}
