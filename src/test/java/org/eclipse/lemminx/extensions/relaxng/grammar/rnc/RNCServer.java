/*
 * Runs a real XMLLanguageServer in process, backed by a TestLanguageClient that records published
 * diagnostics by URI and answers configuration requests from the given settings. The constructor
 * must run first: it connects the client, sends initialize and waits for it, then sends
 * initialized. Documents are written to disk under the workspace folder as well as opened, so the
 * file and the open text match. Both open and change clear the stored diagnostics for the URI
 * before notifying the server, so diagnostics() waits for a fresh publication instead of returning
 * an earlier one. One version counter is shared by all documents.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.services.TextDocumentService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Test helper: starts the server on a folder with the given client capabilities and settings,
 * writes and opens .rnc documents, waits for their diagnostics and applies returned edits.
 */
class RNCServer {

	/** An editor's capabilities: snippets, markdown, hierarchy, resolve, snippet edits, tags. */
	static final String EDITOR = "{'workspace': {'configuration': true, 'workspaceEdit': {'snippetEditSupport': true}},"
			+ "'textDocument': {'completion': {'completionItem': {'snippetSupport': true,"
			+ "'documentationFormat': ['markdown']}}, 'hover': {'contentFormat': ['markdown']},"
			+ "'documentSymbol': {'hierarchicalDocumentSymbolSupport': true},"
			+ "'codeAction': {'resolveSupport': {'properties': ['edit']}},"
			+ "'publishDiagnostics': {'tagSupport': {'valueSet': [1, 2]}}}}";

	private static final Gson GSON = new MessageJsonHandler(Map.of()).getGson();

	final XMLLanguageServer server = new XMLLanguageServer();

	final TestLanguageClient client = new TestLanguageClient();

	private final Path dir;

	/**
	 * Matches the version 1 sent by didOpen; each change pre-increments it, so the first change
	 * sends 2, even when the change is to a different document.
	 */
	private int version = 1;

	/**
	 * @param settings the client's {"xml": ..., "rnc": ...}, also its answers to
	 *                 workspace/configuration
	 */
	RNCServer(Path dir, String capabilities, String settings) throws Exception {
		this.dir = dir;
		JsonObject json = JsonParser.parseString(settings).getAsJsonObject();
		// Answers a section by walking its dotted path, so "rnc.x" reads json.rnc.x; a missing
		// step or a non-object value yields null.
		client.configuration = item -> {
			JsonElement value = json;
			for (String part : item.getSection().split("\\.")) {
				value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(part) : null;
			}
			return value;
		};
		server.setClient(client);
		InitializeParams params = new InitializeParams();
		params.setCapabilities(GSON.fromJson(capabilities, ClientCapabilities.class));
		params.setWorkspaceFolders(List.of(new WorkspaceFolder(dir.toUri().toString(), "ws")));
		// The same settings are wrapped under a "settings" key in the initialization options.
		params.setInitializationOptions(JsonParser.parseString("{'settings': " + settings + "}"));
		// get() blocks until initialize completes, so initialized is never sent before it.
		server.initialize(params).get();
		server.initialized(new InitializedParams());
	}

	TextDocumentService documents() {
		return server.getTextDocumentService();
	}

	String uri(String name) {
		return dir.resolve(name).toUri().toString();
	}

	TextDocumentIdentifier id(String name) {
		return new TextDocumentIdentifier(uri(name));
	}

	void write(String name, String text) throws IOException {
		// Parent directories are created so names like "sub/a.rnc" can be written.
		Files.createDirectories(dir.resolve(name).getParent());
		Files.writeString(dir.resolve(name), text);
	}

	/** Writes the file and opens it. */
	void open(String name, String text) throws IOException {
		write(name, text);
		// Removed before didOpen so that the result of an earlier open is not taken as the new
		// diagnostics.
		client.diagnostics.remove(uri(name));
		documents().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri(name), "rnc", 1, text)));
	}

	void change(String name, String text) {
		client.diagnostics.remove(uri(name));
		// A change event without a range replaces the whole document text.
		documents().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri(name), ++version),
				List.of(new TextDocumentContentChangeEvent(text))));
	}

	/** Waits for the diagnostics published for the document since it was opened or changed. */
	List<Diagnostic> diagnostics(String name) throws InterruptedException {
		// Polls at most 200 times, 25 ms apart, so it gives up after about 5 seconds.
		for (int i = 0; i < 200 && !client.diagnostics.containsKey(uri(name)); i++) {
			Thread.sleep(25);
		}
		PublishDiagnosticsParams params = client.diagnostics.get(uri(name));
		// Fails the test when nothing was published in that time.
		assertNotNull(params, "diagnostics of " + name);
		return params.getDiagnostics();
	}

	/** The codes of the diagnostics, in order. */
	List<String> codes(String name) throws InterruptedException {
		// Diagnostics without a code map to null, so positions in the list still match the
		// diagnostics.
		return diagnostics(name).stream().map(d -> d.getCode() != null ? d.getCode().getLeft() : null).toList();
	}

	/** Applies edits that do not overlap, as a client does. */
	static String apply(String text, List<? extends TextEdit> edits) throws BadLocationException {
		TextDocument document = new TextDocument(text, "a.rnc");
		StringBuilder result = new StringBuilder(text);
		// Sorting by start in descending order applies later edits first, so earlier offsets stay
		// valid; edits at 0:2 and 0:5 are applied as 0:5, then 0:2.
		List<? extends TextEdit> sorted = edits.stream().sorted(Comparator
				.comparing((TextEdit e) -> e.getRange().getStart().getLine())
				.thenComparing(e -> e.getRange().getStart().getCharacter()).reversed()).toList();
		for (TextEdit edit : sorted) {
			// Offsets are computed on the original text, which still holds because every earlier
			// replacement lies after this edit's range.
			result.replace(document.offsetAt(edit.getRange().getStart()), document.offsetAt(edit.getRange().getEnd()),
					edit.getNewText());
		}
		return result.toString();
	}
}
