package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

/**
 * Scanner state for RNC (simple-state scanner).
 */
public enum RNCScannerState {
	/**
	 * The only state; the scanner sets it in its constructor and never changes it.
	 */
	WithinContent
}
