package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.impl.XMLEntityManager;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCFileReferenceNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;

/**
 * Utilities for resolving and parsing included RNC files.
 */
public class RNCIncludeUtils {

	private static final Logger LOGGER = Logger.getLogger(RNCIncludeUtils.class.getName());

	private RNCIncludeUtils() {
	}

	/**
	 * Resolves the included file URI and parses it as an RNC document.
	 */
	public static RNCDocument resolveAndParse(RNCFileReferenceNode ref, String documentUri) {
		// Yields null when the reference has no URI, cannot be resolved, or the target cannot be
		// read or parsed; no exception reaches the caller.
		String resolvedUri = resolveUri(ref, documentUri);
		if (resolvedUri == null) {
			return null;
		}
		return parseFile(resolvedUri);
	}

	/**
	 * Expands the included file reference URI relative to the given document URI.
	 */
	public static String resolveUri(RNCFileReferenceNode ref, String documentUri) {
		String refUri = ref.getUri();
		if (refUri == null || refUri.isEmpty()) {
			return null;
		}
		try {
			// Resolves refUri against documentUri in non-strict mode; any failure is logged at
			// FINE level and yields null.
			return XMLEntityManager.expandSystemId(refUri, documentUri, false);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Could not resolve included RNC file URI: " + refUri, e);
			return null;
		}
	}

	/**
	 * Parses the given file URI as an RNC document.
	 */
	public static RNCDocument parseFile(String resolvedUri) {
		if (resolvedUri == null) {
			return null;
		}
		try {
			// Paths.get(URI) throws for malformed URIs and for schemes without an installed file
			// system, so such includes end in the catch and return null.
			Path path = Paths.get(new URI(resolvedUri));
			// Missing files and directories give null rather than an error.
			if (!Files.isRegularFile(path)) {
				return null;
			}
			// Read as UTF-8; undecodable content throws and also yields null.
			String content = Files.readString(path);
			return RNCParser.getInstance().parse(content, resolvedUri);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Could not parse RNC file: " + resolvedUri, e);
			return null;
		}
	}
}
