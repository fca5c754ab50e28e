/*
 * Formatting settings for one request: a copy of the shared settings whose format values are
 * overridden by the FormattingOptions the request sent.
 */
package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.FormattingOptions;

/**
 * Shared settings whose formatting values are the ones the given formatting options hold, over
 * the values of the shared settings.
 */
public class CompositeSettings extends SharedSettings {

	public CompositeSettings(SharedSettings sharedSettings, FormattingOptions formattingOptions) {
		// The copy constructor gives this object its own XMLFormattingOptions, so the overrides
		// below never change the shared settings.
		super(sharedSettings);
		XMLFormattingOptions format = getFormattingSettings();
		// Each option overrides only when the client actually sent it. Example: when only tabSize
		// 4 is sent, insertSpaces and the newline options keep their shared values.
		if (formattingOptions.getNumber("tabSize") != null) {
			format.setTabSize(formattingOptions.getTabSize());
		}
		if (formattingOptions.getBoolean("insertSpaces") != null) {
			format.setInsertSpaces(formattingOptions.isInsertSpaces());
		}
		if (formattingOptions.getBoolean("trimTrailingWhitespace") != null) {
			format.setTrimTrailingWhitespace(formattingOptions.isTrimTrailingWhitespace());
		}
		if (formattingOptions.getBoolean("insertFinalNewline") != null) {
			format.setInsertFinalNewline(formattingOptions.isInsertFinalNewline());
		}
		if (formattingOptions.getBoolean("trimFinalNewlines") != null) {
			format.setTrimFinalNewlines(formattingOptions.isTrimFinalNewlines());
		}
	}
}
