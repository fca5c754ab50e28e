package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.documentlink;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.impl.XMLEntityManager;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCFileReferenceNode;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Provides document links for external file references in RNC documents.
 *
 * <p>
 * This class extracts and resolves URIs from include and external_ref
 * statements in RNC documents, transforming relative paths into absolute file
 * URIs that clients can use to navigate to the referenced files.
 * </p>
 *
 * <h3>Getting the Link Range</h3>
 * <p>
 * The range for the link is the span of the URI string (excluding quotes).
 * </p>
 */
public class RNCDocumentLinks {

	private static final Logger LOGGER = Logger.getLogger(RNCDocumentLinks.class.getName());

	/**
	 * Finds all document links for external file references in the given RNC
	 * document.
	 *
	 * @param rncDocument   the RNC document to extract links from
	 * @param cancelChecker CancelChecker instance used to check if the request is
	 *                      cancelled.
	 *
	 * @return a list of document links pointing to external files
	 */
	public List<DocumentLink> findDocumentLinks(RNCDocument rncDocument, CancelChecker cancelChecker) {
		List<DocumentLink> documentLinks = new ArrayList<>();
		TextDocument textDocument = rncDocument.getTextDocument();

		// Get the document URI for resolving relative paths
		String documentURI = rncDocument.getUri();

		for (RNCFileReferenceNode ref : rncDocument.getFileReferences()) {
			// Checked once per reference, so a cancelled request stops between links.
			cancelChecker.checkCanceled();
			String location = ref.getUri();
			// References with no URI text produce no link.
			if (location != null && !location.isEmpty()) {
				int uriStart = ref.getUriStart();
				int uriEnd = ref.getUriEnd();

				// Expand the URI if needed (handles relative paths)
				String target = getResolvedLocation(documentURI, location);

				try {
					// Exclude the quotes from the link range: one or three on each side, as getUri
					// strips them. For example, "a.rnc" at offsets 10 to 17 gives a link over 11 to 16.
					int quotes = (uriEnd - uriStart - location.length()) / 2;
					Position startExcludeQuote = textDocument.positionAt(uriStart + quotes);
					Position endExcludeQuote = textDocument.positionAt(uriEnd - quotes);
					// Create the document link
					DocumentLink documentLink = new DocumentLink(new Range(startExcludeQuote, endExcludeQuote), target);
					documentLinks.add(documentLink);
				} catch (BadLocationException e) {
					// A bad offset drops only this link; the remaining references are still
					// processed.
					LOGGER.log(Level.SEVERE, "Creation of document link failed", e);
				}
			}
		}

		return documentLinks;
	}

	/**
	 * Get the String as a URI.
	 *
	 * @param documentURI the URI of the current document
	 * @param location    the string to convert
	 * @return the full URI
	 */
	private static String getResolvedLocation(String documentURI, String location) {
		if (location == null) {
			return null;
		}
		try {
			// Relative locations are resolved against the document URI; the false flag turns off
			// strict URI checking.
			return XMLEntityManager.expandSystemId(location, documentURI, false);
		} catch (org.apache.xerces.util.URI.MalformedURIException e) {
			// A malformed location is used as the link target unchanged.
			return location;
		}
	}
}
