/*
 * Builds the keyword completion items offered where a RELAX NG compact pattern is expected.
 * collectPatternCompletions serves general pattern positions and collectStartPatternCompletions
 * serves only the start pattern. Every builder reads the replace range from the request and emits
 * a snippet when the client supports snippets, otherwise a plain keyword. Before adding anything,
 * the general path walks the syntax tree to learn whether the cursor lies inside an attribute
 * pattern, and if so it drops element, attribute, mixed and external.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import java.util.Arrays;
import java.util.List;

import org.eclipse.lemminx.commons.SnippetsBuilder;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNodeType;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.Range;

class RNCPatternCompletions {

    /**
     * Collects all pattern completions.
     */
    static void collectPatternCompletions(List<CompletionItem> items, RNCCompletionRequest request) {
        Range replaceRange = request.getReplaceRange();

        // Computed once and reused by both checks below, so the tree walk runs only once per
        // request.
        boolean insideAttribute = isInsideAttribute(request);

        // Element and attribute patterns are only offered outside an attribute pattern.
        if (!insideAttribute) {
            addElement(items, request);
            addAttribute(items, request);
        }

        items.add(RNCCompletions.createKeyword("text", replaceRange));
        items.add(RNCCompletions.createKeyword("empty", replaceRange));
        items.add(RNCCompletions.createKeyword("notAllowed", replaceRange));
        items.add(RNCCompletions.createKeyword("string", replaceRange));
        items.add(RNCCompletions.createKeyword("token", replaceRange));

        // The list block is offered in both contexts; mixed and external are added only outside
        // attributes.
        addBlock(items, request, "list", "List pattern");
        if (!insideAttribute) {
            addBlock(items, request, "mixed", "Mixed content pattern");
            addExternal(items, request);
        }

        addBlock(items, request, "grammar", "Grammar block");

        addParent(items, request);
    }

    /**
     * Offers only element, external and grammar, without the leaf keywords, define-free blocks or
     * parent.
     */
    static void collectStartPatternCompletions(List<CompletionItem> items, RNCCompletionRequest request) {
        addElement(items, request);
        addExternal(items, request);
        addBlock(items, request, "grammar", "Grammar block");
    }

    // ---- Context detection ----

    /**
     * Checks if the cursor is inside an {@code attribute name { ... }} pattern
     * by walking up the AST from the node at the cursor offset.
     */
    private static boolean isInsideAttribute(RNCCompletionRequest request) {
        RNCDocument rncDocument = request.getRNCDocument();
        // A null node, meaning nothing was found at the offset, ends the loop at once and counts
        // as outside an attribute.
        RNCNode node = rncDocument.findNodeAt(request.getOffset());
        while (node != null) {
            RNCNodeType type = node.getNodeType();
            if (type == RNCNodeType.Attribute) {
                return true;
            }
            // Stop at element boundaries
            if (type == RNCNodeType.Element) {
                return false;
            }
            node = node.getParent();
        }
        return false;
    }

    // ---- Individual pattern builders ----

    private static void addElement(List<CompletionItem> items, RNCCompletionRequest request) {
        Range replaceRange = request.getReplaceRange();
        if (request.isSnippetsSupported()) {
            // Produces "element", placeholder 1 named "name", then an indented body line that
            // holds the final cursor, then a closing brace.
            StringBuilder value = new StringBuilder("element ");
            SnippetsBuilder.placeholders(1, "name", value);
            value.append(" {").append(request.getLineSeparator()).append("  ");
            SnippetsBuilder.tabstops(0, value);
            value.append(request.getLineSeparator()).append("}");
            items.add(RNCCompletions.createSnippet("element", value.toString(),
                    "Element pattern", CompletionItemKind.Keyword, replaceRange));
        } else {
            items.add(RNCCompletions.createKeyword("element", replaceRange));
        }
    }

    private static void addAttribute(List<CompletionItem> items, RNCCompletionRequest request) {
        Range replaceRange = request.getReplaceRange();
        if (request.isSnippetsSupported()) {
            StringBuilder value = new StringBuilder("attribute ");
            SnippetsBuilder.placeholders(1, "name", value);
            value.append(" { ");
            // Placeholder 2 offers a fixed choice of content keywords, so the user picks the
            // attribute's value pattern from a list.
            SnippetsBuilder.choice(2, Arrays.asList("text", "string",
                    "token", "empty", "notAllowed"), value);
            value.append(" }");
            items.add(RNCCompletions.createSnippet("attribute", value.toString(),
                    "Attribute pattern", CompletionItemKind.Keyword, replaceRange));
        } else {
            items.add(RNCCompletions.createKeyword("attribute", replaceRange));
        }
    }

    private static void addExternal(List<CompletionItem> items, RNCCompletionRequest request) {
        Range replaceRange = request.getReplaceRange();
        if (request.isSnippetsSupported()) {
            StringBuilder value = new StringBuilder("external \"");
            SnippetsBuilder.tabstops(1, value);
            // Closes the quote and puts the final cursor ($0) after it, so the cursor first stops
            // inside the quotes at tab stop 1.
            value.append("\"$0");
            items.add(RNCCompletions.createSnippet("external", value.toString(),
                    "External grammar reference", CompletionItemKind.Keyword, replaceRange));
        } else {
            items.add(RNCCompletions.createKeyword("external", replaceRange));
        }
    }

    private static void addParent(List<CompletionItem> items, RNCCompletionRequest request) {
        Range replaceRange = request.getReplaceRange();
        if (request.isSnippetsSupported()) {
            StringBuilder value = new StringBuilder("parent ");
            SnippetsBuilder.placeholders(1, "name", value);
            // The final tab stop directly follows the name placeholder, with no space between
            // them.
            SnippetsBuilder.tabstops(0, value);
            items.add(RNCCompletions.createSnippet("parent", value.toString(),
                    "Reference to a definition of the parent grammar",
                    CompletionItemKind.Keyword, replaceRange));
        } else {
            items.add(RNCCompletions.createKeyword("parent", replaceRange));
        }
    }

    /**
     * Shared by list, mixed and grammar: keyword, opening brace, an indented empty line holding
     * the final cursor, and the closing brace on its own line; documentation only applies to the
     * snippet form.
     */
    private static void addBlock(List<CompletionItem> items, RNCCompletionRequest request,
            String keyword, String documentation) {
        Range replaceRange = request.getReplaceRange();
        if (request.isSnippetsSupported()) {
            String lineSeparator = request.getLineSeparator();
            StringBuilder value = new StringBuilder(keyword + " {");
            value.append(lineSeparator).append("  ");
            SnippetsBuilder.tabstops(0, value);
            value.append(lineSeparator).append("}");
            items.add(RNCCompletions.createSnippet(keyword, value.toString(),
                    documentation, CompletionItemKind.Keyword, replaceRange));
        } else {
            items.add(RNCCompletions.createKeyword(keyword, replaceRange));
        }
    }

}
