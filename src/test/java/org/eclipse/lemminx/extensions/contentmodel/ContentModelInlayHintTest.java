/*
 * Opens a document bound to a grammar in a temp directory through a started server, asks its inlay
 * hints for a range, and compares them as sorted 'line:character label' strings. In the XSD, on
 * and name are both typed attributes, yet only on (xs:boolean) gets a type hint, just as the count
 * elements (xs:int) get one and label (xs:string) does not. The attribute mode is absent from the
 * document but has a default, so its default is shown. Settings passed at start or sent later by
 * didChangeConfiguration switch each kind of hint off.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

/**
 * Content-model inlay hints of XML documents bound to a grammar, asked through the server.
 */
public class ContentModelInlayHintTest {

	private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
			+ "  <xs:element name=\"root\"><xs:complexType><xs:sequence>\n"
			+ "    <xs:element name=\"count\" type=\"xs:int\" maxOccurs=\"unbounded\"/>\n"
			+ "    <xs:element name=\"label\" type=\"xs:string\"/>\n"
			+ "  </xs:sequence>\n"
			+ "  <xs:attribute name=\"on\" type=\"xs:boolean\"/>\n"
			+ "  <xs:attribute name=\"name\" type=\"xs:string\"/>\n"
			+ "  <xs:attribute name=\"mode\" type=\"xs:string\" default=\"fast\"/>\n"
			+ "  </xs:complexType></xs:element>\n"
			+ "</xs:schema>";

	private static final String XML = "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:noNamespaceSchemaLocation=\"s.xsd\" on=\"true\" name=\"n\">\n"
			+ "<count>1</count>\n"
			+ "<label>x</label>\n"
			+ "<count>2</count>\n"
			+ "</root>";

	@TempDir
	Path dir;

	@Test
	public void xsdBoundDocumentGivesAttributeTypeElementTypeAndDefaultValue() throws Exception {
		XMLLanguageServer server = open(null);
		// 0:100 is right after the attribute name on; 0:116 is the '>' of the root start tag,
		// where the absent mode's default goes; 1:6 and 3:6 are the '>' of each count start tag.
		assertEquals("[0:100 : xs:boolean, 0:116 mode=\"fast\", 1:6 : xs:int, 3:6 : xs:int]", hints(server, null));
	}

	@Test
	public void dtdBoundDocumentGivesAttributeTypeAndDefaultValue() throws Exception {
		XMLLanguageServer server = XMLValidationTest.start(new TestLanguageClient(), null);
		String text = "<!DOCTYPE a [\n<!ELEMENT a EMPTY>\n<!ATTLIST a id ID #IMPLIED size CDATA \"10\">\n]>\n<a id=\"x\"/>";
		openText(server, text);
		// In '<a id="x"/>' the type follows the name id at 4:5, and size, which is not written,
		// gets its default before '/>' at 4:9; a, declared EMPTY, gets no element hint.
		assertEquals("[4:5 : ID, 4:9 size=\"10\"]", hints(server, null));
	}

	@Test
	public void settingsTurnEachKindOff() throws Exception {
		XMLLanguageServer server = open("{\"xml\": {\"inlayHint\": {\"showAttributeType\": false}}}");
		// Turning attribute types off drops only the 0:100 hint.
		assertEquals("[0:116 mode=\"fast\", 1:6 : xs:int, 3:6 : xs:int]", hints(server, null));
		server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(JsonParser.parseString(
				"{\"xml\": {\"inlayHint\": {\"showDefaultValue\": false, \"showElementType\": false}}}")));
		// The second change turns off the other two kinds and attribute types come back, so the
		// new settings replace the old ones rather than adding to them.
		assertEquals("[0:100 : xs:boolean]", hints(server, null));
	}

	@Test
	public void onlyHintsOfTheRequestedRange() throws Exception {
		XMLLanguageServer server = open(null);
		// the root overlaps the range, the first count does not
		assertEquals("[0:100 : xs:boolean, 0:116 mode=\"fast\", 3:6 : xs:int]",
				hints(server, new Range(new Position(2, 10), new Position(4, 0))));
	}

	private XMLLanguageServer open(String settings) throws Exception {
		// The schema is written into the same directory as a.xml, so the relative location s.xsd
		// resolves.
		Files.writeString(dir.resolve("s.xsd"), XSD);
		XMLLanguageServer server = XMLValidationTest.start(new TestLanguageClient(), settings);
		openText(server, XML);
		return server;
	}

	private void openText(XMLLanguageServer server, String text) throws Exception {
		// The file is written to disk so the uri names a real file; the open notification carries
		// the same text.
		String uri = Files.writeString(dir.resolve("a.xml"), text).toUri().toString();
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, text)));
	}

	private String hints(XMLLanguageServer server, Range range) throws Exception {
		String uri = dir.resolve("a.xml").toUri().toString();
		Range requested = range != null ? range : new Range(new Position(0, 0), new Position(10, 0));
		List<InlayHint> hints = server.getTextDocumentService()
				.inlayHint(new InlayHintParams(new TextDocumentIdentifier(uri), requested)).get();
		// Only the plain-string side of each label is read, and the list is sorted, so the order
		// in which the server returns hints does not matter.
		return hints.stream().map(h -> h.getPosition().getLine() + ":" + h.getPosition().getCharacter() + " "
				+ h.getLabel().getLeft()).sorted().collect(Collectors.toList()).toString();
	}
}
