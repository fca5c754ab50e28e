package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.rename;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCSearchUtils;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
* RNC Rename (prepare + execute).
*
* Renamable: DEFINE names found in the document.
* Excluded: element/attribute names.
*
*/
public class RNCRename {

	private static final Logger LOGGER = Logger.getLogger(RNCRename.class.getName());

	/**
	 * Prepare rename: compute the range of the word under the cursor and return a
	 * placeholder if the word names a define of the document.
	 */
	public Either<Range, PrepareRenameResult> prepareRename(RNCDocument rncDocument, Position position) {
		try {
			TextDocument textDocument = rncDocument.getTextDocument();
			int offset = textDocument.offsetAt(position);
			CharSequence text = textDocument.getTextSequence();
			// Find the word identifier at the cursor position
			String word = RNCPositionUtils.getWordAt(text, offset);
			// A null result means rename is not offered at this position.
			if (word == null || word.isEmpty()) {
				return null;
			}
			// Exclude if on element/attribute names
			if (rncDocument.isOnElementOrAttributeName(offset)) {
				return null;
			}
			// Exclude if this is not a valid DEFINE name
			RNCDefine define = rncDocument.findDefine(word);
			if (define == null) {
				return null;
			}
			// Compute and return the range of the word
			Range range = RNCPositionUtils.getWordRange(textDocument, offset, word);
			if (range == null) {
				return null;
			}
			// The matched word itself is returned as the placeholder text, and the range spans
			// only that word at the cursor.
			return Either.forRight(new PrepareRenameResult(range, word));
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Error computing RNC prepare rename", e);
			return null;
		}
	}

	/**
	 * Execute rename: collect all occurrences (target span + grammar refs) of the
	 * word under the cursor and return a WorkspaceEdit with the given newName.
	 */
	public WorkspaceEdit doRename(RNCDocument rncDocument, Position position, String newName, CancelChecker cancelChecker) {
		try {
			TextDocument textDocument = rncDocument.getTextDocument();
			int offset = textDocument.offsetAt(position);
			CharSequence text = textDocument.getTextSequence();
			// Find the word identifier at the cursor position
			String word = RNCPositionUtils.getWordAt(text, offset);
			if (word == null || word.isEmpty()) {
				return null;
			}
			// Exclude if on element/attribute names
			if (rncDocument.isOnElementOrAttributeName(offset)) {
				return null;
			}
			// Exclude if this is not a valid DEFINE name
			RNCDefine define = rncDocument.findDefine(word);
			if (define == null) {
				return null;
			}
			// Collect all occurrences of the word to rename
			String uri = textDocument.getUri();
			List<Location> locations = new ArrayList<>();
			// Target definitions (exact name token span)
			for (RNCDefine d : rncDocument.getDefines()) {
				if (word.equals(d.getName())) {
					Range r = RNCPositionUtils.createRange(textDocument, d.getNameStart(), d.getNameEnd());
					if (r != null) {
						locations.add(new Location(uri, r));
					}
				}
			}
			// References are searched from the single define returned by findDefine.
			locations.addAll(RNCSearchUtils.findReferences(textDocument, define, false));
			// With nothing to edit, null is returned rather than an empty WorkspaceEdit.
			if (locations.isEmpty()) {
				return null;
			}
			// Convert the locations to TextEdits to build the WorkspaceEdit
			List<TextEdit> edits = new ArrayList<>();
			for (Location location : locations) {
				edits.add(new TextEdit(location.getRange(), newName));
			}
			WorkspaceEdit workspaceEdit = new WorkspaceEdit();
			// All edits go to the current document's URI; no other file is changed.
			workspaceEdit.setChanges(Collections.singletonMap(textDocument.getUri(), edits));
			return workspaceEdit;
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Error computing RNC rename", e);
			return null;
		}
	}
}
