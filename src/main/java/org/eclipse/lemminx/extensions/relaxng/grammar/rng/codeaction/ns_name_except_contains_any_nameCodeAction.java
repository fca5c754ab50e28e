/*
 * Replace-element quick fix offering each name in RelaxNGUtils.NSNAME_EXCEPT_ELEMENTS except the
 * flagged element's own.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction;

import org.eclipse.lemminx.extensions.relaxng.utils.RelaxNGUtils;

public class ns_name_except_contains_any_nameCodeAction extends RNGReplaceElementCodeAction {

	public ns_name_except_contains_any_nameCodeAction() {
		super(RelaxNGUtils.NSNAME_EXCEPT_ELEMENTS);
	}

}
