/*
 * Holds a DOCTYPE, or all of a DTD file's declarations; the parser stretches its end as tokens
 * arrive and closes it at '>' or when a token shows it has ended.
 */
package org.eclipse.lemminx.dom;

/**
 * A DOCTYPE; its children are the declarations, comments and processing instructions of its internal subset. For a DTD file it spans the whole file and holds its declarations.
 */
public class DOMDocumentType extends DOMNode {

	DOMDocumentType(int start, int end) {
		super(start, end);
	}
}
