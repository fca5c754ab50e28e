package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;

/**
 * RNC range interface for source location information.
 */
public interface RNCRange {

	int getStart();

	int getEnd();

	/**
	 * Document whose text the start and end offsets refer to.
	 */
	RNCDocument getOwnerDocument();
}
