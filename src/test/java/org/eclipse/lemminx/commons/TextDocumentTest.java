/*
 * Tests how TextDocument maps between offsets and line/character positions across \r\n and \n, how
 * it applies incremental and full edits, and that a ModelTextDocument does not keep a model parsed
 * from text that changed during the parse.
 */
package org.eclipse.lemminx.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.junit.jupiter.api.Test;

/**
 * Offset and position conversion, the client's edits and the model parsed from the text.
 */
public class TextDocumentTest {

	@Test
	public void positionsAtLineEndsAndEndOfText() throws BadLocationException {
		// The offsets are a0 b1 \r2 \n3 c4 d5 \n6 e7 f8, so the length is 9 and lines start at 0,
		// 4 and 7.
		TextDocument document = new TextDocument("ab\r\ncd\nef", "file:///a.xml");
		assertEquals(new Position(0, 2), document.positionAt(2));
		assertEquals(new Position(1, 0), document.positionAt(4));
		assertEquals(new Position(2, 2), document.positionAt(9));
		assertEquals(9, document.offsetAt(new Position(2, 2)));
		// A character past the line's end stays on the line.
		assertEquals(6, document.offsetAt(new Position(1, 10)));
		assertEquals("cd", document.lineText(1));
		assertEquals("\r\n", document.lineDelimiter(0));
		// The last line has no delimiter of its own, yet it reports \n.
		assertEquals("\n", document.lineDelimiter(2));
		// Offset 10 is past the end of the text.
		assertThrows(BadLocationException.class, () -> document.positionAt(10));
		// A text with no line break reports the system line separator.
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
		// A change without a range replaces the whole text.
		document.update(List.of(new TextDocumentContentChangeEvent("<b/>")));
		assertEquals("<b/>", document.getText());
		assertEquals(new Position(0, 4), document.positionAt(4));
	}

	@Test
	public void changeDuringParseIsAppliedAndTheOldModelNotKept() throws Exception {
		CountDownLatch parsing = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The parser blocks while parsing "old" until the test releases it, so the text can be
		// changed in the middle of the parse.
		ModelTextDocument<String, Object> document = new ModelTextDocument<>(
				new TextDocumentItem("file:///a.xml", "xml", 1, "old"), (text, cancelChecker) -> {
					String model = text.getText();
					if (model.equals("old")) {
						parsing.countDown();
						try {
							release.await();
						} catch (InterruptedException e) {
							throw new IllegalStateException(e);
						}
					}
					return model;
				});
		// The first getModel runs on another thread and starts the blocked parse of "old".
		CompletableFuture<String> first = CompletableFuture.supplyAsync(document::getModel);
		parsing.await();
		// setText must finish within five seconds while the parse is still blocked, which shows
		// that it does not wait for the parse.
		CompletableFuture.runAsync(() -> document.setText("new")).get(5, TimeUnit.SECONDS);
		release.countDown();
		// The caller that started the parse gets the model of the text that was parsed.
		assertEquals("old", first.get());
		// A later getModel parses the new text instead of handing back the stale "old" model.
		assertEquals("new", document.getModel());
	}
}
