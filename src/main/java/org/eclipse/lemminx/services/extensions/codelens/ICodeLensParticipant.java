/*
 * Contract of a code lens contributor: it appends lenses for a document to a list shared by all
 * participants.
 */
package org.eclipse.lemminx.services.extensions.codelens;

import java.util.List;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds code lenses to the answer of {@code textDocument/codeLens} in an XML document.
 */
public interface ICodeLensParticipant {

	/**
	 * Appends to lenses; cancelChecker lets the work stop when the request is cancelled.
	 */
	void doCodeLens(ICodeLensRequest request, List<CodeLens> lenses, CancelChecker cancelChecker);
}
