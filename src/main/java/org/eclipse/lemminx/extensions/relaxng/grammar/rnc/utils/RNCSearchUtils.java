package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Range;

/**
 * Utilities for searching references in an RNC document using the scanner.
 */
public class RNCSearchUtils {

	private RNCSearchUtils() {
	}

	/**
	 * Find all usages (references) of an RNC definition in the source text
	 * using the RNCScanner.
	 *
	 * @param textDocument the text document
	 * @param define the definition to find references for
	 * @param includeDeclaration whether to include the definition itself
	 * @return list of locations where the definition is referenced
	 */
	public static List<Location> findReferences(TextDocument textDocument, RNCDefine define, boolean includeDeclaration) {
		List<Location> locations = new ArrayList<>();
		String defineName = define.getName();
		// start is a keyword, not a name that other patterns reference, so it gets no results.
		if (defineName == null || defineName.equals(RNCKeywords.START)) {
			return locations;
		}

		String uri = textDocument.getUri();

		// Include definition name if requested
		if (includeDeclaration) {
			Range defRange = RNCPositionUtils.createRange(textDocument, define.getNameStart(), define.getNameEnd());
			if (defRange != null) {
				locations.add(new Location(uri, defRange));
			}
		}

		CharSequence text = textDocument.getTextSequence();
		RNCScanner scanner = RNCScanner.createScanner(text);

		// Collect all tokens first
		List<RNCTokenType> types = new ArrayList<>();
		// Parallel to types; only Identifier entries hold an offset and length.
		List<int[]> positions = new ArrayList<>(); // [offset, length]
		RNCTokenType token = scanner.scan();
		while (token != RNCTokenType.EOS) {
			if (token != RNCTokenType.Whitespace && token != RNCTokenType.Comment
					&& token != RNCTokenType.DocumentationComment) {
				types.add(token);
				if (token == RNCTokenType.Identifier) {
					positions.add(new int[]{ scanner.getTokenOffset(), scanner.getTokenLength() });
				} else {
					positions.add(null);
				}
			}
			token = scanner.scan();
		}

		for (int i = 0; i < types.size(); i++) {
			if (types.get(i) != RNCTokenType.Identifier || positions.get(i) == null) {
				continue;
			}
			int tokOffset = positions.get(i)[0];
			int tokLen = positions.get(i)[1];
			// Cheap length check before the exact, case-sensitive character comparison.
			if (tokLen != defineName.length()) {
				continue;
			}
			// Check text matches
			boolean match = true;
			for (int j = 0; j < tokLen; j++) {
				if (text.charAt(tokOffset + j) != defineName.charAt(j)) {
					match = false;
					break;
				}
			}
			if (!match) {
				continue;
			}
			// Skip the definition name itself
			if (tokOffset == define.getNameStart()) {
				continue;
			}
			// Check context: not preceded by 'element'/'attribute'
			RNCTokenType prev = i > 0 ? types.get(i - 1) : null;
			// A name after element or attribute names a node and does not reference the
			// definition.
			if (prev == RNCTokenType.KeywordElement || prev == RNCTokenType.KeywordAttribute) {
				continue;
			}
			// Check context: not followed by assignment operator
			RNCTokenType next = i + 1 < types.size() ? types.get(i + 1) : null;
			// A name followed by an assignment token is a definition, so combining definitions
			// with the same name are left out too.
			if (next == RNCTokenType.Assign || next == RNCTokenType.AssignChoice || next == RNCTokenType.AssignInterleave) {
				continue;
			}
			Range refRange = RNCPositionUtils.createRange(textDocument, tokOffset, tokOffset + tokLen);
			if (refRange != null) {
				locations.add(new Location(uri, refRange));
			}
		}
		return locations;
	}
}
