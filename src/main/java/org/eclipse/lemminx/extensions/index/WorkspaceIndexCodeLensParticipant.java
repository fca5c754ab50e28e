package org.eclipse.lemminx.extensions.index;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensRequest;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * A single {@code <N> references} lens over the root element of a grammar file,
 * where N is the number of references to it from indexed files. No lens is
 * added when there are no references.
 */
public class WorkspaceIndexCodeLensParticipant implements ICodeLensParticipant {

	private final WorkspaceIndex workspaceIndex;

	public WorkspaceIndexCodeLensParticipant(WorkspaceIndex workspaceIndex) {
		this.workspaceIndex = workspaceIndex;
	}

	@Override
	public void doCodeLens(ICodeLensRequest request, List<CodeLens> lenses, CancelChecker cancelChecker) {
		DOMDocument document = request.getDocument();
		String uri = document.getDocumentURI();
		if (!WorkspaceIndexReferenceParticipant.isGrammarFile(uri)) {
			return;
		}
		Range range = rootRange(document);
		boolean supportedByClient = request.isSupportedByClient("references");
		// This overload also counts references coming from other grammar files.
		CodeLens lens = WorkspaceIndexCodeLensSupport.buildWorkspaceReferenceLens(workspaceIndex, uri, range,
				supportedByClient, cancelChecker);
		if (lens != null) {
			lenses.add(lens);
		}
	}

	/**
	 * Range of the root element's tag name, or a zero-width range at the
	 * document start when the root is unavailable.
	 */
	private static Range rootRange(DOMDocument document) {
		DOMElement root = document.getDocumentElement();
		if (root != null) {
			String tagName = root.getTagName();
			// The +1 accounts for the '<' at getStart(). Example: "<schema" at offset 0 gives the
			// range 1..7, covering "schema". A null tag name gives an empty range just after '<'.
			int len = tagName != null ? tagName.length() + 1 : 1;
			int tagStart = root.getStart() + 1; // char after '<'
			Range range = XMLPositionUtility.createRange(tagStart, root.getStart() + len, document);
			if (range != null) {
				return range;
			}
		}
		// Used when there is no root, or when createRange returns null.
		Position zero = new Position(0, 0);
		return new Range(zero, zero);
	}

}
