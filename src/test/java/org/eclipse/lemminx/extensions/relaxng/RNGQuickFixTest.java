/*
 * Drives the language server end to end for .rng grammars, one case after another on a single
 * server and client. Each case fills the template and opens it as a new numbered file in the
 * temporary directory. It waits for the published diagnostics and checks that the diagnostic of
 * the expected code covers the expected text. It then asks for the code actions of that
 * diagnostic, applies the titled action's edit and opens the result again, expecting no diagnostic
 * of that code. The counter files is shared by the helpers: open takes the next number, and
 * codeActions addresses the document just opened as files - 1, so open must run first there.
 */
package org.eclipse.lemminx.extensions.relaxng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The check of RELAX NG grammars in XML syntax (.rng) and its quick fixes, through the server: a
 * grammar, the diagnostic published for it with its code and range, the code action for it, the
 * edited text, and the edited text checked again without a diagnostic of that code.
 */
public class RNGQuickFixTest {

	/**
	 * String.format fills the first %s with the pattern inside the start element 'a', and the
	 * second with extra grammar content after start, such as a second element definition.
	 */
	private static final String GRAMMAR = "<grammar xmlns='http://relaxng.org/ns/structure/1.0'"
			+ " datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>\n<start>\n<element name='a'>\n%s\n"
			+ "</element>\n</start>\n%s</grammar>";

	/**
	 * JUnit creates a fresh directory for the test, and every numbered .rng URI resolves inside
	 * it.
	 */
	@TempDir
	Path dir;

	/**
	 * Count of documents opened so far; every open gets its own URI, so the reopened edited text
	 * never shares a diagnostics entry with the text it came from.
	 */
	private int files;

	@Test
	public void eachQuickFixClearsItsDiagnostic() throws Exception {
		// Each row is read by index: c[0] pattern, c[1] extra content, c[2] code, c[3] text the
		// diagnostic range must cover, c[4] action title, c[5] text the edit replaces, c[6] its
		// replacement. The expected text uses String.replace, which changes every occurrence, so
		// c[5] must appear in the filled template only where the edit lands; '<start/>' appears
		// once, apart from the '<start>' of the template.
		String[][] cases = { // pattern, grammar content, code, text of its range, action, replaced text, by
				// expected_defineCodeAction
				{ "<text/>", "<element name='b'><text/></element>\n", "expected_define", "element", "Replace with 'div'",
						"<element name='b'><text/></element>", "<div></div>" },
				// expected_patternCodeAction
				{ "<start/>", "", "expected_pattern", "start", "Replace with 'text'", "<start/>", "<text />" },
				// any_name_except_contains_any_nameCodeAction
				{ "<attribute><anyName><except><anyName/></except></anyName></attribute>", "",
						"any_name_except_contains_any_name", "anyName", "Replace with 'nsName'", "<anyName/>",
						"<nsName ns=\"\" />" },
				// ns_name_except_contains_any_nameCodeAction
				{ "<attribute><nsName ns='x'><except><anyName/></except></nsName></attribute>", "",
						"ns_name_except_contains_any_name", "anyName", "Replace with 'name'", "<anyName/>",
						"<name></name>" },
				// RNGReplaceDatatypeCodeAction: the types of the library in scope
				{ "<data type='integr'/>", "", "unrecognized_datatype", "'integr'", "Replace with 'integer'", "'integr'",
						"\"integer\"" } };
		TestLanguageClient client = new TestLanguageClient();
		XMLLanguageServer server = start(client);
		for (String[] c : cases) {
			String text = String.format(GRAMMAR, c[0], c[1]);
			List<CodeAction> actions = codeActions(server, client, text, c[2], c[3]);
			// Only the first action with exactly this title is used; if there is none, the
			// assertion message lists all titles offered.
			CodeAction action = actions.stream().filter(a -> c[4].equals(a.getTitle())).findFirst().orElse(null);
			assertNotNull(action, titles(actions));
			// Only the first edit of the first document change is applied, and the next line
			// checks that it alone gives the expected text.
			String edited = apply(text, action.getEdit().getDocumentChanges().get(0).getLeft().getEdits().get(0));
			assertEquals(text.replace(c[5], c[6]), edited);
			// The filter keeps only codes equal to c[2], so '[]' means that code is gone;
			// diagnostics of other codes may remain.
			assertEquals("[]", codes(open(server, client, edited), c[2]), edited);
		}
		// the library of the nearest datatypeLibrary: the built-in one
		assertEquals("Replace with 'string', Replace with 'token'", titles(codeActions(server, client,
				String.format(GRAMMAR, "<data type='strin' datatypeLibrary=''/>", ""), "unrecognized_datatype", "'strin'")));
	}

	// ---------- helpers

	private static XMLLanguageServer start(TestLanguageClient client) throws Exception {
		XMLLanguageServer server = new XMLLanguageServer();
		server.setClient(client);
		// get() waits for the initialize result before the initialized notification is sent, the
		// order LSP requires.
		server.initialize(new InitializeParams()).get();
		server.initialized(new InitializedParams());
		return server;
	}

	/**
	 * Opens the grammar, checks the range of its diagnostic of the code and returns its code
	 * actions.
	 */
	private List<CodeAction> codeActions(XMLLanguageServer server, TestLanguageClient client, String text,
			String code, String rangeText) throws Exception {
		// open increments files, so uri(files - 1) below names this same document.
		List<Diagnostic> diagnostics = open(server, client, text);
		// Diagnostics without a code are skipped; if none matches, the error message lists every
		// code published.
		Diagnostic diagnostic = diagnostics.stream().filter(d -> d.getCode() != null && code.equals(d.getCode().getLeft()))
				.findFirst().orElseThrow(() -> new AssertionError(codes(diagnostics, null)));
		// Converts the diagnostic's line and character positions into offsets of the text, so the
		// covered substring can be compared.
		TextDocument document = new TextDocument(text, "");
		assertEquals(rangeText, text.substring(document.offsetAt(diagnostic.getRange().getStart()),
				document.offsetAt(diagnostic.getRange().getEnd())));
		// Every entry of the result is read through getRight as a CodeAction.
		return server.getTextDocumentService()
				.codeAction(new CodeActionParams(new TextDocumentIdentifier(uri(files - 1)), diagnostic.getRange(),
						new CodeActionContext(List.of(diagnostic))))
				.get().stream().map(Either::getRight).collect(Collectors.toList());
	}

	private static String apply(String text, Either<TextEdit, ?> edit) throws Exception {
		// Offsets are computed on the unedited text, so the single edit's range maps directly into
		// it.
		TextDocument document = new TextDocument(text, "");
		return new StringBuilder(text).replace(document.offsetAt(edit.getLeft().getRange().getStart()),
				document.offsetAt(edit.getLeft().getRange().getEnd()), edit.getLeft().getNewText()).toString();
	}

	/**
	 * Opens the text in a new .rng file and waits for its diagnostics.
	 */
	private List<Diagnostic> open(XMLLanguageServer server, TestLanguageClient client, String text) throws Exception {
		// The post-increment returns the URI numbered before the count goes up: the first call
		// opens 0.rng, the next 1.rng.
		String uri = uri(files++);
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, text)));
		// Diagnostics arrive asynchronously; this waits up to 200 times 20 ms, about four seconds,
		// for the client to record an entry for this URI.
		for (int i = 0; i < 200 && !client.diagnostics.containsKey(uri); i++) {
			Thread.sleep(20);
		}
		return client.diagnostics.get(uri).getDiagnostics();
	}

	private String uri(int file) {
		return dir.resolve(file + ".rng").toUri().toString();
	}

	private static String titles(List<CodeAction> actions) {
		return actions.stream().map(CodeAction::getTitle).collect(Collectors.joining(", "));
	}

	/**
	 * With a null code every code is kept; a diagnostic without a code prints as '-', for example
	 * '[-, expected_pattern]'.
	 */
	private static String codes(List<Diagnostic> diagnostics, String code) {
		return diagnostics.stream().map(d -> d.getCode() != null ? d.getCode().getLeft() : "-")
				.filter(c -> code == null || code.equals(c)).collect(Collectors.toList()).toString();
	}
}
