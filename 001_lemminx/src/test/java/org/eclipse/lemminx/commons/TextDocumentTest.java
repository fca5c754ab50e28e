package org.eclipse.lemminx.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.junit.jupiter.api.Test;

/**
 * Offset and position conversion and the client's edits.
 */
public class TextDocumentTest {

	@Test
	public void positionsAtLineEndsAndEndOfText() throws BadLocationException {
		TextDocument document = new TextDocument("ab\r\ncd\nef", "file:///a.xml");
		assertEquals(new Position(0, 2), document.positionAt(2));
		assertEquals(new Position(1, 0), document.positionAt(4));
		assertEquals(new Position(2, 2), document.positionAt(9));
		assertEquals(9, document.offsetAt(new Position(2, 2)));
		// A character past the line's end stays on the line.
		assertEquals(6, document.offsetAt(new Position(1, 10)));
		assertEquals("cd", document.lineText(1));
		assertEquals("\r\n", document.lineDelimiter(0));
		assertEquals("\n", document.lineDelimiter(2));
		assertThrows(BadLocationException.class, () -> document.positionAt(10));
		assertEquals(System.lineSeparator(), new TextDocument("one line", "file:///b.xml").lineDelimiter(0));
	}

	@Test
	public void incrementalAndFullEdits() throws BadLocationException {
		TextDocument document = new TextDocument("<a>\n</a>", "file:///a.xml");
		document.update(List.of(new TextDocumentContentChangeEvent(
				new Range(new Position(0, 3), new Position(0, 3)), "text"),
				new TextDocumentContentChangeEvent(new Range(new Position(1, 4), new Position(1, 4)), "\n")));
		assertEquals("<a>text\n</a>\n", document.getText());
		assertEquals(new Position(2, 0), document.positionAt(document.getText().length()));
		document.update(List.of(new TextDocumentContentChangeEvent("<b/>")));
		assertEquals("<b/>", document.getText());
		assertEquals(new Position(0, 4), document.positionAt(4));
	}
}
