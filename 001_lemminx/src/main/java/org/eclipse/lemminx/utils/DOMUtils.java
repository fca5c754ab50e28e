package org.eclipse.lemminx.utils;

/**
 * Helpers that tell documents apart by their URI or content.
 */
public class DOMUtils {

	private static final String RNC_EXTENSION = ".rnc";

	private DOMUtils() {
	}

	/**
	 * Returns true when the URI names a RELAX NG compact syntax file (.rnc, in any case).
	 */
	public static boolean isRelaxNGUriCompactSyntax(String uri) {
		return uri != null && uri.toLowerCase().endsWith(RNC_EXTENSION);
	}
}
