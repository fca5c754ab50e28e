/*
 * Holds RNC keyword spellings as shared string constants, grouped by role, plus one array that
 * gathers a subset of them; the class keeps no state and its private constructor blocks
 * instantiation.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils;

/**
 * RNC keyword constants.
 */
public class RNCKeywords {

	// Structural keywords
	public static final String START = "start";
	public static final String NAMESPACE = "namespace";
	public static final String DATATYPES = "datatypes";
	public static final String INCLUDE = "include";
	public static final String EXTERNAL = "external";
	public static final String DIV = "div";
	public static final String GRAMMAR = "grammar";
	public static final String DEFAULT = "default";
	public static final String INHERIT = "inherit";

	// Pattern keywords
	public static final String ELEMENT = "element";
	public static final String ATTRIBUTE = "attribute";
	public static final String TEXT = "text";
	public static final String EMPTY = "empty";
	public static final String NOT_ALLOWED = "notAllowed";
	public static final String LIST = "list";
	public static final String MIXED = "mixed";
	public static final String PARENT = "parent";

	// Datatype keywords
	public static final String STRING = "string";
	public static final String TOKEN = "token";

	/**
	 * Five entries, drawn from two groups: the pattern keywords text, empty and notAllowed plus
	 * the datatype names string and token, while list, mixed and parent are left out.
	 */
	public static final String[] BUILTIN_PATTERNS = {TEXT, EMPTY, NOT_ALLOWED, STRING, TOKEN};

	private RNCKeywords() {
	}
}
