/*
 * Builds the completion items offered at the top level of an RNC document, choosing entries from
 * what the document already declares. collectTopLevelCompletions reads the request's client
 * capabilities once and then appends, in order, new-file snippets (only for an empty document),
 * namespace, default namespace, datatypes, start, include, div, per-definition extenders and
 * element. One StringBuilder is cleared and rebuilt for each entry. The existing start
 * declaration, definition names and other declarations decide whether start uses "|=" and whether
 * element is offered in "name = element name" form.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.SnippetsBuilder;
import org.eclipse.lemminx.commons.snippets.SnippetRegistry;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypeLibrary;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNamespaceLibrary;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.Range;

class RNCTopLevelCompletions {

	private final SnippetRegistry snippetRegistry;

	RNCTopLevelCompletions() {
		// Uses the same "rnc" language id that RNCSnippetRegistryLoader reports.
		this.snippetRegistry = new SnippetRegistry("rnc", true);
	}

	/**
	 * Collects all top-level completions for an RNC document at the root offset.
	 */
	void collectTopLevelCompletions(List<CompletionItem> items, RNCCompletionRequest request) {
		RNCDocument rncDocument = request.getRNCDocument();
		boolean snippetsSupported = request.isSnippetsSupported();
		boolean triggerSuggestSupported = request.isTriggerSuggestSupported();
		Range replaceRange = request.getReplaceRange();
		String lineSeparator = request.getLineSeparator();

		boolean hasStart = rncDocument.getStartDecl() != null;
		List<String> defineNames = getDefineNames(rncDocument);

		// Whole-file starter snippets only make sense when the document is empty.
		if (rncDocument.hasNoContent()) {
			collectNewFileSnippets(items, snippetsSupported, replaceRange, lineSeparator);
		}

		// In the non-snippet branch this buffer is filled but never read.
		StringBuilder value = new StringBuilder("namespace ");
		// namespace prefix = "uri"
		if (snippetsSupported) {
			SnippetsBuilder.placeholders(1, "prefix", value);
			value.append(" = \"");
			SnippetsBuilder.placeholders(2, "uri", value);
			value.append("\"");
			items.add(RNCCompletions.createSnippet("namespace", value.toString(),
					"Namespace declaration", CompletionItemKind.Keyword, replaceRange));
		} else {
			items.add(RNCCompletions.createKeyword("namespace", replaceRange));
		}

		// default namespace = "uri"
		if (!rncDocument.hasDefaultNamespace()) {
			value.setLength(0);
			value.append("default namespace = \"");
			if (snippetsSupported) {
				SnippetsBuilder.placeholders(1, "uri", value);
				value.append("\"");
				items.add(RNCCompletions.createSnippet("default namespace", value.toString(),
						"Default namespace declaration", CompletionItemKind.Keyword, replaceRange));
			} else {
				items.add(RNCCompletions.createKeyword("default", replaceRange));
			}
		}

		// datatypes prefix = "uri"
		value.setLength(0);
		value.append("datatypes ");
		if (snippetsSupported) {
			SnippetsBuilder.placeholders(1, "prefix", value);
			value.append(" = \"");
			SnippetsBuilder.placeholders(2, "uri", value);
			value.append("\"");
			items.add(RNCCompletions.createSnippet("datatypes", value.toString(),
					"Datatypes declaration", CompletionItemKind.Keyword, replaceRange));
			// Library-specific datatypes items are added only when snippets are supported.
			collectDatatypeLibrarySnippets(items, replaceRange);
		} else {
			items.add(RNCCompletions.createKeyword("datatypes", replaceRange));
		}

		// start (|)= pattern
		value.setLength(0);
		// With a start already declared, the item extends it with a choice ("start |=") instead of
		// declaring a second start.
		if (hasStart) {
			value.append("start |= ");
		} else {
			value.append("start = ");
		}
		if (snippetsSupported) {
			// With trigger-suggest support the snippet ends at the cursor, leaving the client to
			// request further suggestions; otherwise choice 1 lists the options inline, e.g.
			// defines a and b give element, a, b, external, grammar.
			if (triggerSuggestSupported) {
				SnippetsBuilder.tabstops(0, value);
			} else {
				List<String> values = new ArrayList<>();
				values.add("element");
				values.addAll(defineNames);
				values.add("external");
				values.add("grammar");
				SnippetsBuilder.choice(1, values, value);
			}
			items.add(RNCCompletions.createSnippet(hasStart ? "start |=" : "start", value.toString(),
					"Start pattern", CompletionItemKind.Keyword, replaceRange));
		} else {
			items.add(RNCCompletions.createKeyword(hasStart ? "start |=" : "start", replaceRange));
		}

		// include "uri"
		value.setLength(0);
		value.append("include \"");
		if (snippetsSupported) {
			SnippetsBuilder.tabstops(1, value);
			value.append("\"$0");
			items.add(RNCCompletions.createSnippet("include", value.toString(),
					"Include declaration", CompletionItemKind.Keyword, replaceRange));

			// Override-body include: filtered on just "include" so that it
			// matches the keyword like the simple form
			value.setLength(0);
			value.append("include \"");
			// Tab stop 0 sits inside the quotes, so the cursor lands on the URI, followed by a
			// brace body with an empty indented line.
			SnippetsBuilder.tabstops(0, value);
			value.append("\" {").append(lineSeparator).append("  ").append(lineSeparator).append("}");
			CompletionItem includeBodyItem = RNCCompletions.createSnippet("include { }",
					value.toString(),
					"Include with overrides", CompletionItemKind.Keyword, replaceRange);
			// The label "include { }" would not match typed text "include" as a filter, hence the
			// explicit filter text.
			includeBodyItem.setFilterText("include");
			items.add(includeBodyItem);
		} else {
			items.add(RNCCompletions.createKeyword("include", replaceRange));
		}

		// div { }
		value.setLength(0);
		value.append("div {").append(lineSeparator).append("  ");
		if (snippetsSupported) {
			SnippetsBuilder.tabstops(0, value);
			value.append(lineSeparator).append("}");
			items.add(RNCCompletions.createSnippet("div", value.toString(),
					"Division block", CompletionItemKind.Keyword, replaceRange));
		} else {
			items.add(RNCCompletions.createKeyword("div", replaceRange));
		}

		// Named definitions: define |= pattern, define &= pattern
		for (String name : defineNames) {
			value.setLength(0);
			value.append(name);
			value.append(" |= ");
			if (snippetsSupported) {
				SnippetsBuilder.placeholders(1, "pattern", value);
				items.add(RNCCompletions.createSnippet(name + " |=", value.toString(),
						"Extend with choice alternative", CompletionItemKind.Variable, replaceRange));
			} else {
				items.add(RNCCompletions.createItem(name + " |=", CompletionItemKind.Variable,
						"Extend with choice alternative", replaceRange));
			}

			value.setLength(0);
			value.append(name);
			value.append(" &= ");
			if (snippetsSupported) {
				SnippetsBuilder.placeholders(1, "pattern", value);
				items.add(RNCCompletions.createSnippet(name + " &=", value.toString(),
						"Extend with interleave", CompletionItemKind.Variable, replaceRange));
			} else {
				items.add(RNCCompletions.createItem(name + " &=", CompletionItemKind.Variable,
						"Extend with interleave", replaceRange));
			}
		}

		// element foo { ... }
		if (snippetsSupported) {
			value.setLength(0);
			// Use "name = element name { }" when the document uses the
			// grammar form (start present, named definitions present, or
			// other top-level declarations).
			// Use "element name { }" otherwise.
			boolean isGrammarForm = hasStart || !defineNames.isEmpty()
					|| !rncDocument.getNamespaceDecls().isEmpty()
					|| !rncDocument.getDatatypesDecls().isEmpty()
					|| !rncDocument.getIncludes().isEmpty();
			if (isGrammarForm) {
				SnippetsBuilder.placeholders(1, "name", value);
				value.append(" = element ");
				// Reusing placeholder 1 links both name positions, so typing the name once fills
				// both.
				SnippetsBuilder.placeholders(1, "name", value);
			} else {
				value.append("element ");
				SnippetsBuilder.placeholders(1, "name", value);
			}
			value.append(" {").append(lineSeparator).append("  ");
			SnippetsBuilder.tabstops(0, value);
			value.append(lineSeparator).append("}");
			items.add(RNCCompletions.createSnippet("element", value.toString(),
					"Element pattern", CompletionItemKind.Keyword, replaceRange));
		} else {
			items.add(RNCCompletions.createKeyword("element", replaceRange));
		}

	}

	/**
	 * Collects namespace URI completions for use inside a namespace declaration.
	 *
	 * @param items        list to populate
	 * @param replaceRange range to replace
	 */
	static void collectNamespaceUriCompletions(List<CompletionItem> items, Range replaceRange) {
		for (RNCNamespaceLibrary.Entry ns : RNCNamespaceLibrary.getNamespaces()) {
			items.add(RNCCompletions.createLiteral(ns.getUri(), ns.getDescription(), replaceRange));
		}
	}

	private void collectNewFileSnippets(List<CompletionItem> items, boolean snippetsSupported,
			Range replaceRange, String lineSeparator) {
		items.addAll(this.snippetRegistry.getCompletionItems(replaceRange, lineSeparator,
				true, snippetsSupported, null, null));
	}

	private static void collectDatatypeLibrarySnippets(List<CompletionItem> items, Range replaceRange) {
		for (RNCDatatypeLibrary library : RNCDatatypeLibrary.getLibraries()) {
			String defaultPrefix = library.getDefaultPrefix();
			// A library needs a default prefix to build its label and placeholder, so libraries
			// without one are left out.
			if (defaultPrefix == null) {
				continue; // library without a default prefix
			}
			String uri = library.getUri();
			StringBuilder value = new StringBuilder();
			value.append("datatypes ");
			SnippetsBuilder.placeholders(1, defaultPrefix, value);
			// The URI is written literally and the final cursor goes after the closing quote; a
			// library with prefix p and URI u gives the label "datatypes p" and text datatypes p =
			// "u" with p editable.
			value.append(" = \"").append(uri).append("\"$0");
			String label = "datatypes " + defaultPrefix;
			CompletionItem item = RNCCompletions.createSnippet(label, value.toString(),
					library.getDescription(), CompletionItemKind.Keyword, replaceRange);
			// Filter on "datatypes" so it appears under the generic "datatypes" keyword too
			item.setFilterText("datatypes");
			items.add(item);
		}
	}

	/**
	 * Returns definition names in the order getDefines yields them, skipping null names;
	 * duplicates are kept, so a name defined twice produces two sets of extender items.
	 */
	private static List<String> getDefineNames(RNCDocument rncDocument) {
		List<String> names = new ArrayList<>();
		for (RNCDefine define : rncDocument.getDefines()) {
			String name = define.getName();
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}
}
