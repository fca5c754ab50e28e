/*
 * Holds RELAX NG constants, a namespace string and static arrays of element names, shared by the
 * content model and by the quick fixes that offer replacement elements.
 */
package org.eclipse.lemminx.extensions.relaxng.utils;

/**
 * The namespace of RELAX NG grammars in XML syntax (.rng) and the elements allowed where the
 * grammar's quick fixes replace a wrong one.
 */
public class RelaxNGUtils {

	/**
	 * Compared exactly with the namespace URI of elements in CMRNGDocument.
	 */
	public static final String RELAXNG_NS = "http://relaxng.org/ns/structure/1.0";

	/**
	 * The elements that may stand in a grammar (or a div or include in it).
	 */
	public static final String[] GRAMMAR_ELEMENTS = { "define", "start", "include", "div" };

	/**
	 * The pattern elements.
	 */
	public static final String[] PATTERN_ELEMENTS = { "element", "attribute", "group", "interleave", "choice",
			"optional", "zeroOrMore", "oneOrMore", "list", "mixed", "ref", "parentRef", "empty", "text", "value",
			"data", "notAllowed", "externalRef", "grammar" };

	/**
	 * The name classes allowed in the except of an anyName: all but anyName.
	 */
	public static final String[] ANYNAME_EXCEPT_ELEMENTS = { "name", "nsName", "choice" };

	/**
	 * The name classes allowed in the except of an nsName: all but anyName and nsName.
	 */
	public static final String[] NSNAME_EXCEPT_ELEMENTS = { "name", "choice" };

	/**
	 * Cannot be instantiated; only its static fields are used.
	 */
	private RelaxNGUtils() {
	}
}
