/*
 * Replace-element quick fix whose candidates are the names in RelaxNGUtils.PATTERN_ELEMENTS, minus
 * the current one.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction;

import org.eclipse.lemminx.extensions.relaxng.utils.RelaxNGUtils;

public class expected_patternCodeAction extends RNGReplaceElementCodeAction {
	
	public expected_patternCodeAction() {
		super(RelaxNGUtils.PATTERN_ELEMENTS);
	}

}
