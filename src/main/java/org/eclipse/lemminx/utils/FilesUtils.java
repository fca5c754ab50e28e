/*
 * Turns file URIs or plain paths into Path values, derives relative URIs between documents and
 * escapes names for use in URIs. getPath throws on anything that is not a file location;
 * getPathOrNull and getRelativeURI build on it and turn that failure into null or into the
 * unchanged target.
 */
package org.eclipse.lemminx.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File and URI helpers.
 */
public class FilesUtils {

	private static final String FILE_SCHEME = "file:";

	private FilesUtils() {
	}

	/**
	 * Returns the path of a file URI or of a plain path.
	 *
	 * @throws IllegalArgumentException when the URI is not a file URI or is malformed
	 */
	public static Path getPath(String uri) {
		if (uri.startsWith(FILE_SCHEME)) {
			// URI.create rejects raw spaces, so they are escaped first.
			return Paths.get(URI.create(uri.replace(" ", "%20")));
		}
		if (uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !uri.matches("^[a-zA-Z]:[\\\\/].*")) {
			throw new IllegalArgumentException("Not a file URI: " + uri);
		}
		try {
			return Paths.get(uri);
		} catch (RuntimeException e) {
			// Any failure of Paths.get is rethrown as IllegalArgumentException, the one type
			// callers handle.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the path of the URI, or null when it has none.
	 */
	public static Path getPathOrNull(String uri) {
		if (uri == null) {
			return null;
		}
		try {
			return getPath(uri);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Returns the URI of the target relative to the folder of the base document, with '/'
	 * separators; the target itself when the two have no path.
	 */
	public static String getRelativeURI(String targetURI, String baseURI) {
		Path target = getPathOrNull(targetURI);
		Path base = getPathOrNull(baseURI);
		if (target == null || base == null || base.getParent() == null) {
			return targetURI;
		}
		Path relative = base.getParent().relativize(target);
		return relative.toString().replace('\\', '/');
	}

	/**
	 * Encodes a file name for use in a URI: spaces and reserved characters are escaped.
	 */
	public static String encodePath(String path) {
		// URLEncoder writes a space as +, which is turned into %20 here; a literal + has already
		// become %2B by then, so it is left alone.
		return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
