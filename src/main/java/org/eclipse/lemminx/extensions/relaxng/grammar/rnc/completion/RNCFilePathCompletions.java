package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.filepath.participants.FilePathCompletionResult;
import org.eclipse.lemminx.utils.CompletionSortTextHelper;
import org.eclipse.lemminx.utils.DOMUtils;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Provides file path completions inside {@code include} / {@code external} literals.
 * <p>
 * This is used when the cursor is inside a string literal after {@code include} or
 * {@code external} keywords. It scans the text around the cursor to locate the
 * enclosing string literal, then delegates to the shared
 * {@link FilePathCompletionResult} utility and
 * {@link DOMUtils#isRelaxNGUriCompactSyntax} helper.
 * </p>
 */
class RNCFilePathCompletions {

	private static final Logger LOGGER = Logger.getLogger(RNCFilePathCompletions.class.getName());

	/**
	 * Collects file path completions for the given include/external request.
	 * <p>
	 * Scans backward from the cursor position to find the opening quote of the
	 * enclosing string literal, then scans forward to find the closing quote (or
	 * end of line). Delegates to {@link FilePathCompletionResult} for base
	 * directory resolution.
	 * </p>
	 * <p>
	 * For each matching file, a {@link CompletionItem} is created with:
	 * </p>
	 * <ul>
	 * <li>Label: file name (encoded)</li>
	 * <li>Kind: {@code File} (or {@code Folder} for subdirectories)</li>
	 * </ul>
	 */
	static void collectFilePathCompletions(List<CompletionItem> suggestions,
			RNCCompletionRequest completionRequest) {
		TextDocument textDocument = completionRequest.getTextDocument();
		CharSequence text = completionRequest.getText();
		int offset = completionRequest.getOffset();

		// Step 1: Find the opening quote by scanning backward from the cursor.
		// The first ' or " encountered while scanning backward is the opening
		// delimiter of the string literal containing the cursor.
		int openingQuoteOffset = -1;
		int closingQuoteOffset = -1;

		// The scan stops at a line break, so a literal is never treated as spanning lines. When
		// the offset is 0 the loop does not run and nothing is returned.
		for (int i = offset - 1; i >= 0; i--) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				// This stores the offset just after the quote, which is why the quote character is
				// read at openingQuoteOffset - 1.
				openingQuoteOffset = i + 1; // Insert point is right after the opening quote
				break;
			}
			// Newline before quote: cursor is not inside a string literal
			if (c == '\n' || c == '\r') {
				break;
			}
		}
		if (openingQuoteOffset == -1) {
			return;
		}

		// Step 2: Determine the quote character (' or ")
		char quoteChar = text.charAt(openingQuoteOffset - 1);

		// Step 3: Find the closing quote by scanning forward from the cursor.
		for (int i = offset; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == quoteChar) {
				closingQuoteOffset = i;
				break;
			}
			// Stop at newline — the string literal is unterminated
			if (c == '\n' || c == '\r') {
				// An unterminated literal ends at the line break itself, which is excluded from
				// the range.
				closingQuoteOffset = i;
				break;
			}
		}
		if (closingQuoteOffset == -1) {
			// No closing quote found — use end of text as fallback
			closingQuoteOffset = text.length();
		}

		// Step 4: Create FilePathCompletionResult with the literal boundaries.
		FilePathCompletionResult pathResult = FilePathCompletionResult.create(text, textDocument.getUri(),
				openingQuoteOffset, closingQuoteOffset, offset, null);

		Path baseDir = pathResult.getBaseDir();
		// Without a resolvable base directory there is nothing to list.
		if (baseDir == null) {
			return;
		}

		try {
			// Step 5: Compute the replace range from the result offsets.
			Range replaceRange = new Range(
					textDocument.positionAt(pathResult.getStartOffset()),
					textDocument.positionAt(pathResult.getEndOffset()));

			// Step 6: Enumerate matching file entries from the directory.
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir)) {
				for (Path entry : stream) {
					File entryFile = entry.toFile();
					// Only suggest directories (for navigation) and files with
					// RNC extension; skip other files.
					boolean isDir = entryFile.isDirectory();
					// Directories are always kept so the user can navigate into them.
					boolean isRNC = DOMUtils.isRelaxNGUriCompactSyntax(entryFile.getName());
					if (!isDir && !isRNC) {
						continue;
					}

					// The encoded form is used for the label, the filter and the inserted text
					// alike.
					String fileName = FilesUtils.encodePath(entryFile.getName());

					CompletionItem item = new CompletionItem(fileName);
					item.setKind(isDir ? CompletionItemKind.Folder : CompletionItemKind.File);
					// Sort text depends only on kind, so folders and files are grouped.
					item.setSortText(
							CompletionSortTextHelper.getSortText(item.getKind()));
					item.setFilterText(fileName);
					item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, fileName)));
					suggestions.add(item);
				}
			}
		} catch (BadLocationException | IOException e) {
			// Items added before the failure stay in the list.
			LOGGER.log(Level.SEVERE, "Error while computing include file path completions", e);
		}
	}
}
