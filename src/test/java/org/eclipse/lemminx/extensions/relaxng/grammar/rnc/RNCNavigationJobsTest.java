/*
 * Checks diagnostics and navigation of .rnc documents through RNCServer, mostly on main.rnc, which
 * includes base.rnc and overrides its start. start writes both files before creating the server
 * and then opens main.rnc, so every test begins from the same files. Positions are line and
 * character pairs into MAIN, and the results are compared as codes, markdown strings, ranges,
 * names or edited text. The package-private range helper builds the expected ranges and is also
 * imported statically by RNCEditingJobsTest.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightKind;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentLinkParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.SelectionRangeParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagnostics and navigation jobs of .rnc documents through the server.
 */
public class RNCNavigationJobsTest {

	private static final String BASE = "start = element root { item* }\nitem = element item { text }\n";

	/**
	 * Lines of MAIN: 0 datatypes, 1 include, 2 overriding start, 3 closing brace, 4 to 6 define
	 * doc, 7 define title.
	 */
	private static final String MAIN = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"\n"
			+ "include \"base.rnc\" {\n  start = doc\n}\n" //
			+ "doc = element doc {\n  title, item, attribute id { xsd:ID }?\n}\n" //
			+ "title = element title { text }\n";

	@TempDir
	Path dir;

	/** Starts the server once the files are written, for the index to scan them. */
	private RNCServer start(String capabilities, String settings) throws Exception {
		// The files go on disk before the server exists, so its index can scan them when it
		// starts.
		Files.writeString(dir.resolve("base.rnc"), BASE);
		Files.writeString(dir.resolve("main.rnc"), MAIN);
		RNCServer rnc = new RNCServer(dir, capabilities, settings);
		rnc.open("main.rnc", MAIN);
		return rnc;
	}

	@Test
	public void diagnosticsOnOpenAndChange() throws Exception {
		RNCServer rnc = start(RNCServer.EDITOR, "{}");
		// 'titel' matches no define, and unused is defined but never referenced.
		rnc.open("a.rnc", "start = doc\ndoc = element doc { titel }\nunused = empty\n");
		assertEquals(List.of("undefined-pattern", "unused-define"), rnc.codes("a.rnc"));
		// Index 1 follows the order of the codes above; the range covers just the name 'unused',
		// characters 0 to 6.
		Diagnostic unused = rnc.diagnostics("a.rnc").get(1);
		assertEquals(range(2, 0, 2, 6), unused.getRange());
		assertEquals(DiagnosticSeverity.Hint, unused.getSeverity());
		assertEquals(List.of(DiagnosticTag.Unnecessary), unused.getTags());

		// Each change replaces the whole text, so only the new text's problems are reported.
		rnc.change("a.rnc", "doc = element doc { empty }\n");
		assertEquals(List.of("missing-start-element"), rnc.codes("a.rnc"));
		rnc.change("a.rnc", "start = element doc {\n");
		assertEquals(List.of("unclosed-block"), rnc.codes("a.rnc"));
		rnc.change("a.rnc", "include \"none.rnc\"\n");
		assertEquals(List.of("file-not-found"), rnc.codes("a.rnc"));
		// The errors of a.rnc leave main.rnc without diagnostics.
		assertEquals(List.of(), rnc.codes("main.rnc"));
	}

	@Test
	public void hoverShowsDefineDatatypeIncludeAndKeyword() throws Exception {
		RNCServer rnc = start(RNCServer.EDITOR, "{}");
		// Position (5, 3) is the reference title in doc, and its hover shows the define.
		assertEquals("```rnc\ntitle = element title { text }\n```", hover(rnc, 5, 3));
		assertEquals("A unique identifier (an NCName) within the document.", hover(rnc, 5, 33));
		// Hovering the include keyword lists the included defines: start is struck through as
		// overridden and item is inherited.
		assertEquals("**include** `base.rnc`\n\n**Definitions from included file:**\n\n"
				+ "- ~~`start`~~ \u2014 *overridden*\n- `item` \u2014 inherited\n", hover(rnc, 1, 2));
		assertEquals("An element with a name and a content pattern: 'element name { pattern }'.", hover(rnc, 4, 8));
	}

	@Test
	public void definitionHighlightReferencesAndRename() throws Exception {
		RNCServer rnc = start(RNCServer.EDITOR, "{}");
		LocationLink intoInclude = rnc.documents()
				.definition(new DefinitionParams(rnc.id("main.rnc"), new Position(5, 10))).get().getRight().get(0);
		assertEquals(rnc.uri("base.rnc"), intoInclude.getTargetUri());
		assertEquals(range(1, 0, 1, 4), intoInclude.getTargetSelectionRange());
		LocationLink local = rnc.documents().definition(new DefinitionParams(rnc.id("main.rnc"), new Position(5, 3)))
				.get().getRight().get(0);
		assertEquals(range(7, 0, 7, 5), local.getTargetRange());

		List<? extends DocumentHighlight> highlights = rnc.documents()
				.documentHighlight(new DocumentHighlightParams(rnc.id("main.rnc"), new Position(7, 1))).get();
		// The define's name is the Write highlight and its use in doc the Read one.
		assertEquals(List.of(new DocumentHighlight(range(7, 0, 7, 5), DocumentHighlightKind.Write),
				new DocumentHighlight(range(5, 2, 5, 7), DocumentHighlightKind.Read)), highlights);
		// includeDeclaration is false, so the define itself is left out.
		List<? extends Location> references = rnc.documents().references(
				new ReferenceParams(rnc.id("main.rnc"), new Position(7, 1), new ReferenceContext(false))).get();
		assertEquals(List.of(new Location(rnc.uri("main.rnc"), range(5, 2, 5, 7))), references);

		assertEquals(range(5, 2, 5, 7), rnc.documents()
				.prepareRename(new PrepareRenameParams(rnc.id("main.rnc"), new Position(5, 4))).get().getSecond()
				.getRange());
		// Renaming from the define changes both the define and its reference.
		List<TextEdit> edits = rnc.documents()
				.rename(new RenameParams(rnc.id("main.rnc"), new Position(7, 1), "heading")).get().getChanges()
				.get(rnc.uri("main.rnc"));
		// The expected text replaces every title and then restores the element name, which the
		// rename does not touch.
		assertEquals(MAIN.replace("title", "heading").replace("element heading", "element title"),
				RNCServer.apply(MAIN, edits));
	}

	@Test
	public void symbolsFoldingSelectionRangesAndLinks() throws Exception {
		RNCServer rnc = start(RNCServer.EDITOR, "{}");
		// EDITOR capabilities give hierarchical symbols, read through getRight.
		List<DocumentSymbol> symbols = rnc.documents().documentSymbol(new DocumentSymbolParams(rnc.id("main.rnc")))
				.get().stream().map(Either::getRight).toList();
		// The include is named by its file, and the start inside its body is not a top-level
		// symbol.
		assertEquals(List.of("datatypes xsd", "base.rnc", "doc", "title"), names(symbols));
		assertEquals(List.of("element doc"), names(symbols.get(2).getChildren()));
		assertEquals(List.of("attribute id"), names(symbols.get(2).getChildren().get(0).getChildren()));

		List<FoldingRange> foldings = rnc.documents().foldingRange(new FoldingRangeRequestParams(rnc.id("main.rnc")))
				.get();
		assertEquals(List.of("1-3", "4-6"),
				foldings.stream().map(f -> f.getStartLine() + "-" + f.getEndLine()).toList());

		SelectionRange selection = rnc.documents()
				.selectionRange(new SelectionRangeParams(rnc.id("main.rnc"), List.of(new Position(5, 3)))).get().get(0);
		assertEquals(range(5, 2, 5, 7), selection.getRange());
		// Two levels up from the name is the element pattern, from 'element' at character 6 to the
		// closing brace, and one more level up is the whole define.
		assertEquals(range(4, 6, 6, 1), selection.getParent().getParent().getRange());
		assertEquals(range(4, 0, 6, 1), selection.getParent().getParent().getParent().getRange());

		List<DocumentLink> links = rnc.documents().documentLink(new DocumentLinkParams(rnc.id("main.rnc"))).get();
		// The link covers base.rnc without its quotes, characters 9 to 17.
		assertEquals(List.of(new DocumentLink(range(1, 9, 1, 17), rnc.uri("base.rnc"))), links);

		// With '{}' capabilities the symbols come flat, as SymbolInformation through getLeft, with
		// the same names.
		RNCServer flat = new RNCServer(dir.resolve("flat"), "{}", "{}");
		flat.write("base.rnc", BASE);
		flat.open("main.rnc", MAIN);
		List<SymbolInformation> informations = flat.documents()
				.documentSymbol(new DocumentSymbolParams(flat.id("main.rnc"))).get().stream().map(Either::getLeft)
				.toList();
		assertEquals(List.of("datatypes xsd", "base.rnc", "doc", "title"),
				informations.stream().map(SymbolInformation::getName).toList());
	}

	@Test
	public void codeLensesAndReferencesFromOtherFilesThroughTheIndex() throws Exception {
		// This setting turns on the workspace index, which the cross-file counts below rely on.
		RNCServer rnc = start(RNCServer.EDITOR, "{'xml': {'workspaceIndex': {'enabled': true}}}");
		rnc.open("base.rnc", BASE);
		List<? extends CodeLens> lenses = List.of();
		// The lenses rely on the index, which fills asynchronously; this polls up to 200 times 25
		// ms until two lenses appear.
		for (int i = 0; i < 200 && lenses.size() < 2; i++) {
			Thread.sleep(25);
			lenses = rnc.documents().codeLens(new CodeLensParams(rnc.id("base.rnc"))).get();
		}
		// the file-level lens counts the include of main.rnc, the define lens the use in start
		assertEquals(List.of("0:0 1 reference", "1:0 1 reference"), lenses.stream()
				.map(l -> l.getRange().getStart().getLine() + ":" + l.getRange().getStart().getCharacter() + " "
						+ l.getCommand().getTitle())
				.toList());
		// From (0, 2) in base.rnc, with the declaration included, the only result is the include
		// literal in main.rnc.
		List<? extends Location> references = rnc.documents().references(
				new ReferenceParams(rnc.id("base.rnc"), new Position(0, 2), new ReferenceContext(true))).get();
		assertEquals(List.of(new Location(rnc.uri("main.rnc"), range(1, 9, 1, 17))), references);
	}

	@Test
	public void inlayHintShowsTheIncludedStart() throws Exception {
		RNCServer rnc = start(RNCServer.EDITOR, "{}");
		rnc.open("user.rnc", "include \"base.rnc\"\nextra = element extra { item }\n");
		List<InlayHint> hints = rnc.documents()
				.inlayHint(new InlayHintParams(rnc.id("user.rnc"), range(0, 0, 2, 0))).get();
		assertEquals(1, hints.size());
		// Character 18 is the end of the include line, where the hint shows the start inherited
		// from base.rnc.
		assertEquals(new Position(0, 18), hints.get(0).getPosition());
		assertEquals("start = element root { item* }", hints.get(0).getLabel().getLeft());
		// main.rnc overrides start in its include
		assertEquals(List.of(), rnc.documents().inlayHint(new InlayHintParams(rnc.id("main.rnc"), range(0, 0, 8, 0)))
				.get());
	}

	private static String hover(RNCServer rnc, int line, int character) throws Exception {
		return rnc.documents().hover(new HoverParams(rnc.id("main.rnc"), new Position(line, character))).get()
				.getContents().getRight().getValue();
	}

	private static List<String> names(List<DocumentSymbol> symbols) {
		return symbols.stream().map(DocumentSymbol::getName).collect(Collectors.toList());
	}

	/**
	 * Builds a range from start and end line and character, in that order.
	 */
	static Range range(int line, int character, int endLine, int endCharacter) {
		return new Range(new Position(line, character), new Position(endLine, endCharacter));
	}
}
