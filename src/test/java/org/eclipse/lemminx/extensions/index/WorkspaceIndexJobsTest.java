/*
 * Checks the workspace index through a language server. Before each test, a ws folder is written
 * with schema.xsd and three files that reference it: a.xml, sub/b.xml and node_modules/c.xml. A
 * catalog outside ws supplies the public id that b.xml uses in its DOCTYPE. start initializes the
 * server with ws as its only folder, the given xml settings, and client capabilities for code lens
 * refresh, watched files and work done progress, opening schema.xsd between initialize and
 * initialized. startIndexed then waits for the code lens refresh that follows a finished scan,
 * after which tests ask for references, code lenses and renames. The last two tests use
 * WorkspaceIndex and BloomFilter directly.
 */
package org.eclipse.lemminx.extensions.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.FileRename;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameFilesParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.WorkspaceFoldersChangeEvent;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

/**
 * The workspace index jobs through the server, on a folder with a grammar, two XML files that use
 * it (one also by a catalog public id), a file in an excluded folder and a catalog outside the
 * folder; then the rules they rest on.
 */
public class WorkspaceIndexJobsTest {

	/**
	 * The xsi namespace declaration that every XML file here needs for its schema location.
	 */
	private static final String XSI = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

	@TempDir
	Path dir;

	/**
	 * The workspace folder, set before each test and used to read and resolve files inside it.
	 */
	private Path ws;

	/**
	 * One test replaces this before start with a client that blocks progress; start always uses
	 * whatever is here.
	 */
	private TestLanguageClient client;

	private XMLLanguageServer server;

	/**
	 * Runs before each test in a fresh temporary folder. The n.dtd and u.xsd named by the catalog
	 * are never written.
	 */
	@BeforeEach
	public void writeFiles() throws IOException {
		ws = dir.resolve("ws");
		write("ws/schema.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n<xs:element name=\"note\"/>\n</xs:schema>");
		write("ws/a.xml", "<note " + XSI + "\n  xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>");
		write("ws/sub/b.xml", "<!DOCTYPE note PUBLIC \"-//T//N\" \"n.dtd\">\n<note " + XSI
				+ " xsi:noNamespaceSchemaLocation=\"../schema.xsd\"/>");
		write("ws/node_modules/c.xml", "<note " + XSI + " xsi:noNamespaceSchemaLocation=\"../schema.xsd\"/>");
		write("catalog.xml", "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n"
				+ "  <public publicId=\"-//T//N\" uri=\"n.dtd\"/>\n  <uri name=\"urn:unused\" uri=\"u.xsd\"/>\n</catalog>");
	}

	@Test
	public void scanIndexesFoldersAndCatalogsWithProgressThenRefreshesCodeLenses() throws Exception {
		// The catalog lives outside ws, so it is indexed only because the setting names it.
		startIndexed("{\"workspaceIndex\": {\"enabled\": true}, \"catalogs\": [\"" + path("catalog.xml") + "\"]}");
		// schema, a, b and the catalog; node_modules is excluded by default
		assertEquals(4, index().size());
		// Requests are recorded as method names, with the progress kind appended for progress
		// notifications, so their order can be checked by index.
		List<String> requests = client.requests;
		assertTrue(requests.indexOf("window/workDoneProgress/create") < requests.indexOf("$/progress begin"));
		assertTrue(requests.indexOf("$/progress begin") < requests.indexOf("$/progress end"));
		assertTrue(requests.indexOf("$/progress end") < requests.indexOf("workspace/codeLens/refresh"));
		// The watcher registration relies on the dynamic registration support for watched files
		// declared in start.
		assertTrue(requests.contains("client/registerCapability workspace/didChangeWatchedFiles"));
	}

	@Test
	public void referencesToGrammarFromGrammarAndFromReferenceValueUseLiveText() throws Exception {
		startIndexed("{\"workspaceIndex\": {\"enabled\": true}}");
		open("ws/a.xml", "\n\n<note " + XSI + " xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>");
		Map<String, Integer> expected = Map.of(uri("ws/a.xml"), 2, uri("ws/sub/b.xml"), 1);
		assertEquals(expected, references("ws/schema.xsd", 1, 3));
		assertEquals(expected, references("ws/a.xml", 2, 93));
	}

	@Test
	public void referencesToGrammarAskedDuringScanWaitForIt() throws Exception {
		// The override runs on the thread that sends progress, the scan's own thread. Awaiting the
		// latch there stalls the scan after it has begun.
		CountDownLatch held = new CountDownLatch(1);
		client = new TestLanguageClient() {
			@Override
			public void notifyProgress(ProgressParams params) {
				super.notifyProgress(params);
				// the scan's own thread sends its progress: hold it at the first one
				try {
					held.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		start("{\"workspaceIndex\": {\"enabled\": true}}");
		// Waits until the scan has begun, so the request below is sent while the scan is held.
		awaitRequest("$/progress begin");
		CompletableFuture<List<? extends Location>> references = documents().references(new ReferenceParams(
				new TextDocumentIdentifier(uri("ws/schema.xsd")), new Position(0, 1), new ReferenceContext(true)));
		// While the scan is held, the references request must not finish within 500 ms. Releasing
		// the latch lets the scan end and the request complete with both files.
		assertThrows(TimeoutException.class, () -> references.get(500, TimeUnit.MILLISECONDS));
		held.countDown();
		assertEquals(Set.of(uri("ws/a.xml"), uri("ws/sub/b.xml")),
				references.get(10, TimeUnit.SECONDS).stream().map(Location::getUri).collect(Collectors.toSet()));
	}

	@Test
	public void codeLensCountsReferencesToGrammar() throws Exception {
		startIndexed("{\"workspaceIndex\": {\"enabled\": true}}");
		List<? extends CodeLens> lenses = codeLens("ws/schema.xsd");
		// One lens on the grammar, counting a.xml and sub/b.xml; c.xml in node_modules is not
		// indexed.
		assertEquals(1, lenses.size());
		assertEquals("2 references", lenses.get(0).getCommand().getTitle());
		assertEquals("xml.show.references", lenses.get(0).getCommand().getCommand());
		// The lens command carries the grammar URI and position (0,1), inside the root tag name,
		// the same position used elsewhere for references.
		assertEquals(List.of(uri("ws/schema.xsd"), new Position(0, 1)), lenses.get(0).getCommand().getArguments());

		// With codeLens disabled in the settings, no lens is returned even though the index stays
		// enabled.
		configure("{\"workspaceIndex\": {\"enabled\": true}, \"codeLens\": {\"enabled\": false}}");
		assertEquals(List.of(), codeLens("ws/schema.xsd"));
	}

	@Test
	public void willRenameFilesRewritesEveryReference() throws Exception {
		// A fourth referencing file, bound by xml-model with a fragment, is written before start
		// so the scan finds it.
		write("ws/d.xml", "<?xml-model href=\"schema.xsd#n\"?>\n<note/>");
		startIndexed("{\"workspaceIndex\": {\"enabled\": true}}");
		// Renaming the grammar into a subfolder gives each referencing file one edit, with the new
		// path relative to that file: "grammars/main.xsd" from ws, and "../grammars/main.xsd" from
		// ws/sub.
		WorkspaceEdit edit = server.getWorkspaceService().willRenameFiles(new RenameFilesParams(
				List.of(new FileRename(uri("ws/schema.xsd"), uri("ws/grammars/main.xsd"))))).get();
		// the fragment is kept
		assertEquals(Map.of(uri("ws/a.xml"), "grammars/main.xsd", uri("ws/sub/b.xml"), "../grammars/main.xsd",
				uri("ws/d.xml"), "grammars/main.xsd#n"), newTexts(edit));
	}

	@Test
	public void catalogEntryReferencesCodeLensAndRename() throws Exception {
		startIndexed("{\"workspaceIndex\": {\"enabled\": true}, \"catalogs\": [\"" + path("catalog.xml") + "\"]}");
		open("catalog.xml", Files.readString(dir.resolve("catalog.xml")));
		assertEquals(Map.of(uri("ws/sub/b.xml"), 0), references("catalog.xml", 1, 5));

		List<? extends CodeLens> lenses = codeLens("catalog.xml");
		assertEquals(1, lenses.size());
		assertEquals("1 reference", lenses.get(0).getCommand().getTitle());
		// The lens starts at the public element name, column 3, after two spaces and '<'.
		assertEquals(new Position(1, 3), lenses.get(0).getRange().getStart());

		TextDocumentIdentifier catalog = new TextDocumentIdentifier(uri("catalog.xml"));
		Position inPublicId = new Position(1, 22);
		assertEquals(new Range(new Position(1, 20), new Position(1, 27)),
				documents().prepareRename(new PrepareRenameParams(catalog, inPublicId)).get().getFirst());
		WorkspaceEdit edit = documents().rename(new RenameParams(catalog, inPublicId, "-//T//M")).get();
		// One rename edits both the catalog entry and the public id in b.xml.
		assertEquals(Map.of(uri("catalog.xml"), "-//T//M", uri("ws/sub/b.xml"), "-//T//M"), newTexts(edit));
		// In b.xml's DOCTYPE the id starts at column 23, after '<!DOCTYPE note PUBLIC "', and ends
		// at 30, again without quotes.
		assertEquals(new Range(new Position(0, 23), new Position(0, 30)),
				edit.getChanges().get(uri("ws/sub/b.xml")).get(0).getRange());
	}

	@Test
	public void saveWatchedFilesFoldersAndSettingsKeepIndexUpToDate() throws Exception {
		startIndexed("{\"workspaceIndex\": {\"enabled\": true}}");
		open("ws/a.xml", Files.readString(ws.resolve("a.xml")));
		// Cleared so the next assertion sees only what the save sends: a single code lens refresh.
		client.requests.clear();
		documents().didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(uri("ws/a.xml"))));
		assertEquals(List.of("workspace/codeLens/refresh"), client.requests);

		// A deleted watched file leaves the index, so only b.xml still references the grammar.
		server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
				List.of(new FileEvent(uri("ws/a.xml"), FileChangeType.Deleted))));
		assertEquals(Set.of(uri("ws/sub/b.xml")), references("ws/schema.xsd", 0, 1).keySet());

		client.requests.clear();
		// node_modules is skipped inside ws, but once added as a workspace folder of its own it is
		// scanned. c.xml joins the references after the refresh marks the end of the scan.
		server.getWorkspaceService().didChangeWorkspaceFolders(new DidChangeWorkspaceFoldersParams(
				new WorkspaceFoldersChangeEvent(List.of(folder("ws/node_modules")), List.of())));
		awaitRequest("workspace/codeLens/refresh");
		assertEquals(Set.of(uri("ws/sub/b.xml"), uri("ws/node_modules/c.xml")),
				references("ws/schema.xsd", 0, 1).keySet());

		configure("{\"workspaceIndex\": {\"enabled\": false}}");
		// Disabling the index empties it, and references return an empty map without waiting for
		// any scan.
		assertEquals(0, index().size());
		// no scan to wait for
		assertEquals(Map.of(), references("ws/schema.xsd", 0, 1));

		// a folder removed and added back while disabled is scanned on enabling
		List<WorkspaceFolder> nodeModules = List.of(folder("ws/node_modules"));
		server.getWorkspaceService().didChangeWorkspaceFolders(new DidChangeWorkspaceFoldersParams(
				new WorkspaceFoldersChangeEvent(nodeModules, nodeModules)));
		client.requests.clear();
		configure("{\"workspaceIndex\": {\"enabled\": true}}");
		awaitRequest("workspace/codeLens/refresh");
		// a.xml is back because it is read from disk again; only a deletion event removed it
		// earlier, and the file is still there.
		assertEquals(Set.of(uri("ws/a.xml"), uri("ws/sub/b.xml"), uri("ws/node_modules/c.xml")),
				references("ws/schema.xsd", 0, 1).keySet());
	}

	@Test
	public void excludeDirectoriesReplaceTheDefaults() throws Exception {
		// The given list replaces the default exclusions rather than adding to them: sub is
		// skipped and node_modules is scanned.
		startIndexed("{\"workspaceIndex\": {\"enabled\": true, \"excludeDirectories\": [\"sub\"]}}");
		assertEquals(Set.of(uri("ws/a.xml"), uri("ws/node_modules/c.xml")),
				references("ws/schema.xsd", 0, 1).keySet());
	}

	@Test
	public void headLimitReadsOnlyTheHeadAndKeepsFileAsCandidate() throws Exception {
		// The leading comment takes 107 characters (4 + 100 + 3), so a head of 50 characters ends
		// inside it, before the schema reference.
		Path file = write("ws/long.xml", "<!--" + "x".repeat(100) + "-->\n<note " + XSI
				+ " xsi:noNamespaceSchemaLocation=\"schema.xsd\"/>");
		WorkspaceIndex index = new WorkspaceIndex();
		// the longest pattern decides
		index.setHeadLimits(Map.of("**/ws/*.xml", "50", "*.xml", "1MB"));
		// Read only up to the head limit, the file is not fully indexed. No reference is found,
		// yet findReferencingFiles still lists the file as a candidate for a name it was never
		// seen to contain.
		assertFalse(index.indexFile(file));
		assertEquals(Map.of(), index.getReferencesTo(ws.resolve("schema.xsd")));
		assertEquals(List.of(file.toUri().toString()), index.findReferencingFiles("not-in-the-head"));
		// endings with alternatives
		index.setHeadLimits(Map.of("*.{xml,xsd}", "50"));
		assertFalse(index.indexFile(file));
		index.setHeadLimits(Map.of("**/ws/*.{xml,xsd}", "50"));
		assertFalse(index.indexFile(file));

		// A limit for xsd files alone does not apply here, so the whole file is read. Indexing
		// completes, the reference is found, and the unseen name rules the file out.
		index.setHeadLimits(Map.of("*.xsd", "50"));
		assertTrue(index.indexFile(file));
		assertEquals(Set.of(file.toUri().toString()), index.getReferencesTo(ws.resolve("schema.xsd")).keySet());
		assertEquals(List.of(), index.findReferencingFiles("not-in-the-head"));
	}

	@Test
	public void bloomFilterHasNoFalseNegatives() {
		// The filter holds 2000 distinct names and must report each of them. At most 99 of 2000
		// other names may be reported, which keeps false positives under 5 percent.
		List<String> names = IntStream.range(0, 2000).mapToObj(i -> "name" + i)
				.collect(Collectors.toList());
		BloomFilter filter = BloomFilter.create(names);
		assertTrue(names.stream().allMatch(filter::mightContain));
		long falsePositives = IntStream.range(0, 2000).filter(i -> filter.mightContain("other" + i))
				.count();
		assertTrue(falsePositives < 100, "false positives: " + falsePositives);
	}

	// ---------- helpers

	private void startIndexed(String xmlSettings) throws Exception {
		// A fresh client per start, so requests recorded by an earlier server are not seen.
		client = new TestLanguageClient();
		start(xmlSettings);
		// the refresh follows the completed scan
		awaitRequest("workspace/codeLens/refresh");
	}

	private void start(String xmlSettings) throws Exception {
		server = new XMLLanguageServer();
		server.setClient(client);
		InitializeParams params = new InitializeParams();
		// ws is the only workspace folder at start; node_modules becomes one only when added
		// later.
		params.setWorkspaceFolders(List.of(folder("ws")));
		// Initialization options wrap the xml settings as {"settings": {"xml": ...}}, while
		// configure sends {"xml": ...}.
		params.setInitializationOptions(JsonParser.parseString("{\"settings\": {\"xml\": " + xmlSettings + "}}"));
		ClientCapabilities capabilities = new ClientCapabilities();
		WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
		// Declares support for code lens refresh requests and, with true for watched files,
		// dynamic registration. The window capability allows the work done progress that the first
		// test expects.
		workspace.setCodeLens(new CodeLensWorkspaceCapabilities(true));
		workspace.setDidChangeWatchedFiles(new DidChangeWatchedFilesCapabilities(true));
		capabilities.setWorkspace(workspace);
		WindowClientCapabilities window = new WindowClientCapabilities();
		window.setWorkDoneProgress(true);
		capabilities.setWindow(window);
		// An experimental client capability naming references among the supported code lens kinds.
		capabilities.setExperimental(
				JsonParser.parseString("{\"codeLens\": {\"codeLensKind\": {\"valueSet\": [\"references\"]}}}"));
		params.setCapabilities(capabilities);
		server.initialize(params).get();
		// The grammar is opened after initialize and before the initialized notification.
		open("ws/schema.xsd", Files.readString(ws.resolve("schema.xsd")));
		server.initialized(new InitializedParams());
	}

	private void configure(String xmlSettings) {
		server.getWorkspaceService().didChangeConfiguration(
				new DidChangeConfigurationParams(JsonParser.parseString("{\"xml\": " + xmlSettings + "}")));
	}

	/**
	 * Polls every 50 ms up to 100 times, about 5 seconds, then fails with the recorded requests in
	 * the message.
	 */
	private void awaitRequest(String method) throws InterruptedException {
		for (int i = 0; i < 100 && !client.requests.contains(method); i++) {
			Thread.sleep(50);
		}
		assertTrue(client.requests.contains(method), method + " in " + client.requests);
	}

	private WorkspaceIndex index() {
		return server.getXMLLanguageService().getComponent(WorkspaceIndex.class);
	}

	private TextDocumentService documents() {
		return server.getTextDocumentService();
	}

	private void open(String name, String text) {
		documents().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri(name), "xml", 1, text)));
	}

	/** The referencing documents' URIs to the line of their reference. */
	private Map<String, Integer> references(String name, int line, int character) throws Exception {
		// Waits at most 10 seconds. Collectors.toMap throws on a duplicate key, so each
		// referencing file must report exactly one location.
		List<? extends Location> locations = documents().references(new ReferenceParams(
				new TextDocumentIdentifier(uri(name)), new Position(line, character), new ReferenceContext(true)))
				.get(10, TimeUnit.SECONDS);
		return locations.stream().collect(Collectors.toMap(Location::getUri, l -> l.getRange().getStart().getLine()));
	}

	private List<? extends CodeLens> codeLens(String name) throws Exception {
		return documents().codeLens(new CodeLensParams(new TextDocumentIdentifier(uri(name)))).get();
	}

	/** The document URIs of the edit to the new text of their single edit. */
	private static Map<String, String> newTexts(WorkspaceEdit edit) {
		// Every document must get exactly one edit, whose new text becomes the map value.
		return edit.getChanges().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> {
			assertEquals(1, e.getValue().size());
			return e.getValue().stream().map(TextEdit::getNewText).findFirst().get();
		}));
	}

	private WorkspaceFolder folder(String name) {
		// The folder's name is the relative path, such as ws/node_modules.
		return new WorkspaceFolder(dir.resolve(name).toUri().toString(), name);
	}

	private String uri(String name) {
		return dir.resolve(name).toUri().toString();
	}

	private String path(String name) {
		// Forward slashes keep the path valid inside a JSON string, where a backslash would start
		// an escape.
		return dir.resolve(name).toString().replace('\\', '/');
	}

	private Path write(String name, String text) throws IOException {
		Path file = dir.resolve(name);
		// Creates parent folders such as sub and node_modules on first use.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
		return file;
	}
}
