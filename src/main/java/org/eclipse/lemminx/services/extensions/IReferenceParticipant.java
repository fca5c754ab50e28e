/*
 * Lets extensions contribute locations to references requests, either from a parsed document or
 * from a file URI alone, which adds nothing unless overridden.
 */
package org.eclipse.lemminx.services.extensions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds locations to the answer of {@code textDocument/references} in an XML document.
 */
public interface IReferenceParticipant {

	/**
	 * Adds the references of what is at the position of the document to {@code locations}.
	 */
	void findReference(DOMDocument document, Position position, ReferenceContext context, List<Location> locations,
			CancelChecker cancelChecker);

	/**
	 * Returns the references of what is at the position of the file of the URI, without its
	 * document; by default none.
	 */
	default CompletableFuture<List<Location>> findReferenceByUri(String uri, Position position,
			ReferenceContext context, CancelChecker cancelChecker) {
		// An already completed future holding an immutable empty list, so callers can combine
		// results without null checks but must not add to it.
		return CompletableFuture.completedFuture(Collections.emptyList());
	}
}
