package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypeLibrary;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.hover.RNCHover;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Resolves completion items lazily by populating their documentation. Used with
 * the completionItem/resolve mechanism to provide on-demand documentation for
 * keywords, define references, override items, and datatypes.
 *
 */
public class RNCCompletionResolver {

	// Resolve data field names
	static final String RESOLVE_KIND_FIELD = "resolveKind";
	/**
	 * These names and values go out in each item's data and come back in the resolve request. Both
	 * sides must use the same strings.
	 */
	static final String INCLUDE_FILE_URI_FIELD = "includeFileUri";

	// Resolve kinds
	static final String RESOLVE_KEYWORD = "keyword";
	static final String RESOLVE_DEFINE_REF = "defineRef";
	static final String RESOLVE_OVERRIDE = "override";
	static final String RESOLVE_DATATYPE = "datatype";
	static final String DATATYPE_LIBRARY_URI_FIELD = "datatypeLibraryUri";

	/**
	 * Creates the JSON data object for a completion item's resolve step.
	 *
	 * @param uri         the document URI
	 * @param resolveKind the kind of resolution needed
	 * @return a JsonObject containing the resolve metadata
	 */
	static JsonObject createResolveData(String uri, String resolveKind) {
		JsonObject data = new JsonObject();
		data.addProperty("uri", uri);
		data.addProperty(RESOLVE_KIND_FIELD, resolveKind);
		return data;
	}

	/**
	 * Gets the resolve kind from a JsonObject data.
	 */
	private static String getResolveKind(Object data) {
		if (data instanceof JsonObject) {
			JsonElement el = ((JsonObject) data).get(RESOLVE_KIND_FIELD);
			// Data that is not a JsonObject, or has no resolve kind, gives null. The item is then
			// returned unchanged.
			return el != null ? el.getAsString() : null;
		}
		return null;
	}

	/**
	 * Resolves a completion item by populating its documentation.
	 *
	 * @param item             the completion item to resolve
	 * @param rncDocument      the current RNC document
	 * @param hover            the RNCHover instance for keyword documentation
	 * @param sharedSettings   settings including markdown support
	 * @param documentProvider provider for included documents
	 * @param cancelChecker    cancellation checker
	 * @return the resolved completion item
	 */
	public static CompletionItem resolveCompletionItem(CompletionItem item, RNCDocument rncDocument,
			RNCHover hover, SharedSettings sharedSettings, IRNCDocumentProvider documentProvider,
			CancelChecker cancelChecker) {
		String resolveKind = getResolveKind(item.getData());
		if (resolveKind == null) {
			return item;
		}
		boolean supportsMarkdown = canSupportMarkdownInCompletion(sharedSettings);
		switch (resolveKind) {
			case RESOLVE_KEYWORD: {
				// Keyword → use RNCHover.getKeywordDocumentation()
				String keyword = item.getFilterText();
				MarkupContent content = hover.getKeywordDocumentation(keyword, supportsMarkdown);
				if (content != null) {
					item.setDocumentation(content);
				}
				break;
			}
			case RESOLVE_DEFINE_REF: {
				// Define reference → find definition, provide excerpt
				String name = item.getLabel();
				// Looked up only in the current document, by the item's label.
				RNCDefine define = rncDocument.findDefine(name);
				if (define != null) {
					String text = define.getText();
					if (text != null) {
						// Markdown clients get a fenced rnc block. Others get the trimmed text
						// only.
						String markdown = "```rnc\n" + text.trim() + "\n```";
						MarkupContent content = new MarkupContent(
								supportsMarkdown ? "markdown" : "plaintext",
								supportsMarkdown ? markdown : text.trim());
						item.setDocumentation(content);
					}
				}
				break;
			}
			case RESOLVE_OVERRIDE: {
				// Override item → get source from included document
				JsonObject data = (JsonObject) item.getData();
				JsonElement el = data.get(INCLUDE_FILE_URI_FIELD);
				if (el != null) {
					String includeFileUri = el.getAsString();
					RNCDocument includedDoc = documentProvider.getDocument(includeFileUri);
					if (includedDoc != null) {
						String name = item.getLabel();
						String text = null;
						// The label "start" maps to the included document's start declaration, not
						// to a define of that name.
						if ("start".equals(name)) {
							RNCStart startDecl = includedDoc.getStartDecl();
							if (startDecl != null) {
								text = startDecl.getText();
							}
						} else {
							RNCDefine define = includedDoc.findDefine(name);
							if (define != null) {
								text = define.getText();
							}
						}
						if (text != null) {
							String markdown = "```rnc\n" + text.trim() + "\n```";
							MarkupContent content = new MarkupContent(
									supportsMarkdown ? "markdown" : "plaintext",
									supportsMarkdown ? markdown : text.trim());
							item.setDocumentation(content);
						}
					}
				}
				break;
			}
			case RESOLVE_DATATYPE: {
				// Datatype → use dynamic library lookup
				JsonObject data = (JsonObject) item.getData();
				JsonElement libEl = data.get(DATATYPE_LIBRARY_URI_FIELD);
				if (libEl != null) {
					RNCDatatypeLibrary library = RNCDatatypeLibrary.get(libEl.getAsString());
					if (library != null) {
						String label = item.getLabel();
						int colonIdx = label.indexOf(':');
						// Drops a prefix: "xsd:string" is looked up as "string". A label without a
						// colon is used whole.
						String typeName = colonIdx >= 0 ? label.substring(colonIdx + 1) : label;
						RNCDatatypeLibrary.Entry entry = library.getEntry(typeName);
						if (entry != null) {
							MarkupContent content = entry.getDocumentation(supportsMarkdown);
							if (content != null) {
								item.setDocumentation(content);
							}
						}
					}
				}
				break;
			}
			default:
				break;
		}
		return item;
	}

	private static boolean canSupportMarkdownInCompletion(SharedSettings settings) {
		if (settings == null) {
			// Without settings, markdown is assumed.
			return true;
		}
		return settings.getCompletionSettings().canSupportMarkupKind(MarkupKind.MARKDOWN);
	}

	/**
	 * Static-only helper; not instantiated.
	 */
	private RNCCompletionResolver() {
	}
}
