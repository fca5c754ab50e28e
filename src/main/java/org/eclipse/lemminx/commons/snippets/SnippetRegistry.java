/*
 * Holds the snippets of one language and turns them into LSP completion items. The constructor can
 * fill it through every matching ISnippetRegistryLoader found by ServiceLoader; each loader
 * typically calls registerSnippets to parse a JSON stream into Snippet records. getCompletionItems
 * then joins each body with the caller's line delimiter, substitutes model variables and derives a
 * plain-text form. That form serves as documentation and as the inserted text for clients without
 * snippet support. Snippets only accumulate, in registration order.
 */
package org.eclipse.lemminx.commons.snippets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Snippets of one language, given as completion items. They are read from JSON: an object that
 * maps each snippet name to {"prefix": "...", "body": "..." or ["line", ...], "description": "..."};
 * the lines of a body are joined with the document's line delimiter.
 */
public class SnippetRegistry {

	private static final Logger LOGGER = Logger.getLogger(SnippetRegistry.class.getName());

	/**
	 * One snippet; its body lines are kept apart until the line delimiter is known.
	 */
	public record Snippet(String name, String prefix, List<String> body, String description) {
	}

	private final String languageId;
	/**
	 * Filled in the order loaders run and JSON entries are read, and completion items come out in
	 * that same order; two snippets with the same name are both kept.
	 */
	private final List<Snippet> snippets = new ArrayList<>();

	/**
	 * @param loadDefault true to run every {@link ISnippetRegistryLoader} of the language
	 */
	public SnippetRegistry(String languageId, boolean loadDefault) {
		this.languageId = languageId;
		if (loadDefault) {
			// A failing loader is logged and skipped, so the other loaders' snippets stay;
			// anything the failing loader registered before it threw also stays.
			for (ISnippetRegistryLoader loader : ServiceLoader.load(ISnippetRegistryLoader.class)) {
				if (languageId.equals(loader.getLanguageId())) {
					try {
						loader.load(this);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Error while loading the " + languageId + " snippets", e);
					}
				}
			}
		}
	}

	public void registerSnippets(InputStream in) throws IOException {
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			// A root or entry value that is not a JSON object makes Gson throw, which stops the
			// rest of this stream; entries already read stay registered.
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
				JsonObject snippet = entry.getValue().getAsJsonObject();
				JsonElement body = snippet.get("body");
				List<String> lines = new ArrayList<>();
				// A body may be one string or an array of lines; each array element becomes one
				// list element, joined only when items are built.
				if (body.isJsonArray()) {
					body.getAsJsonArray().forEach(line -> lines.add(line.getAsString()));
				} else {
					lines.add(body.getAsString());
				}
				// Without a prefix the snippet's name is used, so the name becomes both the label
				// and the filter text.
				String prefix = snippet.has("prefix") ? snippet.get("prefix").getAsString() : entry.getKey();
				String description = snippet.has("description") ? snippet.get("description").getAsString() : null;
				snippets.add(new Snippet(entry.getKey(), prefix, lines, description));
			}
		}
	}

	/**
	 * Returns one completion item per snippet, replacing the range with the snippet body.
	 *
	 * @param canSupportMarkdown true to show the inserted text in a markdown code block, else as
	 *                           plain text
	 * @param snippetsSupported  false to insert the body as plain text: placeholders become their
	 *                           value, choices their first value, tab stops nothing
	 * @param filter             keeps the snippets it accepts; null keeps them all
	 * @param model              values for the ${name} variables of the bodies; null for none
	 */
	public List<CompletionItem> getCompletionItems(Range replaceRange, String lineDelimiter,
			boolean canSupportMarkdown, boolean snippetsSupported, Predicate<Snippet> filter,
			Map<String, String> model) {
		List<CompletionItem> items = new ArrayList<>();
		for (Snippet snippet : snippets) {
			if (filter != null && !filter.test(snippet)) {
				continue;
			}
			// For example, body ["<a>", "</a>"] with delimiter "\r\n" gives "<a>\r\n</a>".
			String body = String.join(lineDelimiter, snippet.body());
			if (model != null) {
				// Replacement is literal and follows the map's iteration order, so a value that
				// itself contains "${other}" may be replaced again by a later entry; forms such as
				// $name are left alone.
				for (Map.Entry<String, String> variable : model.entrySet()) {
					body = body.replace("${" + variable.getKey() + "}", variable.getValue());
				}
			}
			// Placeholders keep their default, choices keep their first option and bare tab stops
			// vanish: "${1:foo} ${2|a,b|} $0" becomes "foo a ".
			String plainText = body.replaceAll("\\$\\{\\d+:([^}]*)\\}", "$1")
					.replaceAll("\\$\\{\\d+\\|([^,|]*)[^}]*\\}", "$1").replaceAll("\\$\\d+", "");
			CompletionItem item = new CompletionItem(snippet.prefix());
			item.setKind(CompletionItemKind.Snippet);
			item.setFilterText(snippet.prefix());
			item.setDetail(snippet.description());
			// Clients that expand snippets get the body unchanged; others get plainText, so no
			// tab-stop syntax is inserted literally.
			item.setInsertTextFormat(snippetsSupported ? InsertTextFormat.Snippet : InsertTextFormat.PlainText);
			item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, snippetsSupported ? body : plainText)));
			// Documentation always shows the plain form; with markdown it is fenced and the
			// language id names the code block.
			item.setDocumentation(canSupportMarkdown
					? new MarkupContent(MarkupKind.MARKDOWN, "```" + languageId + "\n" + plainText + "\n```")
					: new MarkupContent(MarkupKind.PLAINTEXT, plainText));
			items.add(item);
		}
		return items;
	}
}
