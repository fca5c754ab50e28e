/*
 * Builds reference lenses for a catalog: each entry from CatalogUtils is passed with its
 * identifier and tag-name range to WorkspaceIndexCodeLensSupport, which returns a lens or null.
 */
package org.eclipse.lemminx.extensions.catalog.participants;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.catalog.CatalogEntry;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexCodeLensSupport;
import org.eclipse.lemminx.services.extensions.IComponentProvider;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensRequest;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * An "N references" lens over the tag name of each catalog entry whose identifier is used by
 * indexed non-grammar files. The workspace index is looked up on each request, so the order in
 * which the extensions start does not matter.
 */
public class XMLCatalogCodeLensParticipant implements ICodeLensParticipant {

	private final IComponentProvider componentProvider;

	public XMLCatalogCodeLensParticipant(IComponentProvider componentProvider) {
		this.componentProvider = componentProvider;
	}

	@Override
	public void doCodeLens(ICodeLensRequest request, List<CodeLens> lenses, CancelChecker cancelChecker) {
		WorkspaceIndex workspaceIndex = componentProvider.getComponent(WorkspaceIndex.class);
		// Without a registered index, no lenses are added.
		if (workspaceIndex == null) {
			return;
		}
		DOMDocument document = request.getDocument();
		// Whether the client supports the references capability is computed once and passed to
		// every lens build.
		boolean supportedByClient = request.isSupportedByClient("references");
		for (CatalogEntry entry : CatalogUtils.getCatalogEntries(document)) {
			// Checked before each entry, so a cancelled request stops with CancelChecker's
			// exception.
			cancelChecker.checkCanceled();
			// The identifier passed is null when the entry has none or it is empty.
			CodeLens lens = WorkspaceIndexCodeLensSupport.buildCatalogWorkspaceReferenceLens(workspaceIndex,
					document.getDocumentURI(), CatalogUtils.getCatalogIdentifier(entry),
					XMLPositionUtility.selectStartTagName(entry.getEntryElement()), supportedByClient, cancelChecker);
			// A null result means no lens for that entry.
			if (lens != null) {
				lenses.add(lens);
			}
		}
	}
}
