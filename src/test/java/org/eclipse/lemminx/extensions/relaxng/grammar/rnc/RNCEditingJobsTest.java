/*
 * Exercises the .rnc editing features through RNCServer, which roots a server in a directory and
 * takes capabilities and settings as JSON-like strings. Files are either written to disk or opened
 * and changed as documents. Requests then go to the service from documents(), and results are
 * checked as labels, resolved documentation or edited text. Edits are applied with
 * RNCServer.apply, and snippet edits are first turned into plain edits carrying their snippet
 * text. With EDITOR capabilities an extract action comes without an edit until resolved, while
 * with '{}' capabilities actions carry their edits at once.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNavigationJobsTest.range;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonPrimitive;

/**
 * The editing jobs of .rnc documents through the server: completion in each context and its
 * resolve, the quick fix of each error code applied to the text it was made for, extract define,
 * formatting.
 */
public class RNCEditingJobsTest {

	@TempDir
	Path dir;

	@Test
	public void completionInEveryContextAndResolve() throws Exception {
		// The second argument holds the client capabilities and the third the workspace settings.
		RNCServer rnc = new RNCServer(dir, RNCServer.EDITOR, "{}");
		// Written to disk without opening it; the includes of c.rnc resolve it relative to c.rnc,
		// and its start and define s feed the completions below.
		rnc.write("sub/a.rnc", "start = s\ns = element s { empty }\n");
		rnc.open("c.rnc", "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"\n" //
				+ "namespace x = \n" // 1
				+ "datatypes d = \n" // 2
				+ "include \"sub/a.rnc\"\n" // 3
				+ "start = \n" // 4
				+ "foo = \n" // 5
				+ "bar = element bar { xsd:st }\n" // 6
				+ "# comment\n" // 7
				+ "include \"sub/a.rnc\" {\n" // 8
				+ "  \n" // 9
				+ "}\n" // 10
				+ "ext = external \"sub/\"\n"); // 11
		assertTrue(labels(rnc, 1, 14).contains("\"http://www.w3.org/1999/xhtml\""));
		assertEquals(List.of("\"http://www.w3.org/2001/XMLSchema-datatypes\""), labels(rnc, 2, 14));
		// right after a closed literal: top level, no file names
		List<String> afterLiteral = labels(rnc, 3, 19);
		assertTrue(afterLiteral.contains("namespace") && !afterLiteral.contains("a.rnc"), afterLiteral.toString());
		// Exact list and order after 'start = ': the pattern keywords, then the defines of this
		// file as written, then s from the included file.
		assertEquals(List.of("element", "external", "grammar", "foo", "bar", "ext", "s"), labels(rnc, 4, 8));
		List<String> inPattern = labels(rnc, 5, 6);
		assertTrue(inPattern.containsAll(List.of("xsd:ID", "element", "attribute", "text", "foo", "s"))
				&& !inPattern.contains("namespace"), inPattern.toString());
		// after a prefix colon: the datatypes first, not the top-level keywords
		assertEquals("xsd:dateTime", labels(rnc, 6, 26).get(0));
		// Inside a comment nothing is offered.
		assertEquals(List.of(), labels(rnc, 7, 5));
		assertEquals(List.of("a.rnc"), labels(rnc, 8, 13));
		assertEquals(List.of("a.rnc"), labels(rnc, 11, 20));
		// the include body offers the included start and defines
		List<String> inInclude = labels(rnc, 9, 2);
		assertTrue(inInclude.containsAll(List.of("start", "s")), inInclude.toString());

		rnc.open("empty.rnc", "");
		// Only the first two labels are checked: for an empty document they are the schema
		// templates.
		assertEquals(List.of("element schema", "grammar schema"), labels(rnc, "empty.rnc", 0, 0).subList(0, 2));
		// a one-line document
		rnc.open("one.rnc", "start = element a { empty }");
		// Character 27 is the end of the only line, which has no line break after it.
		assertTrue(labels(rnc, "one.rnc", 0, 27).contains("start |="));

		// The merge function keeps the first item when two share a label, since toMap would
		// otherwise throw on a duplicate key.
		Map<String, CompletionItem> items = completion(rnc, "c.rnc", 5, 6).stream()
				.collect(Collectors.toMap(CompletionItem::getLabel, item -> item, (a, b) -> a));
		assertEquals("An element with a name and a content pattern: 'element name { pattern }'.",
				resolve(rnc, items.get("element")));
		assertEquals("A unique identifier (an NCName) within the document.", resolve(rnc, items.get("xsd:ID")));
		assertEquals("```rnc\next = external \"sub/\"\n```", resolve(rnc, items.get("ext")));
		// The include body can offer s more than once; the Property kind picks the override entry,
		// whose documentation is the included define.
		CompletionItem override = completion(rnc, "c.rnc", 9, 2).stream().filter(i -> i.getLabel().equals("s") && i.getKind() == CompletionItemKind.Property)
				.findFirst().get();
		assertEquals("```rnc\ns = element s { empty }\n```", resolve(rnc, override));
	}

	@Test
	public void quickFixOfEachErrorCode() throws Exception {
		// Capabilities '{}': the quick fixes come with their edits, which assertQuickFix reads
		// directly.
		RNCServer rnc = new RNCServer(dir, "{}", "{}");
		rnc.write("b.rnc", "start = element r { title }\ntitle = element title { text }\n");
		// The closing brace goes on its own line after the unclosed body, before the next define.
		assertQuickFix(rnc, "start = doc\ndoc = element doc {\n  element b { text }\nfoo = element foo { empty }\n",
				"unclosed-block", "Add closing '}'",
				"start = doc\ndoc = element doc {\n  element b { text }\n}\nfoo = element foo { empty }\n");
		// At the end of the text the brace is added without a final line break.
		assertQuickFix(rnc, "grammar {\n  start = element a { empty }\n", "unclosed-block", "Add closing '}'",
				"grammar {\n  start = element a { empty }\n}");
		// A missing body gets an empty '{ }' after the element name.
		assertQuickFix(rnc, "start = element a\n", "missing-open-brace", "Add '{ }'", "start = element a { }\n");
		assertQuickFix(rnc, "start element a { empty }", "missing-assign", "Add '='", "start = element a { empty }");
		// The fix inserts an empty quoted literal after '='.
		assertQuickFix(rnc, "namespace x =\nstart = element a { empty }", "missing-uri", "Add URI",
				"namespace x = \"\"\nstart = element a { empty }");
		assertQuickFix(rnc, "start = element { empty }", "missing-name", "Add name", "start = element name { empty }");
		// a namespace without prefix misses a name, not '='
		assertQuickFix(rnc, "namespace \"u\"\nstart = element a { empty }", "missing-name", "Add name",
				"namespace name \"u\"\nstart = element a { empty }");
		assertQuickFix(rnc, "start = doc\ndoc = element doc { titl }\ntitle = element title { text }\n",
				"undefined-pattern", "Did you mean 'title'?",
				"start = doc\ndoc = element doc { title }\ntitle = element title { text }\n");
		assertQuickFix(rnc, "start = element a { }", "missing-pattern", "Insert 'text'", "start = element a { text }");
		// The start line goes at the top, followed by a blank line.
		assertQuickFix(rnc, "doc = element doc { empty }\n", "missing-start-element", "Add 'start = doc'",
				"start = doc\n\ndoc = element doc { empty }\n");
		// two swapped letters are a misspelling
		assertQuickFix(rnc, "include \"b.rnc\" {\n  titel = element t { text }\n}\n", "include-not-overriding",
				"Did you mean 'title'?", "include \"b.rnc\" {\n  title = element t { text }\n}\n");
	}

	@Test
	public void extractDefineLazilyWithResolveOrAtOnce() throws Exception {
		String text = "start = doc\ndoc = element doc { element title { text } }\n";
		String extracted = "start = doc\ndoc = element doc { title }\n\ntitle = element title { text }\n";
		RNCServer rnc = new RNCServer(dir, RNCServer.EDITOR, "{}");
		rnc.open("a.rnc", text);
		// Sending the same text as a change raises the document version to 2, which the resolved
		// edit must name.
		rnc.change("a.rnc", text);
		CodeAction unresolved = extract(rnc, "a.rnc", new Position(1, 30)).get(0);
		// With EDITOR capabilities the action is offered without an edit; resolveCodeAction
		// computes it.
		assertNull(unresolved.getEdit());
		CodeAction resolved = rnc.documents().resolveCodeAction(unresolved).get();
		assertEquals("Extract define 'title'", resolved.getTitle());
		// the edit names the version the client edited to
		assertEquals(2, resolved.getEdit().getDocumentChanges().get(0).getLeft().getTextDocument().getVersion());
		// The snippet form marks the new name as tab stop ${0:title} and escapes the closing brace
		// of the moved body as '\}', and apply keeps the snippet text as written.
		assertEquals(extracted.replace("\ntitle =", "\n${0:title} =").replace("text }\n", "text \\}\n"),
				apply(text, resolved));

		// A separate subdirectory keeps the second server's documents apart from the first's.
		RNCServer eager = new RNCServer(dir.resolve("eager"), "{}", "{}");
		eager.open("a.rnc", text);
		assertEquals(extracted, apply(text, extract(eager, "a.rnc", new Position(1, 30)).get(0)));
		// the body of a define would only be renamed; a top-level pattern becomes the start
		eager.open("b.rnc", "foo = element foo { empty }\n");
		// Position (0, 10) lies in the body of define foo, where no extract action is offered.
		assertEquals(List.of(), extract(eager, "b.rnc", new Position(0, 10)));
		eager.open("c.rnc", "element foo { empty }\n");
		// A bare top-level element is moved into a define named after it and referenced from a new
		// start.
		assertEquals("start = foo\n\nfoo = element foo { empty }\n",
				apply("element foo { empty }\n", extract(eager, "c.rnc", new Position(0, 3)).get(0)));
	}

	@Test
	public void formattingWithScopedSettingsIsIdempotent() throws Exception {
		// The settings set no blank line between defines, as the expected text shows.
		RNCServer rnc = new RNCServer(dir, RNCServer.EDITOR, "{'rnc': {'format': {'blankLinesBetweenDefines': 0}}}");
		// the per-resource values are pulled from the client
		rnc.client.configuration = item -> Map.of("xml.format.tabSize", new JsonPrimitive(3),
				"xml.format.trimTrailingWhitespace", new JsonPrimitive(true),
				"xml.format.insertFinalNewline", new JsonPrimitive(true)).get(item.getSection());
		// The expected indent is three spaces: the tabSize of 3 pulled from the client is used,
		// not the 2 sent in the request.
		String formatted = format(rnc, "start=doc   \ndoc=element doc{element title{text}}\nfoo = element foo {}");
		assertEquals("start = doc\ndoc = element doc {\n   element title {\n      text\n   }\n}\n"
				+ "foo = element foo { }\n", formatted);
		// Formatting its own output gives the same text back.
		assertEquals(formatted, format(rnc, formatted));
		// An empty body spread over two lines collapses to '{ }', and a final newline is added.
		assertEquals("a = element a { }\n", format(rnc, "a = element a {\n}"));

		// Default settings: one blank line between defines and no final newline added.
		RNCServer defaults = new RNCServer(dir.resolve("defaults"), "{}", "{}");
		defaults.open("f.rnc", "start = a\na = element a { empty }");
		assertEquals("start = a\n\na = element a { empty }", RNCServer.apply("start = a\na = element a { empty }",
				defaults.documents().formatting(params(defaults)).get()));
		// an own-line comment after ',', '|' or '=' at a line end: one edit, indented as the line after it
		String commented = "start = doc\n\ndoc = element doc {\n  a,\n  # then b\n  b\n}\n\n"
				+ "b = element b {\n  a |\n  # or c\n  empty\n}\n\nc =\n  # comment\n  element c { empty }\n";
		// The input removes the blank lines and overindents the comments; formatting restores
		// both.
		assertEquals(commented, format(defaults, commented.replace("\n\n", "\n").replace("  #", "      #")));
		assertEquals(commented, format(defaults, commented));
		// a token after a comment's line break stays off the comment's line
		String afterComment = "start = doc\n\ndoc = element doc # the doc\n{ a # first\n  , b # last\n}\n";
		assertEquals(afterComment, format(defaults, afterComment));
	}

	// ---------- helpers

	private static List<CompletionItem> completion(RNCServer rnc, String name, int line, int character)
			throws Exception {
		// The completion result is read as a CompletionList through getRight.
		return rnc.documents().completion(new CompletionParams(rnc.id(name), new Position(line, character))).get()
				.getRight().getItems();
	}

	private static List<String> labels(RNCServer rnc, int line, int character) throws Exception {
		return labels(rnc, "c.rnc", line, character);
	}

	private static List<String> labels(RNCServer rnc, String name, int line, int character) throws Exception {
		return completion(rnc, name, line, character).stream().map(CompletionItem::getLabel).toList();
	}

	/**
	 * The documentation is read as markup content through getRight.
	 */
	private static String resolve(RNCServer rnc, CompletionItem item) throws Exception {
		return rnc.documents().resolveCompletionItem(item).get().getDocumentation().getRight().getValue();
	}

	/**
	 * Opens the text, asks the fix for the diagnostic of the code that the server published,
	 * applies it and checks that the diagnostic is gone.
	 */
	private static void assertQuickFix(RNCServer rnc, String text, String code, String title, String expected)
			throws Exception {
		// Every case reopens a.rnc, so each replaces the previous case's text.
		rnc.open("a.rnc", text);
		Diagnostic diagnostic = rnc.diagnostics("a.rnc").stream()
				.filter(d -> d.getCode() != null && code.equals(d.getCode().getLeft())).findFirst().orElseThrow();
		List<Either<org.eclipse.lsp4j.Command, CodeAction>> actions = rnc.documents().codeAction(new CodeActionParams(
				rnc.id("a.rnc"), diagnostic.getRange(), new CodeActionContext(List.of(diagnostic)))).get();
		CodeAction action = actions.stream().map(Either::getRight).filter(a -> a.getTitle().equals(title)).findFirst()
				.orElseThrow(() -> new AssertionError(title + " in " + actions));
		// The action must carry exactly the diagnostic it fixes.
		assertEquals(List.of(diagnostic), action.getDiagnostics());
		// No change was sent after opening, so the edit names version 1.
		assertEquals(1, action.getEdit().getDocumentChanges().get(0).getLeft().getTextDocument().getVersion());
		String fixed = apply(text, action);
		assertEquals(expected, fixed);
		// Only the fixed code must be gone; other diagnostics may remain.
		rnc.change("a.rnc", fixed);
		assertFalse(rnc.codes("a.rnc").contains(code), code + " after the fix");
	}

	private static List<CodeAction> extract(RNCServer rnc, String name, Position position) throws Exception {
		// An empty range and no diagnostics, so only refactorings such as extract define are
		// offered.
		return rnc.documents().codeAction(new CodeActionParams(rnc.id(name), new Range(position, position),
				new CodeActionContext(List.of()))).get().stream().map(Either::getRight).toList();
	}

	/** Applies the action's edit, with the snippet of a snippet edit as it is written. */
	private static String apply(String text, CodeAction action) throws Exception {
		// Only the first document change is applied.
		TextDocumentEdit edit = action.getEdit().getDocumentChanges().get(0).getLeft();
		// Plain edits pass through; a snippet edit becomes a plain edit whose text is the snippet
		// with its tab stops and escapes.
		return RNCServer.apply(text, edit.getEdits().stream()
				.map(e -> e.isLeft() ? e.getLeft() : new TextEdit(e.getRight().getRange(), e.getRight().getSnippet()
						.getValue()))
				.toList());
	}

	private static String format(RNCServer rnc, String text) throws Exception {
		// Always f.rnc, the document params addresses.
		rnc.open("f.rnc", text);
		List<? extends TextEdit> edits = rnc.documents().formatting(params(rnc)).get();
		// Each edit must start no earlier than the previous one ends; an end at 2:5 followed by a
		// start at 2:5 passes.
		for (int i = 1; i < edits.size(); i++) {
			Position end = edits.get(i - 1).getRange().getEnd();
			Position next = edits.get(i).getRange().getStart();
			// one edit per gap: LSP forbids overlapping edits
			assertTrue(end.getLine() < next.getLine()
					|| (end.getLine() == next.getLine() && end.getCharacter() <= next.getCharacter()), edits.toString());
		}
		return RNCServer.apply(text, edits);
	}

	private static DocumentFormattingParams params(RNCServer rnc) {
		// A tab size of 2 with spaces, as the request's formatting options.
		return new DocumentFormattingParams(rnc.id("f.rnc"), new FormattingOptions(2, true));
	}
}
