/*
 * Loads two snippets from JSON text into a registry and reads them back as completion items, once
 * in snippet form and once as plain text.
 */
package org.eclipse.lemminx.commons.snippets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

/**
 * Snippets read from JSON and given as completion items.
 */
public class SnippetRegistryTest {

	@Test
	public void jsonSnippetsAsCompletionItems() throws Exception {
		SnippetRegistry registry = new SnippetRegistry("rnc", false);
		// A body may be an array of lines or a single string; the second body is a choice
		// placeholder.
		String json = "{ \"Element\": { \"prefix\": \"el\", \"body\": [\"element ${1:root} {\", \"  $0\", \"}\"],"
				+ " \"description\": \"An element\" }, \"Choice\": { \"prefix\": \"ch\", \"body\": \"${1|a,b|}\" } }";
		registry.registerSnippets(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		Range range = new Range(new Position(0, 0), new Position(0, 2));

		// Items keep the JSON order; the label is the prefix and the detail is the description.
		List<CompletionItem> items = registry.getCompletionItems(range, "\n", true, true, null, null);
		assertEquals(2, items.size());
		CompletionItem element = items.get(0);
		assertEquals("el", element.getLabel());
		assertEquals("An element", element.getDetail());
		assertEquals(InsertTextFormat.Snippet, element.getInsertTextFormat());
		// Array lines are joined with the line delimiter passed in.
		assertEquals("element ${1:root} {\n  $0\n}", element.getTextEdit().getLeft().getNewText());
		assertEquals(range, element.getTextEdit().getLeft().getRange());

		// Without snippet support the text is inserted as plain text.
		items = registry.getCompletionItems(range, "\r\n", false, false, s -> true, null);
		// In plain text, each placeholder becomes its default: ${1:root} gives root, $0 gives
		// nothing, and the choice ${1|a,b|} gives its first choice, a.
		assertEquals("element root {\r\n  \r\n}", items.get(0).getTextEdit().getLeft().getNewText());
		assertEquals("a", items.get(1).getTextEdit().getLeft().getNewText());
		assertEquals(InsertTextFormat.PlainText, items.get(1).getInsertTextFormat());
	}
}
