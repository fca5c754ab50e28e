/*
 * Writes grammars and a document to a temp directory, opens the document through a started server,
 * and asks the server's ContentModelManager for the grammar model bound to its root element. The
 * XSD test binds the grammar through xml-model and checks element and attribute declarations,
 * their type names, enumeration values and defaults, and that a grammar rewritten with a newer
 * modification time is read again. The DTD test binds through a DOCTYPE with both an external file
 * and an internal subset and checks how their ATTLIST declarations merge. Each test goes through
 * open, and then through single, which also asserts that exactly one grammar is bound.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.CMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content model of the grammars bound to an open document, from the server's
 * {@link ContentModelManager}.
 */
public class ContentModelManagerTest {

	@TempDir
	Path dir;

	@Test
	public void xsdBoundElementGivesTypesChildrenAndDefaults() throws Exception {
		String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" //
				+ "  <xs:element name=\"root\"><xs:complexType>\n" //
				+ "    <xs:sequence>\n" //
				+ "      <xs:element name=\"a\" type=\"xs:int\"/>\n" //
				+ "      <xs:element name=\"b\" minOccurs=\"0\"><xs:simpleType>\n" //
				+ "        <xs:restriction base=\"xs:decimal\"><xs:maxInclusive value=\"5\"/></xs:restriction>\n" //
				+ "      </xs:simpleType></xs:element>\n" //
				+ "      <xs:choice><xs:element name=\"c\" type=\"xs:string\"/><xs:element name=\"d\"/></xs:choice>\n" //
				+ "    </xs:sequence>\n" //
				+ "    <xs:attribute name=\"n\" type=\"xs:boolean\" default=\"true\"/>\n" //
				+ "    <xs:attribute name=\"color\"><xs:simpleType><xs:restriction base=\"xs:string\">\n" //
				+ "      <xs:enumeration value=\"red\"/><xs:enumeration value=\"blue\"/>\n" //
				+ "    </xs:restriction></xs:simpleType></xs:attribute>\n" //
				+ "  </xs:complexType></xs:element>\n" //
				+ "</xs:schema>";
		Path xsdFile = write("s.xsd", xsd);
		// The href is relative, so s.xsd must sit in the same directory as a.xml.
		Fixture fixture = open("<?xml-model href=\"s.xsd\"?>\n<root n=\"false\" color=\"red\"><a>1</a><b>2</b></root>");

		CMDocument cmDocument = single(fixture.manager.findCMDocument(fixture.root));
		CMElementDeclaration root = cmDocument.findCMElement(fixture.root);
		assertEquals("root", root.getLocalName());
		// The root's type is an inline complexType with no name, so its type name is null.
		assertNull(root.getTypeName());
		// Children come in declaration order, with the choice flattened into c and d; d has no
		// type, so null, and b's inline simple type reports its restriction base, xs:decimal.
		assertEquals("[a: xs:int, b: xs:decimal, c: xs:string, d: null]", describe(root.getElements()));
		// Child 1 of the root is b.
		assertEquals("xs:decimal", cmDocument.findCMElement(child(fixture.root, 1)).getTypeName());
		CMAttributeDeclaration n = cmDocument.findCMAttribute(attr(fixture.root, 0));
		// getName(null) gives the bare name n; the declared default 'true' is reported even though
		// the document sets false.
		assertEquals("n xs:boolean true", n.getName(null) + " " + n.getTypeName() + " " + n.getDefaultValue());
		CMAttributeDeclaration color = root.findCMAttribute(attr(fixture.root, 1));
		// The enumeration values come from the restriction facets in declared order; no default is
		// declared, so null.
		assertEquals("xs:string [red, blue] null",
				color.getTypeName() + " " + color.getEnumerationValues(fixture.root) + " " + color.getDefaultValue());

		// a changed grammar file is read again
		Files.writeString(xsdFile, xsd.replace("default=\"true\"", "default=\"false\""));
		// Moving the modification time 2000 ms ahead makes the rewrite count as newer even if it
		// lands in the same timestamp tick as the first write.
		Files.setLastModifiedTime(xsdFile, FileTime.fromMillis(Files.getLastModifiedTime(xsdFile).toMillis() + 2000));
		// The same manager now reports false as n's default.
		assertEquals("false",
				single(fixture.manager.findCMDocument(fixture.root)).findCMAttribute(attr(fixture.root, 0)).getDefaultValue());
	}

	@Test
	public void dtdBoundElementGivesChildrenAndDefaultsOfInternalAndExternalSubsets() throws Exception {
		// The external file declares root's children and the attributes id and ref; the internal
		// subset below adds kind and declares id again as CDATA.
		write("ext.dtd", "<!ELEMENT root (a,b?)*>\n<!ELEMENT a (#PCDATA)>\n<!ELEMENT b EMPTY>\n"
				+ "<!ATTLIST root id ID #IMPLIED ref IDREF #IMPLIED>");
		Fixture fixture = open("<!DOCTYPE root SYSTEM \"ext.dtd\" [\n" //
				+ "  <!ATTLIST root kind (x|y) \"x\" id CDATA #IMPLIED>\n" //
				+ "]>\n<root kind=\"y\"><a/></root>");

		// Two sources feed the model, yet a single grammar comes out.
		CMDocument cmDocument = single(fixture.manager.findCMDocument(fixture.root));
		CMElementDeclaration root = cmDocument.findCMElement(fixture.root);
		assertEquals("root", root.getLocalName());
		// The content model (a,b?)* yields a then b; DTD elements report no type name.
		assertEquals("[a: null, b: null]", describe(root.getElements()));
		// the internal subset comes first: its "id" wins
		assertEquals("[kind null x [x, y], id null null [], ref IDREF null []]",
				root.getAttributes().stream().map(a -> a.getLocalName() + " " + a.getTypeName() + " "
						+ a.getDefaultValue() + " " + a.getEnumerationValues(fixture.root)).collect(Collectors.toList())
						.toString());
		// kind is the document's first attribute and is found through the merged declarations.
		assertEquals("kind", cmDocument.findCMAttribute(attr(fixture.root, 0)).getLocalName());
	}

	// ---------- helpers

	private static class Fixture {
		/**
		 * Taken from the server's components, so it sees the grammars the server loaded for the
		 * opened document.
		 */
		ContentModelManager manager;
		/**
		 * Root of the document the server holds for the uri, not of a fresh parse.
		 */
		DOMElement root;
	}

	private Fixture open(String text) throws Exception {
		TestLanguageClient client = new TestLanguageClient();
		XMLLanguageServer server = XMLValidationTest.start(client, null);
		// The document is written to disk as well, so its relative grammar locations resolve
		// against its uri.
		String uri = write("a.xml", text).toUri().toString();
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, text)));
		Fixture fixture = new Fixture();
		fixture.manager = server.getXMLLanguageService().getComponent(ContentModelManager.class);
		fixture.root = server.getDocument(uri).getDocumentElement();
		return fixture;
	}

	private Path write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	private static CMDocument single(Collection<CMDocument> documents) {
		// Fails unless exactly one grammar is bound.
		assertEquals(1, documents.size());
		return documents.iterator().next();
	}

	private static DOMElement child(DOMElement element, int index) {
		return (DOMElement) element.getChildren().get(index);
	}

	private static DOMAttr attr(DOMElement element, int index) {
		return element.getAttributeNodes().get(index);
	}

	private static String describe(Collection<CMElementDeclaration> elements) {
		// 'name: type' pairs, with null where a declaration has no type name.
		List<String> names = elements.stream().map(e -> e.getLocalName() + ": " + e.getTypeName())
				.collect(Collectors.toList());
		return names.toString();
	}
}
