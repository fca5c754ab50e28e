/*
 * Marker node for a comment; the parser stretches its end as the comment body and closing tokens
 * arrive.
 */
package org.eclipse.lemminx.dom;

/**
 * A comment, from its {@code <!--} to its {@code -->}.
 */
public class DOMComment extends DOMNode {

	DOMComment(int start, int end) {
		super(start, end);
	}
}
