/*
 * Writes an element declaration and, if needed, an attribute list for each ElementDeclaration in
 * grammar order. The content model depends on whether the element has children, text and a known
 * child order.
 */
package org.eclipse.lemminx.extensions.generators.xml2dtd;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.extensions.generators.AbstractXML2GrammarGenerator;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration.Particle;
import org.eclipse.lemminx.extensions.generators.Grammar;

/**
 * Generates a DTD: an element and an attribute list declaration per element name, names as
 * written (namespace declarations are attributes here). Text with child elements is mixed
 * content, {@code (#PCDATA | a | b)*}.
 */
public class XML2DTDGenerator extends AbstractXML2GrammarGenerator<DTDGeneratorSettings> {

	@Override
	protected String generate(Grammar grammar, String indentation, String lineDelimiter) {
		Lines dtd = new Lines(indentation, lineDelimiter);
		dtd.line(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		for (ElementDeclaration element : grammar.getElements()) {
			dtd.line(0, "<!ELEMENT " + element.getName() + " " + getContentSpec(element) + ">");
			List<Particle> attributes = element.getAttributes();
			if (!attributes.isEmpty()) {
				dtd.line(0, "<!ATTLIST " + element.getName());
				for (int i = 0; i < attributes.size(); i++) {
					Particle attribute = attributes.get(i);
					// The last attribute line also closes the ATTLIST with '>', e.g. id CDATA
					// #REQUIRED followed by lang CDATA #IMPLIED>.
					dtd.line(1, attribute.getName() + " CDATA " + (attribute.isRequired() ? "#REQUIRED" : "#IMPLIED")
							+ (i == attributes.size() - 1 ? ">" : ""));
				}
			}
		}
		return dtd.toString();
	}

	private static String getContentSpec(ElementDeclaration element) {
		List<Particle> children = element.getChildren();
		if (children.isEmpty()) {
			return element.hasText() ? "(#PCDATA)" : "EMPTY";
		}
		// DTD mixed content allows only a starred choice, so text forces this form even when the
		// children are ordered; unordered children without text use it too, e.g. (a | b)*.
		if (element.hasText() || !element.isOrdered()) {
			String names = children.stream().map(Particle::getName).collect(Collectors.joining(" | "));
			return "(" + (element.hasText() ? "#PCDATA | " : "") + names + ")*";
		}
		// Ordered children become a sequence with occurrence suffixes, e.g. (a?, b, c+).
		return children.stream().map(child -> child.getName() + child.getOccurrence())
				.collect(Collectors.joining(", ", "(", ")"));
	}
}
