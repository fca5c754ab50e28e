/*
 * Writes the compact syntax through an RNCBuilder: namespace declarations, a start naming the
 * root's define, then one define per ElementDeclaration in grammar order. Inside each element the
 * attributes come first, then the content. nextPattern puts each pattern on its own indented line
 * and writes the comma between patterns, tracked by the first flag. Define names come from ref,
 * which turns prefixes into dots and escapes keywords.
 */
package org.eclipse.lemminx.extensions.generators.xml2rnc;

import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.extensions.generators.AbstractXML2GrammarGenerator;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration;
import org.eclipse.lemminx.extensions.generators.ElementDeclaration.Particle;
import org.eclipse.lemminx.extensions.generators.Grammar;
import org.eclipse.lemminx.extensions.generators.xml2relaxng.XML2RelaxNGGenerator;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.format.RNCBuilder;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCKeywords;

/**
 * Generates a RELAX NG compact grammar with {@link RNCBuilder}: a define per element name, the
 * namespace of the root element as the default namespace, and the prefixes of prefixed names
 * declared.
 */
public class XML2RelaxNGCompactGenerator extends AbstractXML2GrammarGenerator<RelaxNGCompactGeneratorSettings> {

	/** Keywords that a define name must escape with '\'. */
	private static final Set<String> KEYWORDS = Set.of(RNCKeywords.START, RNCKeywords.NAMESPACE,
			RNCKeywords.DATATYPES, RNCKeywords.INCLUDE, RNCKeywords.EXTERNAL, RNCKeywords.DIV, RNCKeywords.GRAMMAR,
			RNCKeywords.DEFAULT, RNCKeywords.INHERIT, RNCKeywords.ELEMENT, RNCKeywords.ATTRIBUTE, RNCKeywords.TEXT,
			RNCKeywords.EMPTY, RNCKeywords.NOT_ALLOWED, RNCKeywords.LIST, RNCKeywords.MIXED, RNCKeywords.PARENT,
			RNCKeywords.STRING, RNCKeywords.TOKEN);

	@Override
	protected String generate(Grammar grammar, String indentation, String lineDelimiter) {
		RNCBuilder rnc = new RNCBuilder(indentation, lineDelimiter, false);
		if (grammar.getTargetNamespace() != null) {
			rnc.addDefaultNamespace(grammar.getTargetNamespace()).linefeed();
		}
		grammar.getPrefixes().forEach((prefix, uri) -> {
			if (!prefix.equals("xml")) {
				rnc.addNamespace(prefix, uri).linefeed();
			}
		});
		if (grammar.getRoot() == null) {
			// With no root element, only the namespace declarations, if any, are returned.
			return rnc.toString();
		}
		// A blank line separates the namespace declarations from the start, but only when some
		// were written.
		if (rnc.length() > 0) {
			rnc.linefeed();
		}
		rnc.addStart(ref(grammar.getRoot().getName())).linefeed();
		for (ElementDeclaration element : grammar.getElements()) {
			// The leading linefeed leaves a blank line before each define.
			rnc.linefeed().startDefine(ref(element.getName())).startElement(element.getName(), 0);
			boolean first = true;
			for (Particle attribute : element.getAttributes()) {
				if (!ElementDeclaration.isNamespaceDeclaration(attribute)) {
					first = nextPattern(rnc, first);
					rnc.startAttribute(attribute.getName()).appendText().endAttribute();
					// Optional attributes get the builder's optional marker after the attribute
					// pattern.
					if (!attribute.isRequired()) {
						rnc.appendOptional();
					}
				}
			}
			List<Particle> children = element.getChildren();
			if (first && children.isEmpty()) {
				// neither attributes nor children: text or empty on the element's line
				rnc.space();
				if (element.hasText()) {
					rnc.appendText();
				} else {
					rnc.appendEmpty();
				}
				rnc.space().closeBrace().linefeed();
				continue;
			}
			if (!children.isEmpty() && element.hasText()) {
				// The return value is dropped where only one pattern follows, since no later comma
				// is needed.
				nextPattern(rnc, first);
				rnc.append("mixed ").openBrace().space();
				if (element.isOrdered()) {
					for (int i = 0; i < children.size(); i++) {
						if (i > 0) {
							rnc.appendGroup();
						}
						// Ordered children keep their occurrences inside mixed and are separated
						// by the builder's group operator.
						rnc.append(ref(children.get(i).getName())).append(children.get(i).getOccurrence());
					}
				} else {
					appendAnyOf(children, rnc);
				}
				rnc.space().closeBrace();
			} else if (!element.isOrdered()) {
				nextPattern(rnc, first);
				appendAnyOf(children, rnc);
			} else if (!children.isEmpty()) {
				for (Particle child : children) {
					first = nextPattern(rnc, first);
					rnc.append(ref(child.getName())).append(child.getOccurrence());
				}
			} else if (element.hasText()) {
				nextPattern(rnc, first);
				rnc.appendText();
			}
			rnc.linefeed().closeBrace().linefeed();
		}
		return rnc.toString();
	}

	/**
	 * Starts the next pattern of an element on its own line; returns false, the next one not
	 * being the first.
	 */
	private static boolean nextPattern(RNCBuilder rnc, boolean first) {
		if (!first) {
			rnc.append(',');
		}
		rnc.linefeed().indent(1);
		return false;
	}

	/**
	 * Appends {@code (a | b)*}: any of the children, any number of times.
	 */
	private static void appendAnyOf(List<Particle> children, RNCBuilder rnc) {
		rnc.append('(');
		for (int i = 0; i < children.size(); i++) {
			if (i > 0) {
				rnc.appendChoice();
			}
			rnc.append(ref(children.get(i).getName()));
		}
		rnc.append(')').appendZeroOrMore();
	}

	private static String ref(String elementName) {
		String name = XML2RelaxNGGenerator.getDefineName(elementName);
		// Example: an element named text gets the define \text, while x:text becomes x.text and is
		// not escaped.
		return KEYWORDS.contains(name) ? "\\" + name : name;
	}
}
