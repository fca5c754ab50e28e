package org.eclipse.lemminx.extensions.index;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.dom.parser.Scanner;
import org.eclipse.lemminx.dom.parser.TokenType;
import org.eclipse.lemminx.dom.parser.XMLScanner;
import org.eclipse.lemminx.services.extensions.IGrammarReferenceContributor;

/**
 * Lightweight reference collector for workspace indexing.
 * Uses XMLScanner (lexical-only, no DOM) to extract referenced file paths,
 * grammar names, symbol names and schema references from XML content.
 *
 * Extensible via {@link IGrammarReferenceContributor}: contributors classify
 * additional attributes that the collector then picks up.
 *
 * Collects: element names, xml-model href, xsi:schemaLocation (namespaces and paths),
 * xsi:noNamespaceSchemaLocation, include/import @schemaLocation, @href,
 * import/@location, @type/@ref/@base/@name/@substitutionGroup, xmlns and xmlns:*
 * namespace URIs, DOCTYPE public and system IDs, contributed grammar attributes.
 */
public class XMLReferenceCollector {

	/*
	 * Attribute classification constants.
	 */
	private static final int ATTR_NONE              = 0;   // no attribute of interest
	private static final int ATTR_SCHEMA_LOCATION_XSI = 1; // xsi:schemaLocation
	private static final int ATTR_NO_NS_SCHEMA_LOCATION = 2; // xsi:noNamespaceSchemaLocation
	private static final int ATTR_SCHEMA_LOCATION_PLAIN = 3; // schemaLocation (no prefix, include/import)
	private static final int ATTR_HREF              = 4;   // href
	private static final int ATTR_TYPE              = 5;   // type
	private static final int ATTR_REF               = 6;   // ref
	private static final int ATTR_BASE              = 7;   // base
	private static final int ATTR_NAME              = 8;   // name
	private static final int ATTR_SUBSTITUTION_GROUP = 9;  // substitutionGroup
	private static final int ATTR_CONTRIBUTOR_PATH  = 10;  // contributor: file path attribute
	private static final int ATTR_CONTRIBUTOR_PAIRS = 11;  // contributor: pairs attribute
	private static final int ATTR_XMLNS             = 12;  // xmlns or xmlns:*

	public static Set<String> collect(CharSequence text) {
		return collect(text, Collections.emptyList());
	}

	/**
	 * Returns every collected string once, in first-seen order, since the LinkedHashSet drops
	 * repeats. Empty text yields an empty set. Contributors are asked in list order and the first
	 * non-null answer wins.
	 */
	public static Set<String> collect(CharSequence text, List<IGrammarReferenceContributor> contributors) {
		Set<String> names = new LinkedHashSet<>();

		Scanner scanner = XMLScanner.createScanner(text, 0);
		int currentAttrKind = ATTR_NONE;
		boolean inXmlModelPI = false;
		String currentElement = null;

		for (TokenType token = scanner.scan(); token != TokenType.EOS; token = scanner.scan()) {
			switch (token) {
				case StartTag:
					// Only the local part after the first colon is kept (e.g. "xs:import" gives
					// "import"). classifyAttribute uses it to decide whether @schemaLocation or
					// @location count as file paths.
					currentElement = extractLocalName(text, scanner.getTokenOffset(), scanner.getTokenEnd());
					addElementName(names, text, scanner.getTokenOffset(), scanner.getTokenEnd());
					break;

				case EndTag:
					addElementName(names, text, scanner.getTokenOffset(), scanner.getTokenEnd());
					break;

				case PIName:
					// Reset on every PI name, so only content that directly follows an xml-model
					// name is searched for href.
					inXmlModelPI = regionEquals(text, scanner.getTokenOffset(), scanner.getTokenEnd(), "xml-model");
					break;

				case PIContent:
					if (inXmlModelPI) {
						extractAndAddHref(names, text, scanner.getTokenOffset(), scanner.getTokenEnd());
						inXmlModelPI = false;
					}
					break;

				case AttributeName:
					currentAttrKind = classifyAttribute(text,
							scanner.getTokenOffset(), scanner.getTokenEnd(), currentElement, contributors);
					break;

				case AttributeValue:
					if (currentAttrKind != ATTR_NONE) {
						int start = scanner.getTokenOffset();
						int end = scanner.getTokenEnd();
						// A quoted token is assumed to end in the same quote, so one character is
						// dropped at each end. For example, "a.xsd" at offsets 0..7 becomes 1..6.
						if (end - start >= 2) {
							char first = text.charAt(start);
							if (first == '"' || first == '\'') {
								start++;
								end--;
							}
						}
						processAttributeValue(names, text, start, end, currentAttrKind);
						// Cleared so a later value token is never handled under the kind of an
						// earlier attribute name.
						currentAttrKind = ATTR_NONE;
					}
					break;

				case DTDDoctypeSystemId: {
					int sysStart = scanner.getTokenOffset();
					int sysEnd = scanner.getTokenEnd();
					if (sysEnd - sysStart >= 2) {
						char first = text.charAt(sysStart);
						if (first == '"' || first == '\'') {
							sysStart++;
							sysEnd--;
						}
					}
					addFilePath(names, text, sysStart, sysEnd);
					break;
				}

				case DTDDoctypePublicId: {
					int pubStart = scanner.getTokenOffset();
					int pubEnd = scanner.getTokenEnd();
					if (pubEnd - pubStart >= 2) {
						char first = text.charAt(pubStart);
						if (first == '"' || first == '\'') {
							pubStart++;
							pubEnd--;
						}
					}
					// A public ID is stored whole and never split into a base name, unlike the
					// system ID above.
					if (pubStart < pubEnd) {
						names.add(decodeXmlEntities(text, pubStart, pubEnd));
					}
					break;
				}

				default:
					break;
			}
		}

		return names;
	}

	// --- Attribute classification and value processing ---

	/**
	 * Classify an attribute by its local name and element context.
	 * Core attributes are checked first, then contributors from extensions
	 * are asked.
	 */
	private static int classifyAttribute(CharSequence text, int start, int end,
			String elementName,
			List<IGrammarReferenceContributor> contributors) {
		// Find local name by locating the last colon
		int colonPos = -1;
		// The last colon is used here, while extractLocalName uses the first one. So "a:b:c" gives
		// "c" here but "b:c" there.
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == ':') {
				colonPos = i;
			}
		}
		int localStart = colonPos >= 0 ? colonPos + 1 : start;
		boolean hasPrefix = colonPos >= 0;

		/*
		 * xmlns and xmlns:* namespace URIs are collected regardless of element context.
		 */
		if (!hasPrefix && regionEquals(text, start, end, "xmlns")) {
			// The xmlns checks run before the known-name checks, so "xmlns:name" is a namespace
			// declaration and not ATTR_NAME.
			return ATTR_XMLNS;
		}
		if (hasPrefix && regionEquals(text, start, colonPos, "xmlns")) {
			return ATTR_XMLNS;
		}

		/*
		 * Check against known attribute names using regionEquals (zero allocation).
		 */

		if (regionEquals(text, localStart, end, "schemaLocation")) {
			// Any prefix counts here, not only xsi.
			if (hasPrefix) {
				// prefixed schemaLocation, e.g. xsi:schemaLocation
				return ATTR_SCHEMA_LOCATION_XSI;
			}
			// No prefix — only relevant on include/import elements
			return isXsdIncludeOrImport(elementName) ? ATTR_SCHEMA_LOCATION_PLAIN : ATTR_NONE;
		}

		if (regionEquals(text, localStart, end, "noNamespaceSchemaLocation")) {
			return ATTR_NO_NS_SCHEMA_LOCATION;
		}

		if (regionEquals(text, localStart, end, "href")) {
			return ATTR_HREF;
		}

		// @location is only a file path when the current element's local name is import.
		if (regionEquals(text, localStart, end, "location")) {
			// @location is only treated as a file path on import elements
			return "import".equals(elementName) ? ATTR_HREF : ATTR_NONE;
		}

		/*
		 * Symbol/reference attributes — not file paths.
		 * Collected as symbol names (full value and local part).
		 */
		if (regionEquals(text, localStart, end, "type")) {
			return ATTR_TYPE;
		}
		if (regionEquals(text, localStart, end, "ref")) {
			return ATTR_REF;
		}
		if (regionEquals(text, localStart, end, "base")) {
			return ATTR_BASE;
		}
		if (regionEquals(text, localStart, end, "name")) {
			return ATTR_NAME;
		}
		if (regionEquals(text, localStart, end, "substitutionGroup")) {
			return ATTR_SUBSTITUTION_GROUP;
		}

		/*
		 * Fall through to contributors from extensions.
		 * These cover additional grammar-specific attributes.
		 */
		if (!contributors.isEmpty()) {
			// The string is only allocated when contributors exist, which keeps the core path
			// allocation-free.
			String attrLocal = text.subSequence(localStart, end).toString();
			for (IGrammarReferenceContributor c : contributors) {
				IGrammarReferenceContributor.ExtractionKind kind = c.classify(elementName, attrLocal, hasPrefix);
				if (kind != null) {
					// Any kind other than PATH is treated as a pair list.
					return kind == IGrammarReferenceContributor.ExtractionKind.PATH
							? ATTR_CONTRIBUTOR_PATH : ATTR_CONTRIBUTOR_PAIRS;
				}
			}
		}

		return ATTR_NONE;
	}

	/**
	 * Process an (already unquoted) attribute value based on its classification,
	 * extracting file paths, symbol names, namespaces and schema paths.
	 */
	private static void processAttributeValue(Set<String> names, CharSequence text,
			int start, int end, int attrKind) {
		if (start >= end) return;

		switch (attrKind) {
			case ATTR_SCHEMA_LOCATION_XSI:
			case ATTR_CONTRIBUTOR_PAIRS:
				// multi-value: pairs of (namespace, schemaPath)
				collectSchemaLocationPaths(names, text, start, end);
				break;
			case ATTR_NO_NS_SCHEMA_LOCATION:
			case ATTR_SCHEMA_LOCATION_PLAIN:
			case ATTR_HREF:
			case ATTR_CONTRIBUTOR_PATH:
				// Single file path
				addFilePath(names, text, start, end);
				break;
			case ATTR_TYPE:
			case ATTR_REF:
			case ATTR_BASE:
			case ATTR_NAME:
			case ATTR_SUBSTITUTION_GROUP:
				// Symbol name reference — store full value and local part
				addSymbolName(names, text, start, end);
				break;
			case ATTR_XMLNS:
				// collect namespace URI value (xmlns, xmlns:*)
				if (start < end) {
					names.add(text.subSequence(start, end).toString());
				}
				break;
			default:
				break;
		}
	}

	// --- Low-level parsing utilities (zero allocation where possible) ---

	/**
	 * Parse a whitespace-separated schemaLocation value of (namespace, path) pairs.
	 * Namespaces (even indices) are added as-is; schema paths (odd indices)
	 * are added as file paths.
	 */
	private static void collectSchemaLocationPaths(Set<String> names, CharSequence text,
			int start, int end) {
		int pairIndex = 0;
		int tokenStart = -1;
		// The bound runs to end inclusive, so the last token is flushed without trailing
		// whitespace. For example, "urn:a a.xsd" adds "urn:a" and then "a.xsd" as a path. With an
		// odd token count, the final token is stored as a namespace.
		for (int i = start; i <= end; i++) {
			boolean isWs = i == end || Character.isWhitespace(text.charAt(i));
			if (!isWs && tokenStart < 0) {
				tokenStart = i;
			} else if (isWs && tokenStart >= 0) {
				if (pairIndex % 2 == 1) {
					// schema path (odd index: 1, 3, 5...)
					addFilePath(names, text, tokenStart, i);
				} else {
					// namespace (even index)
					names.add(text.subSequence(tokenStart, i).toString());
				}
				pairIndex++;
				tokenStart = -1;
			}
		}
	}

	private static void addFilePath(Set<String> names, CharSequence text, int start, int end) {
		if (start >= end) {
			return;
		}
		String path = decodeXmlEntities(text, start, end);
		names.add(path);
		// Both '/' and '\\' count as separators. "dir/a.xsd" also stores "a.xsd". A trailing
		// separator, as in "dir/", adds no base name.
		int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (lastSlash >= 0 && lastSlash < path.length() - 1) {
			names.add(path.substring(lastSlash + 1));
		}
	}

	// --- XML Entity Decoding ---

	/**
	 * Decode XML character entity references (&amp;amp;, &amp;#65;, &amp;#x41;).
	 * Fast path: returns {@code text.subSequence(start, end).toString()} without
	 * allocating a StringBuilder when no {@code &} appears in the region.
	 */
	static String decodeXmlEntities(CharSequence text, int start, int end) {
		int ampPos = -1;
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == '&') { ampPos = i; break; }
		}
		// If there is no '&', the region is copied directly without a StringBuilder.
		if (ampPos < 0) {
			return text.subSequence(start, end).toString();
		}
		StringBuilder sb = new StringBuilder(end - start);
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '&') {
				int semi = -1;
				// The ';' is only looked for within 19 characters after '&'. Anything further away
				// is copied literally.
				for (int j = i + 1; j < end && j < i + 20; j++) {
					if (text.charAt(j) == ';') { semi = j; break; }
				}
				// At least one character must lie between '&' and ';'. An unknown or malformed
				// reference keeps its '&' as a literal character.
				if (semi > i + 1) {
					String decoded = decodeEntityRef(text, i + 1, semi);
					if (decoded != null) {
						sb.append(decoded);
						// Jumping to the ';' lets the loop increment step past the whole
						// reference.
						i = semi;
						continue;
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String decodeEntityRef(CharSequence text, int start, int end) {
		int len = end - start;
		if (len == 0) return null;
		if (text.charAt(start) == '#') {
			if (len == 1) return null;
			try {
				int codePoint;
				char second = text.charAt(start + 1);
				if (second == 'x' || second == 'X') {
					// A bare "#x" parses an empty string, which throws, so it yields null and the
					// text stays literal.
					codePoint = Integer.parseInt(text.subSequence(start + 2, end).toString(), 16);
				} else {
					codePoint = Integer.parseInt(text.subSequence(start + 1, end).toString(), 10);
				}
				return new String(Character.toChars(codePoint));
			} catch (IllegalArgumentException e) {
				// Also a number that is no code point, which toChars rejects.
				return null;
			}
		}
		// Only the five predefined XML entities are recognised. Any other name returns null.
		switch (text.subSequence(start, end).toString()) {
			case "amp": return "&";
			case "lt": return "<";
			case "gt": return ">";
			case "quot": return "\"";
			case "apos": return "'";
			default: return null;
		}
	}

	// --- Element names, symbol names, xml-model ---

	/**
	 * Store a symbol name in the index. Both the full value (for exact match)
	 * and the local part after the prefix (for lookup without knowing the
	 * prefix) are stored.
	 */
	private static void addSymbolName(Set<String> names, CharSequence text, int start, int end) {
		if (start >= end) {
			return;
		}
		String value = text.subSequence(start, end).toString();
		int colon = value.indexOf(':');
		// The local part is only stored when something follows the colon. "xs:string" adds
		// "string" and "xs:string". Values are stored without entity decoding.
		if (colon >= 0 && colon < value.length() - 1) {
			names.add(value.substring(colon + 1));
		}
		names.add(value);
	}

	/**
	 * Add an element name to the index. Both the full name (with prefix)
	 * and the base name (without prefix) are stored for flexible lookup.
	 */
	private static void addElementName(Set<String> names, CharSequence text, int start, int end) {
		if (start >= end) {
			return;
		}
		String name = text.subSequence(start, end).toString();
		int colon = name.indexOf(':');
		// Splits at the first colon. "ns:a:b" adds "a:b" and "ns:a:b".
		if (colon >= 0 && colon < name.length() - 1) {
			names.add(name.substring(colon + 1));
		}
		names.add(name);
	}

	/**
	 * Check if the element's local name is include or import, the elements
	 * whose unprefixed @schemaLocation is a single file path.
	 */
	private static boolean isXsdIncludeOrImport(String localName) {
		return "include".equals(localName) || "import".equals(localName);
	}

	/**
	 * Extract the local name from a qualified element name.
	 * @param text full input sequence
	 * @param start token start offset (inclusive)
	 * @param end token end offset (exclusive)
	 * @return local name as a String (e.g. "schema" from "xsd:schema")
	 */
	private static String extractLocalName(CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == ':') {
				return text.subSequence(i + 1, end).toString();
			}
		}
		return text.subSequence(start, end).toString();
	}

	private static void extractAndAddHref(Set<String> names, CharSequence text,
									  int start, int end) {
		// Takes the first occurrence of the character sequence "href" in the PI content. It must
		// be followed by optional whitespace, '=', optional whitespace and a quoted value,
		// otherwise nothing is added.
		int idx = indexOf(text, start, end, "href");
		if (idx < 0) {
			return;
		}
		idx += 4;
		while (idx < end && Character.isWhitespace(text.charAt(idx))) {
			idx++;
		}
		if (idx >= end || text.charAt(idx) != '=') {
			return;
		}
		idx++;
		while (idx < end && Character.isWhitespace(text.charAt(idx))) {
			idx++;
		}
		if (idx >= end) {
			return;
		}
		char quote = text.charAt(idx);
		if (quote != '"' && quote != '\'') {
			return;
		}
		int valStart = idx + 1;
		// The value ends at the next occurrence of the same quote character. An unclosed value
		// adds nothing.
		int valEnd = indexOf(text, valStart, end, quote);
		if (valEnd < 0) {
			return;
		}
		addFilePath(names, text, valStart, valEnd);
	}

	// --- Region utilities (zero allocation) ---

	private static boolean regionEquals(CharSequence text, int start, int end, String target) {
		int len = end - start;
		// The comparison is exact and case-sensitive. A length mismatch rejects the match before
		// any characters are read.
		if (len != target.length()) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (text.charAt(start + i) != target.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int indexOf(CharSequence text, int start, int end, String target) {
		int targetLen = target.length();
		// If the target is longer than the region, limit falls below start, the loop never runs,
		// and -1 is returned.
		int limit = end - targetLen;
		for (int i = start; i <= limit; i++) {
			boolean match = true;
			for (int j = 0; j < targetLen; j++) {
				if (text.charAt(i + j) != target.charAt(j)) {
					match = false;
					break;
				}
			}
			if (match) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOf(CharSequence text, int start, int end, char ch) {
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == ch) {
				return i;
			}
		}
		return -1;
	}
}
