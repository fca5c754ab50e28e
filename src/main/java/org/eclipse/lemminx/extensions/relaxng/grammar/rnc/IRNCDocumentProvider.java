/*
 * Supplies the RNCDocument for a given location string.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

public interface IRNCDocumentProvider {

	RNCDocument getDocument(String location);
}
