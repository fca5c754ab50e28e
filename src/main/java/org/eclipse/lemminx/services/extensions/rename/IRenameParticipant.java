package org.eclipse.lemminx.services.extensions.rename;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Answers {@code textDocument/prepareRename} and {@code textDocument/rename} in an XML document for
 * what it renames; the first participant with an answer gives it.
 */
public interface IRenameParticipant {

	/**
	 * Returns the range of the name that can be renamed at the position, or null.
	 */
	Range prepareRename(DOMDocument document, Position position, CancelChecker cancelChecker);

	/**
	 * Returns the edits that rename what is at the position to {@code newName}, or null.
	 */
	WorkspaceEdit doRename(DOMDocument document, Position position, String newName, CancelChecker cancelChecker);
}
