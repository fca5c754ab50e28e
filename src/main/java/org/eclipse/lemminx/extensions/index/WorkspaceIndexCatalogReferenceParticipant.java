/*
 * Serves find-references for catalog documents: it finds the catalog entry whose element spans the
 * cursor and takes that entry's identifier. It then asks the workspace index for references in
 * indexed non-grammar files whose raw value equals the identifier exactly. For files open in the
 * editor, the references are located again in the live text, so results follow unsaved edits. Each
 * match is appended to the caller's list as a single-line location.
 */
package org.eclipse.lemminx.extensions.index;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.catalog.CatalogEntry;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lemminx.utils.DOMUtils;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Find-references participant for catalog documents. When the cursor sits on a
 * catalog entry, it returns every reference in indexed non-grammar files that
 * uses the same catalog identifier.
 */
public class WorkspaceIndexCatalogReferenceParticipant implements IReferenceParticipant {

	private final WorkspaceIndex workspaceIndex;
	/**
	 * Called on each URI lookup; a null supplier or a null result means only indexed positions are
	 * used.
	 */
	private final Supplier<IXMLDocumentProvider> docProviderSupplier;

	public WorkspaceIndexCatalogReferenceParticipant(WorkspaceIndex workspaceIndex,
			Supplier<IXMLDocumentProvider> docProviderSupplier) {
		this.workspaceIndex = workspaceIndex;
		this.docProviderSupplier = docProviderSupplier;
	}

	/** Constructor without a document provider for open documents. */
	public WorkspaceIndexCatalogReferenceParticipant(WorkspaceIndex workspaceIndex) {
		// A supplier that returns null makes openDocumentContent return null for every URI.
		this(workspaceIndex, () -> null);
	}

	@Override
	public void findReference(DOMDocument document, Position position, ReferenceContext context,
			List<Location> locations, CancelChecker cancelChecker) {
		if (!DOMUtils.isCatalog(document)) {
			return;
		}
		int offset;
		try {
			offset = document.offsetAt(position);
		} catch (BadLocationException e) {
			return;
		}
		for (CatalogEntry entry : CatalogUtils.getCatalogEntries(document)) {
			DOMElement el = entry.getEntryElement();
			// Both bounds are inclusive, so an offset equal to the element's end still selects it.
			if (offset < el.getStart() || offset > el.getEnd()) {
				continue;
			}
			String identifier = CatalogUtils.getCatalogIdentifier(entry);
			if (identifier == null) {
				continue;
			}
			collectIdentifierReferences(identifier, locations, cancelChecker);
			// Only the first enclosing entry with a non-null identifier is used; enclosing entries
			// without an identifier are passed over.
			return; // single entry under cursor
		}
	}

	private void collectIdentifierReferences(String identifier, List<Location> locations,
			CancelChecker cancelChecker) {
		for (Map.Entry<String, List<GrammarReference>> e : workspaceIndex.getReferencesWithValue(identifier, true)
				.entrySet()) {
			// Throws on cancellation; locations added for earlier files stay in the list.
			cancelChecker.checkCanceled();
			String uri = e.getKey();
			List<GrammarReference> refs = e.getValue();
			String liveContent = openDocumentContent(uri);
			if (liveContent != null) {
				List<GrammarReference> liveRefs = GrammarReferenceLocator.locateReferencesWithValue(liveContent,
						identifier, workspaceIndex.getContributors());
				// When the live text yields no match, the indexed references are kept.
				if (!liveRefs.isEmpty()) {
					refs = liveRefs;
				}
			}
			for (GrammarReference ref : refs) {
				// Start and end share ref.line(), so a reference is taken to sit on one line.
				locations.add(new Location(uri, new Range(new Position(ref.line(), ref.startChar()),
						new Position(ref.line(), ref.endChar()))));
			}
		}
	}

	private String openDocumentContent(String uri) {
		IXMLDocumentProvider docProvider = docProviderSupplier != null ? docProviderSupplier.get() : null;
		return docProvider != null ? WorkspaceIndexPlugin.openDocumentContent(docProvider, uri) : null;
	}

}
