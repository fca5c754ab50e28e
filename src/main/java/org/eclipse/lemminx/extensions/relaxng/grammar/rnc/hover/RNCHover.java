package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.hover;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypeLibrary;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Provides hover support for RNC documents including keyword documentation and include
 * resolution info.
 */
public class RNCHover {

	private static final Logger LOGGER = Logger.getLogger(RNCHover.class.getName());

	private static class KeywordDoc {
		final String markdown;
		final String plaintext;

		KeywordDoc(String markdown, String plaintext) {
			this.markdown = markdown;
			this.plaintext = plaintext;
		}

		/**
		 * Markdown is returned only if the client supports it; otherwise plaintext is preferred,
		 * then markdown as a last resort. Null is returned only when both are null, and
		 * loadKeywordDocs never stores such an entry.
		 */
		MarkupContent toMarkupContent(boolean supportsMarkdown) {
			if (supportsMarkdown && markdown != null) {
				return new MarkupContent(MarkupKind.MARKDOWN, markdown);
			}
			if (plaintext != null) {
				return new MarkupContent(MarkupKind.PLAINTEXT, plaintext);
			}
			if (markdown != null) {
				return new MarkupContent(MarkupKind.MARKDOWN, markdown);
			}
			return null;
		}
	}

	private final Map<String, KeywordDoc> keywordDocs;

	private final IRNCDocumentProvider documentProvider;

	public RNCHover(IRNCDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
		// Loaded once per instance. A missing or unreadable resource leaves the map empty, and
		// keyword hovers then return null.
		this.keywordDocs = loadKeywordDocs();
	}

	/**
	 * Compute hover information at the given position.
	 *
	 * @param rncDocument   the parsed RNC document
	 * @param position      the cursor position (0-based)
	 * @param sharedSettings provides client capabilities including preferred content format
	 * @param cancelChecker   for aborting the request
	 * @return hover for a define, datatype, include or keyword, or null if nothing found
	 */
	public Hover doHover(RNCDocument rncDocument, Position position,
			SharedSettings sharedSettings, CancelChecker cancelChecker) {
		try {
			RNCHoverRequest request = new RNCHoverRequest(rncDocument, position, sharedSettings);

			String word = request.getWord();
			if (word == null || word.isEmpty()) {
				return null;
			}

			int offset = request.getOffset();
			TextDocument textDocument = request.getTextDocument();
			boolean supportsMarkdown = request.canSupportMarkdown();

			// 1. Check if cursor is on a define name
			RNCDefine define = rncDocument.findDefine(word);
			if (define != null) {
				String defineText = define.getText();
				// A define without text falls through to the datatype and keyword checks.
				if (defineText != null) {
					String originalText = findOriginalDefineText(define, word, rncDocument);
					String markdown;
					if (originalText != null) {
						// Show override + original when the define overrides
						// an included define
						markdown = "**Override:**\n```rnc\n"
								+ defineText.trim()
								+ "\n```\n\n"
								+ "**Original:**\n```rnc\n"
								+ originalText.trim()
								+ "\n```";
					} else {
						markdown = "```rnc\n" + defineText.trim() + "\n```";
					}
					// Plaintext clients get only the trimmed define text, without the override and
					// original sections.
					MarkupContent content = new MarkupContent(
							supportsMarkdown ? MarkupKind.MARKDOWN : MarkupKind.PLAINTEXT,
							supportsMarkdown ? markdown : defineText.trim());
					Range wordRange = RNCPositionUtils.getWordRange(textDocument, offset, word);
					return new Hover(content, wordRange);
				}
			}

			// 2. Check if cursor is on a datatype reference (prefix:identifier)
			RNCDatatypeLibrary.Entry datatypeEntry = findDatatypeEntry(rncDocument, request.getText(), offset, word);
			if (datatypeEntry != null) {
				// An entry without documentation falls through to the include and keyword checks.
				MarkupContent content = datatypeEntry.getDocumentation(supportsMarkdown);
				if (content != null) {
					Range wordRange = RNCPositionUtils.getWordRange(textDocument, offset, word);
					return new Hover(content, wordRange);
				}
			}

			// 3. Check if cursor is on an include keyword — show included definitions
			if ("include".equals(word)) {
				// If no include covers the offset, or no generic doc exists, the code falls
				// through to the plain "include" keyword doc below.
				RNCInclude include = findIncludeAt(rncDocument, offset);
				if (include != null) {
					String includeHover = buildIncludeHover(include, rncDocument, supportsMarkdown);
					if (includeHover != null) {
						MarkupContent content = new MarkupContent(
								supportsMarkdown ? MarkupKind.MARKDOWN : MarkupKind.PLAINTEXT,
								includeHover);
						Range wordRange = RNCPositionUtils.getWordRange(textDocument, offset, word);
						return new Hover(content, wordRange);

					} else {
						// Fall back to generic include docs
						String keywordKey = include.hasBody() ? "include-override" : "include-reference";
						KeywordDoc contextDoc = keywordDocs.get(keywordKey);
						if (contextDoc != null) {
							MarkupContent content = contextDoc.toMarkupContent(supportsMarkdown);
							Range wordRange = RNCPositionUtils.getWordRange(textDocument, offset, word);
							return new Hover(content, wordRange);
						}
					}
				}
			}

			// 4. Check if cursor is on a keyword
			KeywordDoc doc = keywordDocs.get(word);
			if (doc == null) {
				return null;
			}

			MarkupContent content = doc.toMarkupContent(supportsMarkdown);
			Range wordRange = RNCPositionUtils.getWordRange(textDocument, offset, word);
			return new Hover(content, wordRange);

		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Error computing RNC hover", e);
			return null;
		}
	}

	/**
	 * Returns the documentation of the given RNC keyword.
	 *
	 * @param keyword the keyword to look up
	 * @param supportsMarkdown true if the client supports markdown content
	 * @return markup content, or null if the word is not a keyword
	 */
	public MarkupContent getKeywordDocumentation(String keyword, boolean supportsMarkdown) {
		KeywordDoc doc = keywordDocs.get(keyword);
		if (doc == null) {
			return null;
		}
		return doc.toMarkupContent(supportsMarkdown);
	}

	private static Map<String, KeywordDoc> loadKeywordDocs() {
		Map<String, KeywordDoc> docs = new HashMap<>();
		// The resource is resolved relative to this class's package.
		try (InputStream is = RNCHover.class.getResourceAsStream("rnc-keywords.json")) {
			if (is == null) {
				LOGGER.warning("rnc-keywords.json resource not found");
				return docs;
			}
			Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
			JsonObject root = new Gson().fromJson(reader, JsonObject.class);
			for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
				// A value that is not a JSON object throws here, and the catch below then returns
				// whatever entries were stored before it. Entries with neither field are dropped.
				JsonObject obj = entry.getValue().getAsJsonObject();
				String markdown = obj.has("markdown") ? obj.get("markdown").getAsString() : null;
				String plaintext = obj.has("plaintext") ? obj.get("plaintext").getAsString() : null;
				if (markdown != null || plaintext != null) {
					docs.put(entry.getKey(), new KeywordDoc(markdown, plaintext));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error loading RNC keyword documentation", e);
		}
		return docs;
	}

	/**
	 * Find the {@link RNCInclude} whose source range contains the given offset,
	 * or {@code null} if the cursor is not on an include keyword.
	 */
	private static RNCInclude findIncludeAt(RNCDocument document, int offset) {
		for (RNCInclude include : document.getIncludes()) {
			// Half-open range: the end offset itself is not inside the include.
			if (include.getStart() <= offset && offset < include.getEnd()) {
				return include;
			}
		}
		return null;
	}

	/**
	 * Build a hover string for an include that shows the definitions from the
	 * included file (start and defines) with override status.
	 *
	 * @return markdown/plaintext string, or {@code null} if the included file
	 *         cannot be resolved or has no definitions
	 */
	private String buildIncludeHover(RNCInclude include, RNCDocument rncDocument,
			boolean supportsMarkdown) {
		String uri = include.getUri();
		// Returning null makes the caller fall back to the generic include documentation.
		if (uri == null || uri.isEmpty()) {
			return null;
		}

		// The raw URI is shown in the hover, but the resolved URI is used to fetch the included
		// document.
		String resolvedUri = RNCIncludeUtils.resolveUri(include, rncDocument.getUri());
		RNCDocument includedDoc = documentProvider.getDocument(resolvedUri);
		if (includedDoc == null) {
			return null;
		}

		boolean hasStart = includedDoc.getStartDecl() != null;
		List<RNCDefine> includedDefines = includedDoc.getDefines();
		// An included file with no start and no defines gives null rather than an empty list.
		if (!hasStart && includedDefines.isEmpty()) {
			return null;
		}

		Set<String> overriddenNames = include.getOverriddenNames();

		StringBuilder sb = new StringBuilder();
		if (supportsMarkdown) {
			sb.append("**include** `").append(uri).append("`\n\n");
			sb.append("**Definitions from included file:**\n\n");
			if (hasStart) {
				// start is listed first and checked against the overridden names like any define.
				appendDefinitionLine(sb, "start", overriddenNames, true);
			}
			for (RNCDefine def : includedDefines) {
				String name = def.getName();
				// Defines without a name are skipped.
				if (name != null) {
					appendDefinitionLine(sb, name, overriddenNames, true);
				}
			}
		} else {
			sb.append("include \"").append(uri).append("\"\n\n");
			sb.append("Definitions from included file:\n\n");
			if (hasStart) {
				appendDefinitionLine(sb, "start", overriddenNames, false);
			}
			for (RNCDefine def : includedDefines) {
				String name = def.getName();
				if (name != null) {
					appendDefinitionLine(sb, name, overriddenNames, false);
				}
			}
		}

		return sb.toString();
	}

	private static void appendDefinitionLine(StringBuilder sb, String name,
			Set<String> overriddenNames, boolean markdown) {
		boolean overridden = overriddenNames.contains(name);
		if (markdown) {
			if (overridden) {
				// Overridden names are struck through in markdown and labelled "overridden" in
				// plaintext.
				sb.append("- ~~`").append(name).append("`~~ — *overridden*\n");
			} else {
				sb.append("- `").append(name).append("` — inherited\n");
			}
		} else {
			sb.append("- ").append(name);
			sb.append(overridden ? " — overridden\n" : " — inherited\n");
		}
	}

	/**
	 * For a define inside an include, look up the define of the same name in
	 * the included document and return its text.
	 *
	 * @return the original define's text, or {@code null} if the define
	 *         is not an override or the definition is not found
	 */
	private String findOriginalDefineText(RNCDefine override, String name,
			RNCDocument rncDocument) {
		RNCNode parent = override.getParent();
		// Only a define nested in an include counts as an override; top-level defines have no
		// original.
		if (!(parent instanceof RNCInclude)) {
			return null;
		}
		RNCInclude include = (RNCInclude) parent;
		String resolvedUri = RNCIncludeUtils.resolveUri(include, rncDocument.getUri());
		RNCDocument includedDoc = documentProvider.getDocument(resolvedUri);
		if (includedDoc == null) {
			return null;
		}
		RNCDefine original = includedDoc.findDefine(name);
		if (original != null) {
			// May still be null if the original define has no text, in which case no Original
			// section is shown.
			return original.getText();
		}
		return null;
	}

	private static RNCDatatypeLibrary.Entry findDatatypeEntry(RNCDocument rncDocument,
			CharSequence text, int offset, String word) {
		String prefix = "";
		String name = word;
		int prefixEnd = word.indexOf(':');
		if (prefixEnd != -1) {
			prefix = word.substring(0, prefixEnd);
			name = word.substring(prefixEnd + 1);
		}
		RNCDatatypeLibrary library = RNCDatatypeLibrary.resolve(rncDocument, prefix);
		if (library == null) {
			return null;
		}
		return library.getEntry(name);
	}
}
