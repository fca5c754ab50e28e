/*
 * Parses XML and DTD text through the shared DOMParser instance and checks the DOM it builds: node
 * offsets, the declarations under the doctype and their parameters, recovery from malformed
 * markup, and the node or attribute found at an offset. Every test builds its document with parse
 * and compares spans by slicing the original text with text, so each span assertion is really an
 * assertion on a node's start and end offsets. The uri passed to parse matters: one ending in .DTD
 * has the whole text read as a grammar.
 */
package org.eclipse.lemminx.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.utils.DOMUtils;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.junit.jupiter.api.Test;

/**
 * Tests the DOM the parser builds: spans, DTD declarations, broken input and node lookup.
 */
public class DOMParserTest {

	@Test
	public void elementAttributeAndDeclarationSpans() {
		String xml = "<!DOCTYPE root [\n" //
				+ "  <!ELEMENT root (a)>\n" //
				+ "  <!ELEMENT b xxx>\n" //
				+ "  <!ENTITY logo SYSTEM \"logo.gif\" NDATA gif>\n" //
				+ "]>\n" //
				+ "<root xmlns:p=\"urn:p\"><p:a x='1'/></root>";
		DOMDocument document = parse(xml, "file:///a.xml");
		List<DOMNode> decls = document.getDoctype().getChildren();
		assertEquals("<!ELEMENT root (a)>", text(decls.get(0)));
		// Declarations are the doctype's children in source order; a recognized content model
		// leaves unrecognized null, while the unknown 'xxx' of the next one is kept there as its
		// parameter.
		assertNull(((DTDElementDecl) decls.get(0)).unrecognized);
		assertEquals("xxx", ((DTDElementDecl) decls.get(1)).unrecognized.getParameter());
		assertInstanceOf(DTDEntityDecl.class, decls.get(2));
		assertEquals("<!ENTITY logo SYSTEM \"logo.gif\" NDATA gif>", text(decls.get(2)));
		assertNull(((DTDEntityDecl) decls.get(2)).unrecognized);

		DOMElement root = document.getDocumentElement();
		// The root spans from '<root' to the very end, since '</root>' closes the text; its start
		// tag closes at the '>' just before '<p:a', and its end tag opens at the '<' of '</root>'.
		assertEquals(xml.indexOf("<root"), root.getStart());
		assertEquals(xml.length(), root.getEnd());
		assertEquals(xml.indexOf("><p:a"), root.getStartTagCloseOffset());
		assertEquals(xml.indexOf("</root>"), root.getEndTagOpenOffset());
		DOMElement a = (DOMElement) root.getChildren().get(0);
		assertEquals("<p:a x='1'/>", text(a));
		assertTrue(a.isSelfClosed());
		// For a self-closed tag this offset is where '/>' starts; a's tag holds the only '/>' in
		// the text, so indexOf finds it.
		assertEquals(xml.indexOf("/>"), a.getOffsetBeforeCloseOfStartTag());
		assertEquals("urn:p", a.getNamespaceURI());
		assertEquals("p", a.getPrefix("urn:p"));
		// The root declares only the prefix p and no default namespace, so its own namespace URI
		// is null while a, named p:a, resolves to urn:p.
		assertNull(root.getNamespaceURI());
		// The name range skips the '<' and covers the three characters of 'p:a'.
		assertEquals(XMLPositionUtility.createRange(a.getStart() + 1, a.getStart() + 4, document),
				XMLPositionUtility.selectStartTagName(a));
		DOMAttr x = a.getAttributeNodes().get(0);
		assertEquals("x='1'", text(x));
		assertEquals("x", text(x.getNodeAttrName()));
		// The value node's span keeps its quotes, while getValue returns the text between them.
		assertEquals("'1'", text(x.getNodeAttrValue()));
		assertEquals("1", x.getValue());
		assertSame(a, x.getOwnerElement());

		assertFalse(DOMUtils.isCatalog(document));
		// A root named catalog in the catalog namespace makes the document a catalog; the document
		// above, whose root is named root, is not one.
		assertTrue(DOMUtils.isCatalog(
				parse("<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"/>", "file:///catalog.xml")));
	}

	@Test
	public void attlistWithSeveralDefinitions() {
		// One ATTLIST defines three attributes and ends with '(junk)': the first definition's type
		// and value sit on the declaration itself, the later ones become internal children.
		String xml = "<!DOCTYPE a [<!ATTLIST a color (black|ivory) \"red\" size CDATA #IMPLIED id ID #FIXED \"x\" (junk)>]><a/>";
		DOMDocument document = parse(xml, "file:///a.xml");
		DTDAttlistDecl attlist = (DTDAttlistDecl) document.getDoctype().getChildren().get(0);
		assertEquals(xml.indexOf("<!ATTLIST"), attlist.getStart());
		// End offsets are exclusive: the declaration's end is the ']' right after its '>'.
		assertEquals(xml.indexOf("]>"), attlist.getEnd());
		assertEquals("(black|ivory)", attlist.attributeType.getParameter());
		assertEquals("\"red\"", attlist.attributeValue.getParameter());
		assertEquals("(junk)", attlist.unrecognized.getParameter());
		List<DTDAttlistDecl> definitions = attlist.getInternalChildren();
		assertEquals(2, definitions.size());
		assertEquals("size CDATA #IMPLIED", text(definitions.get(0)));
		assertEquals("CDATA", definitions.get(0).attributeType.getParameter());
		// A fixed default keeps the #FIXED keyword and the quoted value together in one parameter.
		assertEquals("#FIXED \"x\"", definitions.get(1).attributeValue.getParameter());
		// An offset inside a later definition finds its internal child; one inside the first
		// definition finds the declaration itself.
		assertSame(definitions.get(0), document.findNodeAt(xml.indexOf("size")));
		assertSame(attlist, document.findNodeAt(xml.indexOf("color")));
	}

	@Test
	public void brokenInput() {
		String xml = "<r><a x=\"1\" <b y=2>t < u</b><c/></r>";
		DOMDocument document = parse(xml, "file:///a.xml");
		DOMElement r = document.getDocumentElement();
		// the start tag of a is not closed: it ends before '<b' and a holds what follows
		DOMElement a = (DOMElement) r.getChildren().get(0);
		assertEquals(1, r.getChildren().size());
		// -1 marks a start tag that never got its '>'.
		assertEquals(-1, a.getOffsetBeforeCloseOfStartTag());
		assertEquals("<a x=\"1\" <b y=2>t < u</b><c/>", text(a));
		DOMElement b = (DOMElement) a.getChildren().get(0);
		// The unquoted y=2 is still read as an attribute with value 2.
		assertEquals("2", b.getAttribute("y"));
		assertEquals(1, b.getChildren().size());
		// A '<' followed by a space starts no tag, so 't < u' stays a single text node.
		assertEquals("t < u", text(b.getChildren().get(0)));

		// The quote after b= is never closed: the value stops at the '>' as 'x', the rest becomes
		// content, a stray '</e>' becomes an element with only an end tag, and '<d>' is never
		// closed.
		xml = "<a b=\"x>text</a></e><d>";
		document = parse(xml, "file:///a.xml");
		a = document.getDocumentElement();
		assertEquals("x", a.getAttribute("b"));
		assertEquals("text", text(a.getChildren().get(0)));
		DOMElement e = (DOMElement) document.getChildren().get(1);
		assertFalse(e.hasStartTag());
		assertEquals("</e>", text(e));
		DOMElement d = (DOMElement) document.getChildren().get(2);
		assertEquals("<d>", text(d));
		// d has no end tag, so there is no end tag name to select.
		assertNull(XMLPositionUtility.selectEndTagName(d));
	}

	@Test
	public void dtdFile() {
		String dtd = "<!ELEMENT a EMPTY>\n<!ATTLIST a b (x|y >\n<!ENTITY e SYSTEM \"e.gif\" NDATA gif junk>\n";
		DOMDocument document = parse(dtd, "file:///grammar.DTD");
		// With a uri ending in .DTD there is no document element; the three declarations hang off
		// getDoctype.
		assertNull(document.getDocumentElement());
		List<DOMNode> decls = document.getDoctype().getChildren();
		assertEquals(3, decls.size());
		DTDAttlistDecl attlist = (DTDAttlistDecl) decls.get(1);
		assertEquals("<!ATTLIST a b (x|y >", text(attlist));
		// The unterminated enumeration keeps what was read up to the space, without a ')', and no
		// default is recorded.
		assertEquals("(x|y", attlist.attributeType.getParameter());
		assertNull(attlist.attributeValue);
		assertEquals("junk", ((DTDEntityDecl) decls.get(2)).unrecognized.getParameter());
		assertSame(attlist, document.findNodeAt(dtd.indexOf("(x")));
	}

	@Test
	public void findNodeAndAttributeAtEdges() {
		String xml = "<a><b c=\"1\"/><d/>text</a>";
		DOMDocument document = parse(xml, "file:///a.xml");
		DOMElement a = document.getDocumentElement();
		DOMElement b = (DOMElement) a.getChildren().get(0);
		DOMElement d = (DOMElement) a.getChildren().get(1);
		assertSame(b, document.findNodeAt(b.getStart()));
		// where b ends, d begins: b is found
		assertSame(b, document.findNodeAt(b.getEnd()));
		assertSame(d, document.findNodeAt(b.getEnd() + 1));
		// An offset inside the text child resolves to the element a, not to the text.
		assertSame(a, document.findNodeAt(xml.indexOf("text") + 1));
		DOMAttr c = b.getAttributeNodes().get(0);
		assertSame(c, document.findAttrAt(c.getStart()));
		// Both ends of the attribute's span count, but the space before it does not.
		assertSame(c, document.findAttrAt(c.getEnd()));
		assertNull(document.findAttrAt(c.getStart() - 1));
	}

	private static DOMDocument parse(String text, String uri) {
		return DOMParser.getInstance().parse(new TextDocument(text, uri));
	}

	private static String text(DOMNode node) {
		// Slices the owner document's text, so a node's start and end must be valid offsets of
		// that text.
		return node.getOwnerDocument().getText().substring(node.getStart(), node.getEnd());
	}
}
