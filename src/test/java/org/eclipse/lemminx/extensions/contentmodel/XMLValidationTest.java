/*
 * Checks validation diagnostics in two ways. Through a running language server, a file is written
 * to the temporary folder, opened with didOpen, and its published diagnostics are polled from the
 * test client. Directly, a parsed DOMDocument is handed to a ContentModelDiagnosticsParticipant.
 * Either way, describe renders each diagnostic as its code and the exact text its range covers, so
 * one string assertion pins both what was reported and where. Ranges are always converted on the
 * same text the diagnostics came from; for server runs that text is read back from disk.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.extensions.contentmodel.participants.diagnostics.ContentModelDiagnosticsParticipant;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

/**
 * Validation of XML documents and DTD files through the server, and the ranges of the
 * diagnostics that the quick fixes read.
 */
public class XMLValidationTest {

	/**
	 * JUnit gives each test a fresh, empty folder. Every document and grammar lives here, so
	 * relative references such as note.dtd in the catalog or s.xsd in schemaLocation resolve to
	 * the sibling files the test writes.
	 */
	@TempDir
	Path dir;

	/**
	 * The system id missing.dtd is never written, so the grammar can only be found through the
	 * catalog entry that maps the public id to note.dtd. The first document puts from before to,
	 * which breaks the (to,from) sequence, and its one error covers the root name.
	 */
	@Test
	public void dtdInvalidDocumentGivesContentInvalidThroughCatalog() throws Exception {
		write("note.dtd", "<!ELEMENT note (to,from)>\n<!ELEMENT to (#PCDATA)>\n<!ELEMENT from (#PCDATA)>\n");
		write("catalog.xml", "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n"
				+ "  <public publicId=\"-//T//note\" uri=\"note.dtd\"/>\n</catalog>");
		String doctype = "<!DOCTYPE note PUBLIC \"-//T//note\" \"missing.dtd\">\n";
		TestLanguageClient client = new TestLanguageClient();
		// start wraps this object under "settings", so the server receives {"settings": {"xml":
		// {"catalogs": [path]}}} as its initialization options.
		XMLLanguageServer server = start(client, "{\"xml\": {\"catalogs\": [\"" + dir.resolve("catalog.xml") + "\"]}}");

		List<Diagnostic> diagnostics = open(server, client, "invalid.xml",
				doctype + "<note>\n  <from>a</from>\n  <to>b</to>\n</note>");
		assertEquals("[MSG_CONTENT_INVALID 'note']", describe(diagnostics, "invalid.xml"));
		// A second, conforming file opened in the same server gets an empty list, so the catalog
		// grammar accepts valid documents too.
		assertEquals("[]", describe(open(server, client, "valid.xml", doctype + "<note><to/><from/></note>"), "valid.xml"));
	}

	/**
	 * With elementFormDefault qualified, the local a and c are in urn:t. The sequence holds only
	 * one a, so the unexpected c is the only error, and its range covers just the name c.
	 */
	@Test
	public void xsdBoundDocumentGivesItsSchemaError() throws Exception {
		write("s.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\""
				+ " elementFormDefault=\"qualified\">\n"
				+ "  <xs:element name=\"root\"><xs:complexType><xs:sequence>\n"
				+ "    <xs:element name=\"a\" type=\"xs:int\"/>\n"
				+ "  </xs:sequence></xs:complexType></xs:element>\n</xs:schema>");
		TestLanguageClient client = new TestLanguageClient();
		XMLLanguageServer server = start(client, null);
		String text = "<root xmlns=\"urn:t\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"urn:t s.xsd\">\n  <a>1</a>\n  <c/>\n</root>";
		List<Diagnostic> diagnostics = open(server, client, "a.xml", text);
		assertEquals("[cvc-complex-type.2.4.d 'c']", describe(diagnostics, "a.xml"));

		// a change is validated after a delay
		String uri = dir.resolve("a.xml").toUri().toString();
		// awaitDiagnostics returns as soon as any entry exists for the URI, so the entry from
		// didOpen is removed first. Without this, the old error list would come back at once
		// instead of the list published for version 2.
		client.diagnostics.clear();
		// The change event has no range, so it replaces the whole text. The new text lacks c and
		// must publish an empty list.
		server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
				new VersionedTextDocumentIdentifier(uri, 2),
				List.of(new TextDocumentContentChangeEvent(text.replace("<c/>", "")))));
		assertEquals("[]", awaitDiagnostics(client, uri).toString());
	}

	/**
	 * Each error of the DTD is paired with the text it covers, in reported order. The first line
	 * alone gives two errors: the missing close paren on c and the unterminated declaration on a.
	 */
	@Test
	public void brokenDTDFileGivesItsSyntaxErrors() throws Exception {
		TestLanguageClient client = new TestLanguageClient();
		XMLLanguageServer server = start(client, null);
		List<Diagnostic> diagnostics = open(server, client, "broken.dtd",
				"<!ELEMENT a (b,c>\n<!ELEMENT c>\n<!ATTLIST a d (x|y) \"z\">\n<!NOTATION n>\nfoo\n");
		assertEquals("[MSG_CLOSE_PAREN_REQUIRED_IN_CHILDREN 'c', ElementDeclUnterminated 'a', "
				+ "MSG_SPACE_REQUIRED_BEFORE_CONTENTSPEC_IN_ELEMENTDECL 'c', "
				+ "MSG_OPEN_PAREN_OR_ELEMENT_TYPE_REQUIRED_IN_CHILDREN 'c', MSG_ATT_DEFAULT_INVALID '\"z\"', "
				+ "MSG_SPACE_REQUIRED_AFTER_NOTATION_NAME_IN_NOTATIONDECL 'n', ExternalIDorPublicIDRequired 'n', "
				+ "MSG_MARKUP_NOT_RECOGNIZED_IN_DTD 'foo']", describe(diagnostics, "broken.dtd"));
	}

	// ---------- range rules, with the offsets and arguments Xerces reports

	@Test
	public void tagAndAttributeRules() throws Exception {
		// One malformed element yields several well-formedness errors. Three of them
		// (ETagUnterminated, MarkupEntityMismatch, PrematureEOF) are all placed on the name a of
		// the unclosed root.
		assertEquals("[LessthanInAttValue '\"1<2\"', AttributeNotUnique 'x', EntityNotDeclared '&e;', "
				+ "ETagRequired 'b', ETagUnterminated 'a', MarkupEntityMismatch 'a', PrematureEOF 'a']",
				validate("a.xml", "<a x='1' y=\"1<2\" x='2'>&e;<b></a>"));
		// The internal subset requires r, gives an ID attribute a default, and gives c a default
		// outside (x|y). The instance lacks r, uses the undeclared w, and holds an undeclared c
		// where b is required.
		assertEquals("[IDDefaultTypeInvalid '\"q\"', MSG_ATT_DEFAULT_INVALID '\"z\"', "
				+ "MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIED 'a', MSG_ATTRIBUTE_NOT_DECLARED 'w', "
				+ "MSG_ATTRIBUTE_VALUE_NOT_IN_LIST 'a', MSG_ELEMENT_NOT_DECLARED 'c', MSG_CONTENT_INVALID 'a']",
				validate("a.xml", "<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>\n"
						+ "<!ATTLIST a r CDATA #REQUIRED id ID \"q\" c (x|y) \"z\">]>\n<a w=''><c/></a>"));
		// The schema has no target namespace, so the instance binds it with
		// noNamespaceSchemaLocation. root needs a then b, and may carry a boolean n.
		write("s.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:element name=\"root\"><xs:complexType><xs:sequence>\n"
				+ "    <xs:element name=\"a\" type=\"xs:int\"/><xs:element name=\"b\" type=\"xs:int\"/>\n"
				+ "  </xs:sequence><xs:attribute name=\"n\" type=\"xs:boolean\"/></xs:complexType></xs:element>\n"
				+ "</xs:schema>");
		// The non-boolean n gives two errors, both covering the quoted value. The undeclared z
		// covers its name, the non-int content gives two errors covering abc, and the missing b is
		// reported on root.
		assertEquals("[cvc-datatype-valid.1.2.1 '\"maybe\"', cvc-attribute.3 '\"maybe\"', cvc-complex-type.3.2.2 'z', "
				+ "cvc-datatype-valid.1.2.1 'abc', cvc-type.3.1.3 'abc', cvc-complex-type.2.4.b 'root']",
				validate("a.xml", "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
						+ " xsi:noNamespaceSchemaLocation=\"s.xsd\" n=\"maybe\" z=''><a>abc</a></root>"));
	}

	@Test
	public void dtdSyntaxRules() throws Exception {
		// Each pair is a DTD text on its own and the expected first diagnostic, given as code,
		// covered text and start offset. For example, in the third case offset 19 is the c after
		// "((a|b),", the last child before the missing close paren.
		String[][] cases = { //
				{ "<!ELEMENT p (#PCDATA|b) >", "MixedContentUnterminated ' ' at 23" }, // '*' goes after ')'
				{ "<!ELEMENT p (#PCDATA|b>", "MixedContentUnterminated '>' at 22" }, // ')*' goes after 'b'
				{ "<!ELEMENT p ((a|b),c  >", "MSG_CLOSE_PAREN_REQUIRED_IN_CHILDREN 'c' at 19" },
				{ "<!ATTLIST a c (x|y #REQUIRED>", "EnumerationUnterminated '(x|y' at 14" },
				{ "<!ENTITY f SYSTEM>", "SpaceRequiredAfterSYSTEM 'SYSTEM' at 11" },
				{ "<!ENTITY i PUBLIC x>", "QuoteRequiredInPublicID 'PUBLIC' at 11" },
				{ "<!ENTITY e SYSTEM \"x.gif\" NDATA gif>", "MSG_NOTATION_NOT_DECLARED_FOR_UNPARSED_ENTITYDECL 'e' at 9" } };
		for (String[] c : cases) {
			DOMDocument document = parse("a.dtd", c[0]);
			// Only the first diagnostic is compared. A case that reports none fails here with an
			// index error.
			Diagnostic first = diagnostics(document).get(0);
			assertEquals(c[1], describe(first, document) + " at " + offset(document, first));
		}
	}

	/**
	 * An error inside a referenced DTD is placed on the system id of the document that loads it,
	 * not inside the DTD.
	 */
	@Test
	public void errorsOfOtherFilesAndMissingGrammars() throws Exception {
		write("bad.dtd", "<!ELEMENT a EMPTY>\n<!ELEMENT b>");
		DOMDocument document = parse("a.xml", "<!DOCTYPE a SYSTEM \"bad.dtd\">\n<a/>");
		List<Diagnostic> diagnostics = diagnostics(document);
		// Only the first diagnostic is checked. It has no code, so describe prints "-", and it
		// covers the system id without its quotes.
		assertEquals("[- 'bad.dtd']", describe(diagnostics.subList(0, 1), document));
		// The message names the DTD and the 1-based line and column of the error. Column 12 of
		// "<!ELEMENT b>" is the closing '>', where a content spec was required.
		assertEquals("bad.dtd:2:12: White space is required after the element type \"b\" in the element type declaration.",
				diagnostics.get(0).getMessage().getLeft());
		assertNull(diagnostics.get(0).getCode());
		// not found: one diagnostic, no validation against it; a remote grammar gives nothing
		assertEquals("[dtd_not_found 'missing.dtd']", validate("a.xml", "<!DOCTYPE a SYSTEM \"missing.dtd\">\n<a><b/></a>"));
		assertEquals("[]", validate("a.xml", "<!DOCTYPE a SYSTEM \"http://example.com/a.dtd\">\n<a><b/></a>"));
		assertEquals("[]", validate("a.xml", "<a xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"https://example.com/a.xsd\"><b/></a>"));
	}

	/**
	 * The callback given to doDiagnostics throws on its second call. doDiagnostics must still
	 * return normally, with the list holding what was reported before the throw and nothing after
	 * it.
	 */
	@Test
	public void runtimeErrorInXercesKeepsTheDiagnosticsFoundSoFar() {
		DOMDocument document = parse("a.xml", "<a x='1' x='2'><b></a>");
		List<Diagnostic> diagnostics = new ArrayList<>();
		// A one-element array lets the lambda update the count, since captured locals must be
		// effectively final.
		int[] reports = new int[1];
		new ContentModelDiagnosticsParticipant(new ContentModelManager()).doDiagnostics(document, diagnostics, () -> {
			// The post-increment compares the old value, so the first call sees 0 and passes, and
			// the second sees 1 and throws.
			if (reports[0]++ == 1) {
				throw new IllegalStateException("second error");
			}
		});
		assertEquals("[AttributeNotUnique 'x']", describe(diagnostics, document));
	}

	// ---------- helpers

	static XMLLanguageServer start(TestLanguageClient client, String settings) throws Exception {
		// The client is set before initialize so the server has somewhere to publish. initialize
		// is awaited before the initialized notification, the order a client follows.
		XMLLanguageServer server = new XMLLanguageServer();
		server.setClient(client);
		InitializeParams params = new InitializeParams();
		params.setCapabilities(new ClientCapabilities());
		// Without settings the initialization options stay unset; with settings, the given object
		// becomes the value of "settings".
		if (settings != null) {
			params.setInitializationOptions(JsonParser.parseString("{\"settings\": " + settings + "}"));
		}
		server.initialize(params).get();
		server.initialized(new InitializedParams());
		return server;
	}

	/**
	 * Opens the file with the text (written to the folder too) and waits for its diagnostics.
	 */
	List<Diagnostic> open(XMLLanguageServer server, TestLanguageClient client, String name, String text)
			throws Exception {
		// The text is also written to disk, so relative grammar references resolve against the
		// temporary folder and describe can later read back exactly what was opened.
		String uri = write(name, text);
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, text)));
		return awaitDiagnostics(client, uri);
	}

	/**
	 * Polls every 50 ms, at most 200 times (about 10 seconds), until the client holds an entry for
	 * the URI. An entry left from an earlier publish also counts, and null is returned when none
	 * arrives.
	 */
	private static List<Diagnostic> awaitDiagnostics(TestLanguageClient client, String uri) throws Exception {
		for (int i = 0; i < 200 && !client.diagnostics.containsKey(uri); i++) {
			Thread.sleep(50);
		}
		PublishDiagnosticsParams published = client.diagnostics.get(uri);
		return published != null ? published.getDiagnostics() : null;
	}

	/**
	 * Overwrites any earlier file of that name and returns its file URI, the form used as the
	 * document URI.
	 */
	String write(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		return file.toUri().toString();
	}

	/**
	 * The URI places the document in the temporary folder, so relative system ids and schema
	 * locations resolve there even though no server is involved and nothing is written.
	 */
	private DOMDocument parse(String name, String text) {
		return DOMParser.getInstance().parse(new TextDocument(text, dir.resolve(name).toUri().toString()));
	}

	private static List<Diagnostic> diagnostics(DOMDocument document) {
		// Each call builds its own ContentModelManager, and the callback does nothing.
		List<Diagnostic> diagnostics = new ArrayList<>();
		new ContentModelDiagnosticsParticipant(new ContentModelManager()).doDiagnostics(document, diagnostics, () -> {
		});
		return diagnostics;
	}

	/**
	 * Returns the code and the covered text of each diagnostic of the text.
	 */
	private String validate(String name, String text) {
		DOMDocument document = parse(name, text);
		return describe(diagnostics(document), document);
	}

	/**
	 * Reads the text back from disk, where open wrote it, so offsets are computed on the text the
	 * server validated.
	 */
	private String describe(List<Diagnostic> diagnostics, String name) throws Exception {
		return describe(diagnostics, parse(name, Files.readString(dir.resolve(name))));
	}

	private static String describe(List<Diagnostic> diagnostics, DOMDocument document) {
		// Joins in list order as "[x, y]"; an empty list gives "[]".
		return diagnostics.stream().map(d -> describe(d, document)).collect(Collectors.joining(", ", "[", "]"));
	}

	/**
	 * The code is the string side of the diagnostic's code, or "-" when there is none. The covered
	 * text runs from the start offset to the end offset, so a range from (0,1) to (0,5) in
	 * "<note>" gives "note".
	 */
	private static String describe(Diagnostic diagnostic, DOMDocument document) {
		int start = offset(document, diagnostic);
		try {
			int end = document.offsetAt(diagnostic.getRange().getEnd());
			String code = diagnostic.getCode() != null ? diagnostic.getCode().getLeft() : "-";
			return code + " '" + document.getText().substring(start, end) + "'";
		} catch (Exception e) {
			// offsetAt declares a checked exception, which is rethrown unchecked so the method can
			// be used inside a stream lambda.
			throw new IllegalStateException(e);
		}
	}

	private static int offset(DOMDocument document, Diagnostic diagnostic) {
		try {
			return document.offsetAt(diagnostic.getRange().getStart());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
