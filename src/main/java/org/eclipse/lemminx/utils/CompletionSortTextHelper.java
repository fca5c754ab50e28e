/*
 * Maps a completion item kind to a sort text so that clients ordering by it list folders first,
 * then files, then everything else.
 */
package org.eclipse.lemminx.utils;

import org.eclipse.lsp4j.CompletionItemKind;

/**
 * Sort texts that group completion items by kind.
 */
public class CompletionSortTextHelper {

	private CompletionSortTextHelper() {
	}

	/**
	 * Folders come first, then files, then every other kind.
	 */
	public static String getSortText(CompletionItemKind kind) {
		if (kind == CompletionItemKind.Folder) {
			return "1";
		}
		// The texts compare as strings, "1" < "2" < "3"; a null kind gets "3".
		return kind == CompletionItemKind.File ? "2" : "3";
	}
}
