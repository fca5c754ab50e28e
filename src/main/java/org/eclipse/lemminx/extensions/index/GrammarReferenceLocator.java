package org.eclipse.lemminx.extensions.index;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.parser.Scanner;
import org.eclipse.lemminx.dom.parser.TokenType;
import org.eclipse.lemminx.dom.parser.XMLScanner;
import org.eclipse.lemminx.services.extensions.IGrammarReferenceContributor;
import org.eclipse.lsp4j.Position;

/**
 * Scans XML text with the XML scanner to locate grammar references inside
 * specific attribute values, processing instructions and DOCTYPE
 * declarations, and returns them as {@link GrammarReference} instances.
 *
 * <h3>Detected reference types</h3>
 * <ul>
 * <li>{@code <?xml-model href="..."?>}</li>
 * <li>{@code xsi:noNamespaceSchemaLocation="..."}</li>
 * <li>{@code xsi:schemaLocation="ns1 loc1 ns2 loc2 ..."}</li>
 * <li>DOCTYPE system/public identifiers</li>
 * <li>{@code schemaLocation="..."} on {@code include} / {@code import}
 * elements</li>
 * <li>{@code href="..."} attributes and {@code location="..."} on
 * {@code import} elements</li>
 * <li>{@code xmlns} / {@code xmlns:prefix} namespace declarations</li>
 * <li>Custom {@link IGrammarReferenceContributor} extraction</li>
 * </ul>
 */
public class GrammarReferenceLocator {

	// Attribute value kind tracking (mutable state during scanner loop)
	private static final int ATTR_NONE = 0;
	/**
	 * A code is set at an AttributeName, used at the following AttributeValue and reset after each
	 * value.
	 */
	private static final int ATTR_SCHEMA_LOCATION_XSI = 1;
	private static final int ATTR_NO_NS_SCHEMA_LOCATION = 2;
	private static final int ATTR_SCHEMA_LOCATION_PLAIN = 3; // plain schemaLocation (e.g., xs:include)
	private static final int ATTR_HREF = 4;
	/**
	 * Contributor kinds are set only when no core kind matched, so built-in attributes always win
	 * over contributors.
	 */
	private static final int ATTR_CONTRIBUTOR_PATH = 5;
	private static final int ATTR_CONTRIBUTOR_PAIRS = 6;
	private static final int ATTR_XMLNS = 7;

	/**
	 * Locates all grammar references in the given document.
	 *
	 * @param doc the document to scan
	 * @return list of grammar references found (may be empty, never null)
	 */
	public static List<GrammarReference> locate(TextDocument doc) {
		return locate(doc, Collections.emptyList());
	}

	/**
	 * Locates all grammar references in the given document,
	 * including contributor-extracted references.
	 *
	 * @param doc          the document to scan
	 * @param contributors grammar reference contributors for custom attributes
	 * @return list of grammar references found (may be empty, never null)
	 */
	public static List<GrammarReference> locate(TextDocument doc,
			List<IGrammarReferenceContributor> contributors) {
		CharSequence text = doc.getTextSequence();
		List<GrammarReference> refs = new ArrayList<>();
		// Single pass from offset 0. Offsets in all refs are indices into this same text.
		Scanner scanner = XMLScanner.createScanner(text, 0);

		int currentAttrKind = ATTR_NONE;
		IGrammarReferenceContributor currentContributor = null;

		// Track xml-model processing instruction state
		boolean inXmlModelPI = false;
		// Local name of the last start tag. It is not cleared at end tags, which works because
		// attributes only follow a StartTag.
		String currentElement = null;

		TokenType token = scanner.scan();
		while (token != TokenType.EOS) {
			switch (token) {
				case PIName:
					// Exact, case-sensitive name match. Any other PI name clears the flag.
					inXmlModelPI = regionEquals(text, scanner.getTokenOffset(),
							scanner.getTokenEnd(), "xml-model");
					break;

				case PIContent:
					if (inXmlModelPI) {
						locateHrefInPI(refs, doc, text,
								scanner.getTokenOffset(), scanner.getTokenEnd());
						// Only the first content token after the name is inspected.
						inXmlModelPI = false;
					}
					break;

				case StartTag:
					// StartTag token: extract element local name (strip prefix)
					currentElement = extractLocalName(text,
							scanner.getTokenOffset(), scanner.getTokenEnd());
					break;

				case AttributeName: {
					// Reset contributor state at the start of each new attribute
					currentContributor = null;

					// Check if this is an attribute of interest
					int attrStart = scanner.getTokenOffset();
					int attrEnd = scanner.getTokenEnd();
					currentAttrKind = classifyAttribute(text, attrStart, attrEnd, currentElement);

					// If core attribute did not match, check contributors
					if (currentAttrKind == ATTR_NONE && !contributors.isEmpty()) {
						// Find prefix and local name
						int colonPos = -1;
						// The last colon wins, the same as in classifyAttribute.
						for (int i = attrStart; i < attrEnd; i++) {
							if (text.charAt(i) == ':') {
								colonPos = i;
							}
						}
						int localStart = colonPos >= 0 ? colonPos + 1 : attrStart;
						boolean isPrefixed = colonPos >= 0;
						String attrLocal = text.subSequence(localStart, attrEnd).toString();

						// The first contributor returning non-null wins, so list order matters.
						for (IGrammarReferenceContributor c : contributors) {
							IGrammarReferenceContributor.ExtractionKind ext =
									c.classify(currentElement, attrLocal, isPrefixed);
							if (ext != null) {
								currentContributor = c;
								currentAttrKind = ext == IGrammarReferenceContributor.ExtractionKind.PATH
										? ATTR_CONTRIBUTOR_PATH
										: ATTR_CONTRIBUTOR_PAIRS;
								break;
							}
						}
					}
					break;
				}

				case AttributeValue: {
					if (currentAttrKind != ATTR_NONE) {
						// Unquote attribute value
						int start = scanner.getTokenOffset();
						int end = scanner.getTokenEnd();
						// Example: "a.xsd" at offsets 10..17 becomes 11..16. The last char is
						// dropped on the assumption that it is the matching quote.
						if (end - start >= 2) {
							char first = text.charAt(start);
							if (first == '"' || first == '\'') {
								start++;
								end--;
							}
						}
						locateAttributeValue(refs, doc, text, start, end,
								currentAttrKind, currentContributor);
						// Reset so a later value is not attributed to this attribute.
						currentAttrKind = ATTR_NONE; // reset after processing
						currentContributor = null;
					}
					break;
				}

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
					// An empty identifier such as "" leaves start == end and is skipped.
					if (sysStart < sysEnd) {
						GrammarReference sysRef = makeRef(doc, text, sysStart, sysEnd,
								GrammarReference.Kind.DOCTYPE_SYSTEM);
						if (sysRef != null) {
							refs.add(sysRef);
						}
					}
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
					if (pubStart < pubEnd) {
						GrammarReference pubRef = makeRef(doc, text, pubStart, pubEnd,
								GrammarReference.Kind.DOCTYPE_PUBLIC);
						if (pubRef != null) {
							refs.add(pubRef);
						}
					}
					break;
				}

				default:
					break;
			}
			token = scanner.scan();
		}

		return refs;
	}

	/**
	 * Locates all grammar references in the given CharSequence.
	 * Convenience overload that wraps the CharSequence in a
	 * {@link TextDocument}.
	 *
	 * @param text the XML text to scan
	 * @return list of grammar references found (may be empty, never null)
	 */
	public static List<GrammarReference> locate(CharSequence text) {
		return locate(text, Collections.emptyList());
	}

	/**
	 * Locates all grammar references in the given CharSequence,
	 * including contributor-extracted references.
	 *
	 * @param text         the XML text to scan
	 * @param contributors grammar reference contributors for custom attributes
	 * @return list of grammar references found (may be empty, never null)
	 */
	public static List<GrammarReference> locate(CharSequence text,
			List<IGrammarReferenceContributor> contributors) {
		TextDocument doc = new TextDocument(
				text instanceof String ? (String) text : text.toString(), "");
		return locate(doc, contributors);
	}

	// -- Query methods operating on pre-located references --------------

	/**
	 * Returns all grammar references whose value references the given file name.
	 * Matches exact equality, path-suffix match, and filename match.
	 *
	 * @param all  pre-located grammar references (from {@link #locate})
	 * @param fileName the file name to search for (e.g. "source.xmi")
	 * @return list of references pointing to the given file (never null)
	 */
	static List<GrammarReference> locateReferencesTo(
			List<GrammarReference> all, String fileName) {
		List<GrammarReference> matches = new ArrayList<>();
		for (GrammarReference ref : all) {
			// Case-sensitive comparison of the value, less any fragment, against the name.
			if (matchesFileName(ref.value(), fileName)) {
				matches.add(ref);
			}
		}
		return matches;
	}

	/**
	 * Returns only grammar references that confirmed-resolve to the given
	 * target path. For each match, strips any fragment ({@code #...}),
	 * then resolves the reference value relative to the referencing file's
	 * parent directory and compares with the target.
	 *
	 * @param all            pre-located grammar references (from {@link #locate})
	 * @param targetPath     absolute path of the file being renamed
	 * @param referencingFile absolute path of the file containing the references
	 * @return list of references that resolve to the target (never null)
	 */
	static List<GrammarReference> locateReferencesTo(
			List<GrammarReference> all, Path targetPath, Path referencingFile) {
		String fileName = targetPath.getFileName().toString();
		List<GrammarReference> candidates = locateReferencesTo(all, fileName);
		if (candidates.isEmpty()) {
			return candidates;
		}
		// Without a parent directory nothing can be resolved, so name matches are returned
		// unverified.
		Path dir = referencingFile != null ? referencingFile.getParent() : null;
		if (dir == null) {
			return candidates;
		}
		// Normalizing both sides makes "./a.xsd" or "sub/../a.xsd" equal to the target.
		// Path.equals does not follow symlinks.
		Path normalizedTarget = targetPath.normalize();
		List<GrammarReference> resolved = new ArrayList<>();
		for (GrammarReference ref : candidates) {
			String value = withoutFragment(ref.value());
			if (value.isEmpty()) {
				continue;
			}
			try {
				// An absolute value replaces dir entirely instead of being joined to it.
				Path resolvedTarget = dir.resolve(value).normalize();
				if (resolvedTarget.equals(normalizedTarget)) {
					resolved.add(ref);
				}
			} catch (Exception e) {
				// Invalid path — include as candidate (conservative)
				resolved.add(ref);
			}
		}
		return resolved;
	}

	/**
	 * Scans the given XML text for grammar references and returns
	 * all candidates that match the given path. Convenience overload
	 * that wraps the CharSequence in a {@link TextDocument} and
	 * locates references first, then filters by path.
	 *
	 * @param text        the XML text to scan
	 * @param targetPath  absolute path of the file being renamed
	 * @param referencingFile absolute path of the file containing the references
	 * @return list of references that confirm-resolve to the target (never null)
	 */
	public static List<GrammarReference> locateReferencesTo(
			CharSequence text, Path targetPath, Path referencingFile) {
		return locateReferencesTo(text, targetPath, referencingFile, Collections.emptyList());
	}

	/**
	 * Scans the given XML text for grammar references and returns
	 * all candidates that match the given path, including contributor-extracted
	 * references. Wraps the CharSequence in a {@link TextDocument} and
	 * locates references first, then filters by path.
	 *
	 * @param text         the XML text to scan
	 * @param targetPath   absolute path of the file being renamed
	 * @param referencingFile absolute path of the file containing the references
	 * @param contributors grammar reference contributors for custom attributes
	 * @return list of references that confirm-resolve to the target (never null)
	 */
	public static List<GrammarReference> locateReferencesTo(
			CharSequence text, Path targetPath, Path referencingFile,
			List<IGrammarReferenceContributor> contributors) {
		return locateReferencesTo(locate(text, contributors), targetPath, referencingFile);
	}

	/**
	 * Scans the given document for grammar references and returns
	 * all candidates that match the given path, including contributor-extracted
	 * references. Scans the document and locates references first, then filters by path.
	 *
	 * @param doc           the XML document to scan
	 * @param targetPath    absolute path of the file being renamed
	 * @param referencingFile absolute path of the file containing the references
	 * @param contributors  grammar reference contributors for custom attributes
	 * @return list of references that confirm-resolve to the target (never null)
	 */
	public static List<GrammarReference> locateReferencesTo(
			TextDocument doc, Path targetPath, Path referencingFile,
			List<IGrammarReferenceContributor> contributors) {
		return locateReferencesTo(locate(doc, contributors), targetPath, referencingFile);
	}

	/**
	 * Returns all grammar references whose value exactly matches the given
	 * identifier string. Used for matching DOCTYPE system/public identifiers.
	 *
	 * @param all      pre-located grammar references (from {@link #locate})
	 * @param identifier the identifier to match (exact string comparison)
	 * @return list of references with the given value (never null)
	 */
	public static List<GrammarReference> locateReferencesWithValue(
			List<GrammarReference> all, String identifier) {
		List<GrammarReference> matches = new ArrayList<>();
		for (GrammarReference ref : all) {
			// Compares against the entity-decoded value, not the raw text.
			if (identifier.equals(ref.value())) {
				matches.add(ref);
			}
		}
		return matches;
	}

	/**
	 * Scans the given XML text for grammar references and returns
	 * all candidates that match the given file name.
	 *
	 * @param text     the XML text to scan
	 * @param fileName the file name to search for (e.g. "source.xmi")
	 * @return list of references pointing to the given file (never null)
	 */
	public static List<GrammarReference> locateReferencesTo(
			CharSequence text, String fileName) {
		return locateReferencesTo(text, fileName, Collections.emptyList());
	}

	/**
	 * Scans the given XML text for grammar references and returns
	 * all candidates that match the given file name, including contributor-extracted
	 * references.
	 *
	 * @param text         the XML text to scan
	 * @param fileName     the file name to search for (e.g. "source.xmi")
	 * @param contributors grammar reference contributors for custom attributes
	 * @return list of references pointing to the given file (never null)
	 */
	public static List<GrammarReference> locateReferencesTo(
			CharSequence text, String fileName,
			List<IGrammarReferenceContributor> contributors) {
		return locateReferencesTo(locate(text, contributors), fileName);
	}

	/**
	 * Scans the given XML text and returns all grammar references
	 * whose value exactly matches the identifier string.
	 *
	 * @param text       the XML text to scan
	 * @param identifier the identifier to match
	 * @return list of references with the given value (never null)
	 */
	public static List<GrammarReference> locateReferencesWithValue(
			CharSequence text, String identifier) {
		return locateReferencesWithValue(text, identifier, Collections.emptyList());
	}

	/**
	 * Scans the given XML text and returns all grammar references
	 * whose value exactly matches the identifier string, including
	 * contributor-extracted references.
	 *
	 * @param text         the XML text to scan
	 * @param identifier   the identifier to match
	 * @param contributors grammar reference contributors for custom attributes
	 * @return list of references with the given value (never null)
	 */
	public static List<GrammarReference> locateReferencesWithValue(
			CharSequence text, String identifier,
			List<IGrammarReferenceContributor> contributors) {
		return locateReferencesWithValue(locate(text, contributors), identifier);
	}

	/**
	 * Strips the fragment: everything after the last '#' is a fragment identifier, not part of the
	 * file path. Without a '#', the full value.
	 */
	static String withoutFragment(String value) {
		int hash = value.lastIndexOf('#');
		return hash >= 0 ? value.substring(0, hash) : value;
	}

	private static boolean matchesFileName(String refValue, String fileName) {
		// A fragment is not part of the file name, the same as in the path check.
		refValue = withoutFragment(refValue);
		if (refValue.equals(fileName)) {
			return true;
		}
		// Example: "schemas/a.xsd", "C:\s\a.xsd" and "a.xsd#t" match "a.xsd", but "xa.xsd" does
		// not.
		if (refValue.endsWith("/" + fileName) || refValue.endsWith("\\" + fileName)) {
			return true;
		}
		int lastSlash = Math.max(refValue.lastIndexOf('/'), refValue.lastIndexOf('\\'));
		if (lastSlash >= 0) {
			String refFileName = refValue.substring(lastSlash + 1);
			return refFileName.equals(fileName);
		}
		return false;
	}

	/**
	 * Creates a {@link GrammarReference} for the given text range.
	 * Line and character are computed from the document using the start offset.
	 */
	private static GrammarReference makeRef(TextDocument doc, CharSequence text,
			int start, int end, GrammarReference.Kind kind) {
		// An empty range yields null, and every caller drops null.
		if (start >= end) {
			return null;
		}
		try {
			Position pos = doc.positionAt(start);
			// Decode XML entities in the value (e.g. &amp; -> &)
			String value = XMLReferenceCollector.decodeXmlEntities(text, start, end);
			// Compute endChar from startChar + raw length (not from decoded value length)
			int col = pos.getCharacter();
			// Columns come from the raw text. A value containing a newline gets an endChar past
			// the end of its start line.
			return new GrammarReference(start, pos.getLine(), col,
					col + (end - start), value, kind);
		} catch (BadLocationException e) {
			// An offset outside the document drops the reference.
			return null;
		}
	}

	// -- Internal attribute classification ------------------------------

	/**
	 * Classifies an attribute by local name and prefix, determining whether
	 * it contains grammar/file references. Namespace declarations are checked
	 * first, then schemaLocation-style attributes, then href/location.
	 */
	private static int classifyAttribute(CharSequence text, int start, int end,
			String elementName) {
		// The last colon is the prefix separator, so "a:b:c" has prefix "a:b".
		int colonPos = -1;
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == ':') {
				colonPos = i;
			}
		}

		int localStart = colonPos >= 0 ? colonPos + 1 : start;
		boolean isPrefixed = colonPos >= 0;

		// Priority 1: Explicit namespace declarations (xmlns, xmlns:*)
		if (!isPrefixed && regionEquals(text, start, end, "xmlns")) {
			return ATTR_XMLNS;
		}
		if (isPrefixed && regionEquals(text, start, colonPos, "xmlns")) {
			return ATTR_XMLNS;
		}

		// Priority 2: schemaLocation / noNamespaceSchemaLocation attributes
		if (regionEquals(text, localStart, end, "schemaLocation")) {
			// Any prefix counts. It is not checked against the XML Schema instance namespace.
			if (isPrefixed) {
				return ATTR_SCHEMA_LOCATION_XSI;
			}
			// Plain schemaLocation: only valid on xs:include/xs:import in XSD
			return isXsdIncludeOrImport(elementName) ? ATTR_SCHEMA_LOCATION_PLAIN : ATTR_NONE;
		}
		// Accepted with or without a prefix and on any element.
		if (regionEquals(text, localStart, end, "noNamespaceSchemaLocation")) {
			return ATTR_NO_NS_SCHEMA_LOCATION;
		}

		// Priority 3: Plain-name attributes
		if (regionEquals(text, localStart, end, "href")) {
			return ATTR_HREF;
		}
		// location: only on import elements
		if (regionEquals(text, localStart, end, "location")) {
			// Compares the local name, so a prefixed import element also qualifies.
			return "import".equals(elementName) ? ATTR_HREF : ATTR_NONE;
		}

		return ATTR_NONE;
	}

	/**
	 * Checks whether the given element local name is xs:include or xs:import.
	 */
	private static boolean isXsdIncludeOrImport(String localName) {
		return "include".equals(localName) || "import".equals(localName);
	}

	/**
	 * Extracts the local name from a possibly-prefixed name (e.g. "xs:include" → "include").
	 */
	private static String extractLocalName(CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == ':') {
				return text.subSequence(i + 1, end).toString();
			}
		}
		return text.subSequence(start, end).toString();
	}

	/**
	 * Locates references inside an attribute value based on the
	 * {@code attrKind} that was set when the enclosing AttributeName
	 * was encountered.
	 */
	private static void locateAttributeValue(List<GrammarReference> refs,
			TextDocument doc, CharSequence text, int start, int end,
			int attrKind, IGrammarReferenceContributor contributor) {
		// Empty values, e.g. href="", produce no reference.
		if (start >= end) {
			return;
		}
		switch (attrKind) {
			case ATTR_SCHEMA_LOCATION_XSI:
				// Pair-based: namespace1 location1 namespace2 location2 ...
				// Odd-positional tokens (1,3,...) are locations; even (0,2,...) are namespaces
				locateSchemaLocationPaths(refs, doc, text, start, end);
				break;
			case ATTR_SCHEMA_LOCATION_PLAIN:
				// Plain schemaLocation in xs:include/xs:import — single path
				GrammarReference plainSlRef = makeRef(doc, text, start, end,
						GrammarReference.Kind.INCLUDE_SCHEMA_LOCATION);
				if (plainSlRef != null) {
					refs.add(plainSlRef);
				}
				break;
			case ATTR_NO_NS_SCHEMA_LOCATION:
				// Single path value
				GrammarReference nsRef = makeRef(doc, text, start, end,
						GrammarReference.Kind.NO_NS_SCHEMA_LOCATION);
				if (nsRef != null) {
					refs.add(nsRef);
				}
				break;
			case ATTR_HREF:
				// Single (possibly relative) URI
				GrammarReference hrefRef = makeRef(doc, text, start, end,
						GrammarReference.Kind.HREF);
				if (hrefRef != null) {
					refs.add(hrefRef);
				}
				break;
			case ATTR_CONTRIBUTOR_PATH:
				// Single path from a contributor-classified attribute
				GrammarReference cpRef = makeRef(doc, text, start, end,
						GrammarReference.Kind.HREF);
				if (cpRef != null) {
					refs.add(cpRef);
				}
				break;
			case ATTR_CONTRIBUTOR_PAIRS:
				// Contributor-specific namespace/location pairs
				locateSchemaLocationPaths(refs, doc, text, start, end);
				break;
			case ATTR_XMLNS:
				// Namespace URI in xmlns or xmlns:prefix
				if (start < end) {
					GrammarReference nsUriRef = makeRef(doc, text, start, end,
							GrammarReference.Kind.NAMESPACE_DECL);
					if (nsUriRef != null) {
						refs.add(nsUriRef);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Locates paths inside a schemaLocation-style attribute value.
	 * The format is pairs: namespace1 location1 namespace2 location2 ...
	 * Location (odd-positional) entries are returned as
	 * {@link GrammarReference.Kind#SCHEMA_LOCATION}; namespace
	 * (even-positional) entries as {@link GrammarReference.Kind#NAMESPACE_DECL}.
	 */
	private static void locateSchemaLocationPaths(List<GrammarReference> refs,
			TextDocument doc, CharSequence text, int start, int end) {
		// Example: "ns1  a.xsd ns2 b.xsd" yields NAMESPACE_DECL, SCHEMA_LOCATION, NAMESPACE_DECL,
		// SCHEMA_LOCATION. A run of whitespace counts as one separator, and an odd trailing token
		// is a namespace.
		int pairIndex = 0; // 0 = namespace, 1 = location, 2 = namespace, 3 = location, ...
		int tokenStart = -1;
		for (int i = start; i <= end; i++) {
			// i == end acts as whitespace, which flushes the last token without reading
			// text.charAt(end).
			boolean isWs = i == end || Character.isWhitespace(text.charAt(i));
			if (!isWs && tokenStart < 0) {
				tokenStart = i;
			} else if (isWs && tokenStart >= 0) {
				// Even-positional = namespace URI, odd = location path.
				GrammarReference.Kind kind = (pairIndex % 2 == 1)
						? GrammarReference.Kind.SCHEMA_LOCATION
						: GrammarReference.Kind.NAMESPACE_DECL;
				GrammarReference ref = makeRef(doc, text, tokenStart, i, kind);
				if (ref != null) {
					refs.add(ref);
				}
				tokenStart = -1;
				// Advances even when makeRef returned null, so namespace/location parity is kept.
				pairIndex++;
			}
		}
	}

	/**
	 * Locates href value inside a PI content region.
	 */
	private static void locateHrefInPI(List<GrammarReference> refs,
			TextDocument doc, CharSequence text, int start, int end) {
		// Finds the first occurrence of the text "href" without checking the preceding character.
		// If it is not followed by '=', no later occurrence is tried.
		int idx = indexOf(text, start, end, "href");
		if (idx < 0) {
			return;
		}
		// 4 is the length of "href".
		int pos = idx + 4;
		while (pos < end && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		if (pos >= end || text.charAt(pos) != '=') {
			return;
		}
		pos++;
		while (pos < end && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		if (pos >= end) {
			return;
		}
		char quote = text.charAt(pos);
		if (quote != '"' && quote != '\'') {
			return;
		}
		int valStart = pos + 1;
		// Without a closing quote in the content, no reference is made. The value runs to the
		// first matching quote, so it cannot contain that quote.
		int valEnd = indexOf(text, valStart, end, quote);
		if (valEnd < 0) {
			return;
		}
		GrammarReference ref = makeRef(doc, text, valStart, valEnd,
				GrammarReference.Kind.XML_MODEL_HREF);
		if (ref != null) {
			refs.add(ref);
		}
	}

	// -- CharSequence helpers -------------------------------------------

	private static boolean regionEquals(CharSequence text, int start, int end, String target) {
		// Checks length first. The comparison is exact and case-sensitive.
		int len = end - start;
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
		// Last start where the target still fits. A range shorter than the target gives a negative
		// limit and returns -1.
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
