/*
 * Marker node for a CDATA section; the parser stretches its end as the content and closing tokens
 * arrive.
 */
package org.eclipse.lemminx.dom;

/**
 * A CDATA section, from its {@code <![CDATA[} to its {@code ]]>}.
 */
public class DOMCDATASection extends DOMNode {

	DOMCDATASection(int start, int end) {
		super(start, end);
	}
}
