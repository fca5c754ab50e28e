/*
 * Replace-element quick fix offering each name in RelaxNGUtils.ANYNAME_EXCEPT_ELEMENTS other than
 * the flagged element's own.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction;

import org.eclipse.lemminx.extensions.relaxng.utils.RelaxNGUtils;

public class any_name_except_contains_any_nameCodeAction extends RNGReplaceElementCodeAction {
	
	public any_name_except_contains_any_nameCodeAction() {
		super(RelaxNGUtils.ANYNAME_EXCEPT_ELEMENTS);
	}

}
