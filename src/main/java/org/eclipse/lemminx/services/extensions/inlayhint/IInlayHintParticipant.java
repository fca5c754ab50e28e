/*
 * Contract of an inlay hint contributor: it appends hints to a shared list.
 */
package org.eclipse.lemminx.services.extensions.inlayhint;

import java.util.List;

import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds inlay hints to an XML document.
 */
public interface IInlayHintParticipant {

	/**
	 * Appends to inlayHints; cancelChecker lets the work stop when the request is cancelled.
	 */
	void doInlayHint(IInlayHintRequest request, List<InlayHint> inlayHints, CancelChecker cancelChecker);
}
