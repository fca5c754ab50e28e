/*
 * Writes a schema whose root element takes its target namespace and default namespace from the
 * document's root element. It then writes one global element per ElementDeclaration, named by its
 * local name. The shape of each element depends on whether it has children, text and declarable
 * attributes. Children are referenced by local name, so they resolve to the global elements of the
 * same schema.
 */
package org.eclipse.lemminx.extensions.generators.xml2xsd;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.extensions.generators.AbstractXML2GrammarGenerator;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration.Particle;
import org.eclipse.lemminx.extensions.generators.Grammar;

/**
 * Generates an XML Schema: a global element per element name, whose target namespace is the
 * namespace of the root element. Namespace declarations and xsi attributes are not declared;
 * attributes of other namespaces are let through without check.
 */
public class XML2XMLSchemaGenerator extends AbstractXML2GrammarGenerator<XMLSchemaGeneratorSettings> {

	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	@Override
	protected String generate(Grammar grammar, String indentation, String lineDelimiter) {
		Lines xsd = new Lines(indentation, lineDelimiter);
		xsd.line(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		String namespace = grammar.getTargetNamespace();
		xsd.line(0, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\""
				+ (namespace != null ? " targetNamespace=\"" + namespace + "\" xmlns=\"" + namespace + "\"" : "")
				+ ">");
		for (ElementDeclaration element : grammar.getElements()) {
			// Namespace declarations and xsi attributes are dropped before the shape is chosen, so
			// an element that has only these counts as having no attributes.
			List<Particle> attributes = element.getAttributes().stream()
					.filter(a -> !ElementDeclaration.isNamespaceDeclaration(a)
							&& !XSI_NAMESPACE.equals(a.getNamespaceURI()))
					.collect(Collectors.toList());
			List<Particle> children = element.getChildren();
			String name = "<xs:element name=\"" + element.getLocalName() + "\"";
			if (children.isEmpty() && element.hasText() && attributes.isEmpty()) {
				xsd.line(1, name + " type=\"xs:string\"/>");
				continue;
			}
			xsd.line(1, name + ">");
			if (children.isEmpty() && !element.hasText() && attributes.isEmpty()) {
				xsd.line(2, "<xs:complexType/>");
			} else if (children.isEmpty() && element.hasText()) {
				xsd.line(2, "<xs:complexType>").line(3, "<xs:simpleContent>")
						.line(4, "<xs:extension base=\"xs:string\">");
				writeAttributes(attributes, 5, xsd);
				xsd.line(4, "</xs:extension>").line(3, "</xs:simpleContent>").line(2, "</xs:complexType>");
			} else {
				// Children, or attributes alone, give a complex type; text next to children makes
				// it mixed, and the attributes follow the model group as XML Schema requires.
				xsd.line(2, "<xs:complexType" + (element.hasText() ? " mixed=\"true\"" : "") + ">");
				if (!children.isEmpty()) {
					writeChildren(element, 3, xsd);
				}
				writeAttributes(attributes, 3, xsd);
				xsd.line(2, "</xs:complexType>");
			}
			xsd.line(1, "</xs:element>");
		}
		xsd.line(0, "</xs:schema>");
		return xsd.toString();
	}

	private static void writeChildren(ElementDeclaration element, int level, Lines xsd) {
		if (!element.isOrdered()) {
			// Unordered children become a repeatable choice, so no occurrence is written on each
			// ref.
			xsd.line(level, "<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">");
			element.getChildren().forEach(child -> xsd.line(level + 1, ref(child.getName(), "")));
			xsd.line(level, "</xs:choice>");
			return;
		}
		xsd.line(level, "<xs:sequence>");
		element.getChildren().forEach(child -> xsd.line(level + 1, ref(child.getName(), child.getOccurrence())));
		xsd.line(level, "</xs:sequence>");
	}

	private static String ref(String name, String occurrence) {
		int colon = name.indexOf(':');
		// The prefix is cut off: indexOf returns -1 when there is no colon, so substring(0) keeps
		// the whole name, while x:item gives item. Occurrence ? adds minOccurs 0, + adds maxOccurs
		// unbounded, * adds both, and the empty occurrence adds neither, leaving exactly one.
		return "<xs:element ref=\"" + name.substring(colon + 1) + "\""
				+ (occurrence.equals("?") || occurrence.equals("*") ? " minOccurs=\"0\"" : "")
				+ (occurrence.equals("+") || occurrence.equals("*") ? " maxOccurs=\"unbounded\"" : "") + "/>";
	}

	private static void writeAttributes(List<Particle> attributes, int level, Lines xsd) {
		boolean foreign = false;
		for (Particle attribute : attributes) {
			// An attribute whose prefix resolved to a namespace is not declared by name, and a
			// single anyAttribute admits all such attributes; a prefixed attribute with an unbound
			// prefix has no namespace and is written under its full name.
			if (attribute.getNamespaceURI() != null) {
				foreign = true;
				continue;
			}
			xsd.line(level, "<xs:attribute name=\"" + attribute.getName() + "\" type=\"xs:string\""
					+ (attribute.isRequired() ? " use=\"required\"" : "") + "/>");
		}
		if (foreign) {
			xsd.line(level, "<xs:anyAttribute namespace=\"##any\" processContents=\"skip\"/>");
		}
	}
}
