/*
 * Writes the grammar element with its namespaces, then a start pointing at the root's define, then
 * a define for each ElementDeclaration. Each element holds its attribute patterns followed by its
 * content: children wrapped in mixed when there is also text, unordered children as a repeated
 * choice, ordered children each inside its occurrence wrapper, or else text or empty.
 */
package org.eclipse.lemminx.extensions.generators.xml2relaxng;

import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.extensions.generators.AbstractXML2GrammarGenerator;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration.Particle;
import org.eclipse.lemminx.extensions.generators.Grammar;

/**
 * Generates a RELAX NG grammar in the XML syntax: a define per element name, the namespace of
 * the root element as the grammar's {@code ns}, and the prefixes of prefixed names declared on
 * the grammar.
 */
public class XML2RelaxNGGenerator extends AbstractXML2GrammarGenerator<RelaxNGGeneratorSettings> {

	/**
	 * Maps an occurrence suffix to its wrapper element; the empty occurrence has no entry, so a
	 * required single pattern is written bare.
	 */
	private static final Map<String, String> PATTERNS = Map.of("?", "optional", "+", "oneOrMore", "*",
			"zeroOrMore");

	@Override
	protected String generate(Grammar grammar, String indentation, String lineDelimiter) {
		Lines rng = new Lines(indentation, lineDelimiter);
		rng.line(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		StringBuilder start = new StringBuilder("<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\"");
		if (grammar.getTargetNamespace() != null) {
			start.append(" ns=\"").append(grammar.getTargetNamespace()).append("\"");
		}
		grammar.getPrefixes().forEach((prefix, uri) -> {
			// The xml prefix is bound in XML itself, so it is not declared here.
			if (!prefix.equals("xml")) {
				start.append(" xmlns:").append(prefix).append("=\"").append(uri).append("\"");
			}
		});
		rng.line(0, start.append(">").toString());
		if (grammar.getRoot() != null) {
			rng.line(1, "<start>").line(2, ref(grammar.getRoot().getName())).line(1, "</start>");
		}
		for (ElementDeclaration element : grammar.getElements()) {
			rng.line(1, "<define name=\"" + getDefineName(element.getName()) + "\">");
			rng.line(2, "<element name=\"" + element.getName() + "\">");
			// Stays true only while no attribute pattern has been written, so <empty/> appears
			// only for elements with neither attributes nor children.
			boolean empty = true;
			for (Particle attribute : element.getAttributes()) {
				if (!ElementDeclaration.isNamespaceDeclaration(attribute)) {
					String pattern = "<attribute name=\"" + attribute.getName() + "\"/>";
					writeOccurrence(attribute.isRequired() ? "" : "?", pattern, 3, rng);
					empty = false;
				}
			}
			List<Particle> children = element.getChildren();
			int level = 3;
			if (element.hasText() && !children.isEmpty()) {
				// Content moves one level deeper inside <mixed>, and the closing tag below steps
				// back to level 3.
				rng.line(level++, "<mixed>");
			}
			// Unordered always means at least one child, because complete gives an element without
			// children an empty ordered list.
			if (!element.isOrdered()) {
				rng.line(level, "<zeroOrMore>").line(level + 1, "<choice>");
				for (Particle child : children) {
					rng.line(level + 2, ref(child.getName()));
				}
				rng.line(level + 1, "</choice>").line(level, "</zeroOrMore>");
			} else {
				for (Particle child : children) {
					writeOccurrence(child.getOccurrence(), ref(child.getName()), level, rng);
				}
			}
			if (element.hasText() && !children.isEmpty()) {
				rng.line(--level, "</mixed>");
			} else if (element.hasText()) {
				rng.line(level, "<text/>");
			} else if (empty && children.isEmpty()) {
				rng.line(level, "<empty/>");
			}
			rng.line(2, "</element>").line(1, "</define>");
		}
		rng.line(0, "</grammar>");
		return rng.toString();
	}

	private static void writeOccurrence(String occurrence, String pattern, int level, Lines rng) {
		String wrapper = PATTERNS.get(occurrence);
		if (wrapper == null) {
			rng.line(level, pattern);
			return;
		}
		rng.line(level, "<" + wrapper + ">").line(level + 1, pattern).line(level, "</" + wrapper + ">");
	}

	private static String ref(String elementName) {
		return "<ref name=\"" + getDefineName(elementName) + "\"/>";
	}

	/**
	 * Returns the name of the define of an element name, the prefix joined by '.'.
	 */
	public static String getDefineName(String elementName) {
		// Example: x:item becomes x.item, which keeps the colon out of define names.
		return elementName.replace(':', '.');
	}
}
