/*
 * Replace-element quick fix whose candidates are the names in RelaxNGUtils.GRAMMAR_ELEMENTS, minus
 * the current one.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction;

import org.eclipse.lemminx.extensions.relaxng.utils.RelaxNGUtils;

public class expected_defineCodeAction extends RNGReplaceElementCodeAction {
	
	public expected_defineCodeAction() {
		super(RelaxNGUtils.GRAMMAR_ELEMENTS);
	}

}
