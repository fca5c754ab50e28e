/*
 * Scans outward from the cursor to the nearest '/' or '\' on each side, staying within the value,
 * to find the segment being typed. The text before that segment is resolved against the given
 * folder or the document's folder. The result keeps that folder only when it exists as a
 * directory, but returns the segment offsets in every case.
 */
package org.eclipse.lemminx.extensions.filepath.participants;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.lemminx.utils.FilesUtils;

/**
 * Where a file path being typed in a value is completed: the folder to list (the part of the path
 * before the cursor's segment) and the offsets of that segment, which a chosen name replaces.
 */
public class FilePathCompletionResult {

	private final Path baseDir;
	private final int startOffset;
	private final int endOffset;

	private FilePathCompletionResult(Path baseDir, int startOffset, int endOffset) {
		this.baseDir = baseDir;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * @param text             the document text
	 * @param uri              the document URI; relative paths start from its folder
	 * @param valueStart       offset of the first character of the value
	 * @param valueEnd         offset just after the value
	 * @param completionOffset the cursor offset, within the value
	 * @param baseDir          the folder relative paths start from instead, or null
	 */
	public static FilePathCompletionResult create(CharSequence text, String uri, int valueStart, int valueEnd,
			int completionOffset, Path baseDir) {
		// The segment runs from the separator before the cursor to the one after it.
		int start = completionOffset;
		// For value docs/sub/fi with the cursor at its end, start stops after the second '/' and
		// end stays at the value end. That makes docs/sub/ the folder and fi the segment.
		while (start > valueStart && !isSeparator(text.charAt(start - 1))) {
			start--;
		}
		int end = completionOffset;
		while (end < valueEnd && !isSeparator(text.charAt(end))) {
			end++;
		}
		String folder = text.subSequence(valueStart, start).toString();
		// A given baseDir takes precedence; otherwise the document's folder is used, or none when
		// the URI is not a file path.
		if (baseDir == null) {
			Path document = FilesUtils.getPathOrNull(uri);
			baseDir = document != null ? document.getParent() : null;
		}
		Path dir = null;
		try {
			// An absolute folder is used as written. A relative one, even an empty one, resolves
			// against baseDir and is normalized, so an empty folder lists baseDir itself.
			if (Paths.get(folder).isAbsolute()) {
				dir = Paths.get(folder);
			} else if (baseDir != null) {
				dir = baseDir.resolve(folder).normalize();
			}
		} catch (InvalidPathException e) {
			// Not a path: nothing to list.
		}
		return new FilePathCompletionResult(dir != null && Files.isDirectory(dir) ? dir : null, start, end);
	}

	private static boolean isSeparator(char c) {
		// Both separators count on every platform, so paths written either way split into
		// segments.
		return c == '/' || c == '\\';
	}

	/**
	 * Returns the folder whose entries complete the segment, or null when it does not exist.
	 */
	public Path getBaseDir() {
		return baseDir;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}
}
