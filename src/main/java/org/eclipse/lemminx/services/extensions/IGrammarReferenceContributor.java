package org.eclipse.lemminx.services.extensions;

/**
 * Tells the workspace index which attributes, beyond the built-in ones (schemaLocation, href...),
 * hold grammar references in the files it scans.
 */
public interface IGrammarReferenceContributor {

	/**
	 * How the value of a contributed attribute is read.
	 */
	enum ExtractionKind {
		/** The value is one file path. */
		PATH,
		/** The value is a list of namespace and location pairs, as in xsi:schemaLocation. */
		PAIRS
	}

	/**
	 * Returns how the value of the attribute is read, or null when the attribute holds no grammar
	 * reference.
	 *
	 * @param elementName   local name of the element that holds the attribute
	 * @param attrLocalName local name of the attribute
	 * @param hasPrefix     true when the attribute name has a prefix
	 */
	ExtractionKind classify(String elementName, String attrLocalName, boolean hasPrefix);
}
