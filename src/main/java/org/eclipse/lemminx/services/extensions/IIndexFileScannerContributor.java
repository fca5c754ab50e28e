package org.eclipse.lemminx.services.extensions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.extensions.index.GrammarReference;

/**
 * Scans the files of a language that is not XML syntax for the workspace index: the first
 * contributor that can scan a file replaces the XML scanner for it.
 */
public interface IIndexFileScannerContributor {

	/**
	 * Returns true when this contributor scans the file.
	 */
	boolean canScan(Path path);

	/**
	 * Scans at most {@code maxChars} characters of the file, adding its grammar references and the
	 * names it uses.
	 *
	 * @return true when the scan stopped at {@code maxChars} (the file was read in part)
	 */
	boolean scan(Path path, int maxChars, List<GrammarReference> refs, Set<String> names) throws IOException;

	/**
	 * Scans the given content of the file (the text of an open document).
	 */
	void scan(String content, Path path, List<GrammarReference> refs, Set<String> names) throws IOException;

	/**
	 * Returns the text of the open document of the URI, or null when it is not open.
	 */
	String getOpenDocumentContent(String uri);
}
