/*
 * Renames a catalog identifier across the workspace: prepareRename and doRename both locate the
 * identifier value under the cursor, and doRename pairs an edit of that value, quotes excluded,
 * with an edit at each location the catalog reference participant reports. Edits are grouped by
 * document URI, with the catalog first.
 */
package org.eclipse.lemminx.extensions.catalog.participants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.extensions.catalog.CatalogEntry;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexCatalogReferenceParticipant;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lemminx.services.extensions.rename.IRenameParticipant;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Renames the identifier of a catalog entry (public id, system id or uri name) when the cursor is
 * in its value: the value in the catalog and every use of it in the indexed non-grammar files,
 * found as the catalog references are.
 */
public class XMLCatalogRenameParticipant implements IRenameParticipant {

	/**
	 * The same search that finds catalog references, so a rename edits exactly the places reported
	 * as references.
	 */
	private final IReferenceParticipant usages;

	public XMLCatalogRenameParticipant(WorkspaceIndex workspaceIndex,
			Supplier<IXMLDocumentProvider> docProviderSupplier) {
		this.usages = new WorkspaceIndexCatalogReferenceParticipant(workspaceIndex, docProviderSupplier);
	}

	@Override
	public Range prepareRename(DOMDocument document, Position position, CancelChecker cancelChecker) {
		// A null range tells the client that rename is not available at this position.
		DOMNode value = findIdentifierValue(document, position);
		return value != null ? valueRange(value, document) : null;
	}

	@Override
	public WorkspaceEdit doRename(DOMDocument document, Position position, String newName,
			CancelChecker cancelChecker) {
		DOMNode value = findIdentifierValue(document, position);
		if (value == null) {
			return null;
		}
		Map<String, List<TextEdit>> changes = new LinkedHashMap<>();
		// Mutable, so reference locations in the catalog itself can be appended to it.
		List<TextEdit> catalogEdits = new ArrayList<>(List.of(new TextEdit(valueRange(value, document), newName)));
		changes.put(document.getDocumentURI(), catalogEdits);
		List<Location> locations = new ArrayList<>();
		// Fills locations with the uses found for the identifier at this position.
		usages.findReference(document, position, null, locations, cancelChecker);
		for (Location location : locations) {
			// computeIfAbsent groups edits by URI; LinkedHashMap keeps the catalog first and other
			// files in the order found.
			changes.computeIfAbsent(location.getUri(), uri -> new ArrayList<>())
					.add(new TextEdit(location.getRange(), newName));
		}
		return new WorkspaceEdit(changes);
	}

	/**
	 * Returns the value node (quotes included) of the entry identifier that holds the position
	 * between its quotes, or null.
	 */
	private static DOMNode findIdentifierValue(DOMDocument document, Position position) {
		int offset;
		try {
			// A position outside the document yields no value.
			offset = document.offsetAt(position);
		} catch (BadLocationException e) {
			return null;
		}
		for (CatalogEntry entry : CatalogUtils.getCatalogEntries(document)) {
			DOMAttr attr = entry.getIdentifierAttr();
			DOMNode value = attr != null ? attr.getNodeAttrValue() : null;
			// Strict bounds exclude the quotes: for a value at offsets 10 to 15, offsets 11 to 14
			// qualify. Entries with an empty identifier are skipped.
			if (value != null && CatalogUtils.getCatalogIdentifier(entry) != null && value.getStart() < offset
					&& offset < value.getEnd()) {
				return value;
			}
		}
		return null;
	}

	private static Range valueRange(DOMNode value, DOMDocument document) {
		// Drops the quotes: a value at 10 to 15 gives the range 11 to 14.
		return XMLPositionUtility.createRange(value.getStart() + 1, value.getEnd() - 1, document);
	}
}
