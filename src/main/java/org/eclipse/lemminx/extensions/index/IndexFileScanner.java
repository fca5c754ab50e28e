/*
 * Scans one file for the workspace index, filling the caller's reference list and name set in
 * place. `scan` first offers the path to the file scanner contributors, and the first whose
 * `canScan` accepts it does the whole scan. Otherwise an `IndexScanner` token stream drives
 * `scanInternal`, which carries a little state from one token to the next: whether the last
 * processing instruction was `xml-model`, the current element name, and the kind of the last
 * attribute name. That attribute kind decides how `processAttributeValue` handles the value token
 * that follows.
 */
package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.extensions.index.scanner.IndexScanner;
import org.eclipse.lemminx.extensions.index.scanner.IndexTokenType;
import org.eclipse.lemminx.services.extensions.IGrammarReferenceContributor;
import org.eclipse.lemminx.services.extensions.IIndexFileScannerContributor;

/**
 * Collects grammar references and names from a file for the index.
 * <p>
 * Dispatches to the first {@link IIndexFileScannerContributor} that can scan
 * the file, otherwise scans it with {@link IndexScanner}.
 */
final class IndexFileScanner {

	/**
	 * Attribute kinds are set by `classifyAttribute` on an ATTRIBUTE_NAME token and used by the
	 * next ATTRIBUTE_VALUE token; ATTR_NONE means that value is ignored.
	 */
	private static final int ATTR_NONE = 0;
	private static final int ATTR_SCHEMA_LOCATION_XSI = 1;
	private static final int ATTR_NO_NS_SCHEMA_LOCATION = 2;
	private static final int ATTR_SCHEMA_LOCATION_PLAIN = 3;
	private static final int ATTR_HREF = 4;
	private static final int ATTR_TYPE = 5;
	private static final int ATTR_REF = 6;
	private static final int ATTR_BASE = 7;
	private static final int ATTR_NAME = 8;
	private static final int ATTR_SUBSTITUTION_GROUP = 9;
	private static final int ATTR_CONTRIBUTOR_PATH = 10;
	private static final int ATTR_CONTRIBUTOR_PAIRS = 11;
	private static final int ATTR_XMLNS = 12;

	private IndexFileScanner() {
	}

	/**
	 * The result is either the chosen contributor's own return value or the scanner's
	 * `isPartial()` after reading to EOS, and `maxChars` is passed to both.
	 */
	static boolean scan(Path path, int maxChars, List<IGrammarReferenceContributor> contributors,
			List<IIndexFileScannerContributor> fileScannerContributors, List<GrammarReference> refs,
			Set<String> names) throws IOException {
		for (IIndexFileScannerContributor sc : fileScannerContributors) {
			if (sc.canScan(path)) {
				return sc.scan(path, maxChars, refs, names);
			}
		}
		// Try-with-resources closes the scanner, which wraps the reader opened here.
		try (IndexScanner scanner = new IndexScanner(Files.newBufferedReader(path), maxChars)) {
			scanInternal(scanner, contributors, refs, names);
			return scanner.isPartial();
		}
	}

	private static void scanInternal(IndexScanner scanner, List<IGrammarReferenceContributor> contributors,
			List<GrammarReference> refs, Set<String> names) throws IOException {
		boolean isXmlModel = false;
		String currentElement = null;
		int attrKind = ATTR_NONE;
		IndexTokenType token;
		while ((token = scanner.next()) != IndexTokenType.EOS) {
			switch (token) {
			case PI_NAME:
				// PI_CONTENT relies on its PI_NAME coming just before it, and the flag is reset
				// after the content, so only the content of an `xml-model` instruction is searched
				// for href.
				isXmlModel = "xml-model".equals(scanner.getValue());
				break;
			case PI_CONTENT:
				if (isXmlModel) {
					extractXmlModelHref(scanner, scanner.getValue(), refs, names);
				}
				isXmlModel = false;
				break;
			case START_TAG:
				// The element name stays set until the next START_TAG, so each attribute is
				// classified against the most recent start tag.
				currentElement = scanner.getValue();
				names.add(currentElement);
				break;
			case ATTRIBUTE_NAME:
				attrKind = classifyAttribute(scanner.getValue(), currentElement, contributors);
				break;
			case ATTRIBUTE_VALUE:
				if (attrKind != ATTR_NONE) {
					processAttributeValue(scanner, scanner.getValue(), attrKind, refs, names);
				}
				// Reset after every value so a later value cannot reuse an older attribute's kind.
				attrKind = ATTR_NONE;
				break;
			case DOCTYPE_SYSTEM_ID:
				// Unlike the public ID below, an empty system ID still adds a reference, although
				// `addFilePath` adds no name for it.
				String val = decode(scanner.getValue());
				addFilePath(names, val);
				refs.add(new GrammarReference(scanner.getOffset(), scanner.getLine(), scanner.getStartChar(),
						scanner.getEndChar(), val, GrammarReference.Kind.DOCTYPE_SYSTEM));
				break;
			case DOCTYPE_PUBLIC_ID:
				val = decode(scanner.getValue());
				if (!val.isEmpty()) {
					names.add(val);
					refs.add(new GrammarReference(scanner.getOffset(), scanner.getLine(), scanner.getStartChar(),
							scanner.getEndChar(), val, GrammarReference.Kind.DOCTYPE_PUBLIC));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Checks run in a fixed order: namespace declarations, then fixed local names, then
	 * contributors. The prefix is everything before the last colon, so `xsi:schemaLocation` gives
	 * prefix `xsi` and local `schemaLocation`.
	 */
	private static int classifyAttribute(String fullName, String elementName,
			List<IGrammarReferenceContributor> contributors) {
		int colon = fullName.lastIndexOf(':');
		String prefix;
		String local;
		boolean hasPrefix;
		if (colon >= 0) {
			prefix = fullName.substring(0, colon);
			local = fullName.substring(colon + 1);
			hasPrefix = true;
		} else {
			prefix = null;
			local = fullName;
			hasPrefix = false;
		}

		if (!hasPrefix && "xmlns".equals(local)) {
			return ATTR_XMLNS;
		}
		if (hasPrefix && "xmlns".equals(prefix)) {
			return ATTR_XMLNS;
		}

		// Any prefix at all means the whitespace-separated pair list, because the prefix itself is
		// not compared. An unprefixed schemaLocation counts only on an element named include or
		// import.
		if ("schemaLocation".equals(local)) {
			if (hasPrefix) {
				return ATTR_SCHEMA_LOCATION_XSI;
			}
			return isXsdIncludeOrImport(elementName) ? ATTR_SCHEMA_LOCATION_PLAIN : ATTR_NONE;
		}
		if ("noNamespaceSchemaLocation".equals(local)) {
			return ATTR_NO_NS_SCHEMA_LOCATION;
		}
		if ("href".equals(local)) {
			return ATTR_HREF;
		}
		// `location` is treated as an href, but only on an element named exactly import.
		if ("location".equals(local)) {
			return "import".equals(elementName) ? ATTR_HREF : ATTR_NONE;
		}
		if ("type".equals(local)) {
			return ATTR_TYPE;
		}
		if ("ref".equals(local)) {
			return ATTR_REF;
		}
		if ("base".equals(local)) {
			return ATTR_BASE;
		}
		if ("name".equals(local)) {
			return ATTR_NAME;
		}
		if ("substitutionGroup".equals(local)) {
			return ATTR_SUBSTITUTION_GROUP;
		}
		// The first contributor that returns a non-null kind decides: PATH becomes a single path,
		// and any other kind is parsed as schemaLocation-style pairs.
		if (!contributors.isEmpty()) {
			for (IGrammarReferenceContributor c : contributors) {
				IGrammarReferenceContributor.ExtractionKind kind = c.classify(elementName, local, hasPrefix);
				if (kind != null) {
					return kind == IGrammarReferenceContributor.ExtractionKind.PATH
							? ATTR_CONTRIBUTOR_PATH
							: ATTR_CONTRIBUTOR_PAIRS;
				}
			}
		}

		return ATTR_NONE;
	}

	private static boolean isXsdIncludeOrImport(String localName) {
		return "include".equals(localName) || "import".equals(localName);
	}

	// --- Attribute value processing ---

	private static void processAttributeValue(IndexScanner scanner, String rawValue, int attrKind,
			List<GrammarReference> refs, Set<String> names) {
		// Empty values add nothing, whatever their kind.
		if (rawValue.isEmpty()) {
			return;
		}
		String val;
		switch (attrKind) {
		case ATTR_SCHEMA_LOCATION_XSI:
		case ATTR_CONTRIBUTOR_PAIRS:
			processSchemaLocationPairs(rawValue, scanner.getOffset(), scanner.getLine(), scanner.getStartChar(),
					refs, names);
			break;
		case ATTR_NO_NS_SCHEMA_LOCATION:
			val = decode(rawValue);
			addFilePath(names, val);
			refs.add(new GrammarReference(scanner.getOffset(), scanner.getLine(), scanner.getStartChar(),
					scanner.getEndChar(), val, GrammarReference.Kind.NO_NS_SCHEMA_LOCATION));
			break;
		case ATTR_SCHEMA_LOCATION_PLAIN:
			val = decode(rawValue);
			addFilePath(names, val);
			refs.add(new GrammarReference(scanner.getOffset(), scanner.getLine(), scanner.getStartChar(),
					scanner.getEndChar(), val, GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION));
			break;
		case ATTR_HREF:
		case ATTR_CONTRIBUTOR_PATH:
			val = decode(rawValue);
			addFilePath(names, val);
			refs.add(new GrammarReference(scanner.getOffset(), scanner.getLine(), scanner.getStartChar(),
					scanner.getEndChar(), val, GrammarReference.Kind.HREF));
			break;
		case ATTR_TYPE:
		case ATTR_REF:
		case ATTR_BASE:
		case ATTR_NAME:
		case ATTR_SUBSTITUTION_GROUP:
			addSymbolName(names, decode(rawValue));
			break;
		case ATTR_XMLNS:
			val = decode(rawValue);
			if (!val.isEmpty()) {
				names.add(val);
				refs.add(new GrammarReference(scanner.getOffset(), scanner.getLine(), scanner.getStartChar(),
						scanner.getEndChar(), val, GrammarReference.Kind.NAMESPACE_DECL));
			}
			break;
		}
	}

	/**
	 * Tokens are split on whitespace. Even-numbered tokens are namespaces and odd-numbered ones
	 * are locations. For `urn:a a.xsd`, `urn:a` spans 0..5 as NAMESPACE_DECL and `a.xsd` spans
	 * 6..11 as SCHEMA_LOCATION. Columns are the raw-value indexes added to the base, and every
	 * token gets `baseLine`.
	 */
	private static void processSchemaLocationPairs(String rawValue, int baseOffset, int baseLine, int baseStartChar,
			List<GrammarReference> refs, Set<String> names) {
		int pairIndex = 0;
		int tokenStart = -1;
		// The loop runs one past the end, where the position counts as whitespace, so the last
		// token is still closed and recorded.
		for (int i = 0; i <= rawValue.length(); i++) {
			boolean isWs = i == rawValue.length() || Character.isWhitespace(rawValue.charAt(i));
			if (!isWs && tokenStart < 0) {
				tokenStart = i;
			} else if (isWs && tokenStart >= 0) {
				String tok = decode(rawValue.substring(tokenStart, i));
				GrammarReference.Kind kind = (pairIndex % 2 == 1)
						? GrammarReference.Kind.SCHEMA_LOCATION : GrammarReference.Kind.NAMESPACE_DECL;
				refs.add(new GrammarReference(baseOffset + tokenStart, baseLine, baseStartChar + tokenStart,
						baseStartChar + i, tok, kind));
				if (pairIndex % 2 == 1) {
					addFilePath(names, tok);
				} else {
					names.add(tok);
				}
				pairIndex++;
				tokenStart = -1;
			}
		}
	}

	/**
	 * Searches from the first occurrence of the text `href` in the content. It requires `=` and
	 * then a single or double quote, with optional whitespace around the `=`. For `href="s.rng"`,
	 * `=` is at 4, the quote at 5, `valStart` is 6 and `valEnd` is 11. Positions are offsets from
	 * the instruction's start.
	 */
	private static void extractXmlModelHref(IndexScanner scanner, String content, List<GrammarReference> refs,
			Set<String> names) {
		int piOffset = scanner.getOffset();
		int piLine = scanner.getLine();
		int piStartChar = scanner.getStartChar();
		int idx = content.indexOf("href");
		if (idx < 0) {
			return;
		}
		int pos = idx + 4;
		while (pos < content.length() && Character.isWhitespace(content.charAt(pos))) {
			pos++;
		}
		if (pos >= content.length() || content.charAt(pos) != '=') {
			return;
		}
		pos++;
		while (pos < content.length() && Character.isWhitespace(content.charAt(pos))) {
			pos++;
		}
		if (pos >= content.length()) {
			return;
		}
		char q = content.charAt(pos);
		if (q != '"' && q != '\'') {
			return;
		}
		int valStart = pos + 1;
		int valEnd = content.indexOf(q, valStart);
		if (valEnd < 0) {
			return;
		}
		String val = decode(content.substring(valStart, valEnd));
		addFilePath(names, val);
		refs.add(new GrammarReference(piOffset + valStart, piLine, piStartChar + valStart, piStartChar + valEnd, val,
				GrammarReference.Kind.XML_MODEL_HREF));
	}

	// --- Helpers ---

	private static void addFilePath(Set<String> names, String path) {
		// Adds the path as written and also its last segment. For `../x/a.xsd` that is the full
		// path plus `a.xsd`. A trailing slash adds only the full path.
		if (path == null || path.isEmpty()) {
			return;
		}
		names.add(path);
		int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (lastSlash >= 0 && lastSlash < path.length() - 1) {
			names.add(path.substring(lastSlash + 1));
		}
	}

	/**
	 * Adds the whole qualified name, plus the part after the first colon when something follows
	 * it. For `xs:string` that is both `xs:string` and `string`.
	 */
	private static void addSymbolName(Set<String> names, String val) {
		if (val.isEmpty()) {
			return;
		}
		int colon = val.indexOf(':');
		if (colon >= 0 && colon < val.length() - 1) {
			names.add(val.substring(colon + 1));
		}
		names.add(val);
	}

	/**
	 * Decode XML entities.
	 */
	private static String decode(String raw) {
		// Entity references are decoded over the whole raw string.
		return XMLReferenceCollector.decodeXmlEntities(raw, 0, raw.length());
	}
}
