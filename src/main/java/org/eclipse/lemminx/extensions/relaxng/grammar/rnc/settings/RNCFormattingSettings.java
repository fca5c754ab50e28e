/*
 * Holds the RNC formatting option for blank lines between top-level definitions, which defaults to
 * one.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings;

/**
 * RNC formatting settings.
 *
 */
public class RNCFormattingSettings {

	/**
	 * Spacing between top-level definitions.
	 */
	private int blankLinesBetweenDefines = 1;

	public int getBlankLinesBetweenDefines() {
		return blankLinesBetweenDefines;
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setBlankLinesBetweenDefines(int blankLinesBetweenDefines) {
		this.blankLinesBetweenDefines = blankLinesBetweenDefines;
	}

}
