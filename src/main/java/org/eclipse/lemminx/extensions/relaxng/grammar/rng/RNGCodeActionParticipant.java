/*
 * Maps each quick-fixable RELAX NG error code to the code action that repairs it, once, when the
 * participant is built. The keys are the strings RNGErrorCode.getCode gives, which are the same
 * ones RNGDiagnosticsParticipant puts on its diagnostics. A diagnostic reaches its action only
 * through that shared code.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng;

import org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction.RNGReplaceDatatypeCodeAction;
import org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction.any_name_except_contains_any_nameCodeAction;
import org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction.expected_defineCodeAction;
import org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction.expected_patternCodeAction;
import org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction.ns_name_except_contains_any_nameCodeAction;
import org.eclipse.lemminx.services.extensions.codeaction.CodeActionParticipantByCode;

/**
 * The quick fixes of the RELAX NG grammar diagnostics (.rng): hands a diagnostic to the code
 * action that answers its code (the {@link RNGErrorCode}).
 */
public class RNGCodeActionParticipant extends CodeActionParticipantByCode {

	/**
	 * codeActions is filled only here, so every fixable code must be registered in this
	 * constructor; a diagnostic whose code has no entry gets no quick fix.
	 */
	public RNGCodeActionParticipant() {
		codeActions.put(RNGErrorCode.expected_define.getCode(), new expected_defineCodeAction());
		codeActions.put(RNGErrorCode.expected_pattern.getCode(), new expected_patternCodeAction());
		codeActions.put(RNGErrorCode.any_name_except_contains_any_name.getCode(),
				new any_name_except_contains_any_nameCodeAction());
		codeActions.put(RNGErrorCode.ns_name_except_contains_any_name.getCode(),
				new ns_name_except_contains_any_nameCodeAction());
		// The datatype fix serves unrecognized_datatype, whose diagnostic is ranged on the type
		// value rather than on the tag name.
		codeActions.put(RNGErrorCode.unrecognized_datatype.getCode(), new RNGReplaceDatatypeCodeAction());
	}
}
