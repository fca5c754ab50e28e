/*
 * Gives an entity declaration node its start and end offsets.
 */
package org.eclipse.lemminx.dom;

/**
 * An {@code <!ENTITY>} declaration, general or parameter.
 */
public class DTDEntityDecl extends DTDDeclNode {

	DTDEntityDecl(int start, int end) {
		super(start, end);
	}
}
