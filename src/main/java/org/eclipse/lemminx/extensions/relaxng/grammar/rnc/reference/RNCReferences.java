/*
 * Answers a find-references request on an RNC grammar. It takes the word at the cursor, and if
 * that word names a define with at least one usage in the same document, it returns those
 * in-document locations. Otherwise it asks the workspace index for references to this file from
 * other indexed documents. A position that cannot be converted to an offset is logged, and an
 * empty list is returned as for no match.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.reference;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexReferenceParticipant;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCSearchUtils;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * RNC Find References implementation.
 * Resolves definition usages in the current grammar and matching cross-file
 * references in other indexed documents through the workspace index.
 */
public class RNCReferences {

	private static final Logger LOGGER = Logger.getLogger(RNCReferences.class.getName());

	public List<? extends Location> findReferences(RNCDocument rncDocument, Position position,
			ReferenceContext context, WorkspaceIndex workspaceIndex,
			Function<String, String> openDocContent, CancelChecker cancelChecker) {

		try {
			TextDocument textDocument = rncDocument.getTextDocument();
			int offset = textDocument.offsetAt(position);
			CharSequence text = textDocument.getTextSequence();
			String word = RNCPositionUtils.getWordAt(text, offset);

			if (word != null && !word.isEmpty()) {
				RNCDefine define = rncDocument.findDefine(word);
				if (define != null) {
					// Usages are first collected without the declaration so that a define unused
					// in this file still falls through to the cross-file search, even when the
					// client asked to include declarations; a null context counts as excluding
					// them.
					List<Location> usages = RNCSearchUtils.findReferences(textDocument, define, false);
					if (!usages.isEmpty()) {
						boolean includeDeclaration = context != null && context.isIncludeDeclaration();
						return RNCSearchUtils.findReferences(textDocument, define, includeDeclaration);
					}
				}
			}

			if (workspaceIndex != null) {
				// The cross-file search is keyed on this file's path rather than the word; a URI
				// that yields no path skips it.
				Path targetPath = FilesUtils.getPathOrNull(textDocument.getUri());
				if (targetPath != null) {
					List<Location> crossFile = WorkspaceIndexReferenceParticipant.collectCrossFileReferences(
							workspaceIndex,
							targetPath,
							openDocContent,
							cancelChecker);
					if (!crossFile.isEmpty()) {
						return crossFile;
					}
				}
			}
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Error computing RNC references", e);
		}
		return Collections.emptyList();
	}
}
