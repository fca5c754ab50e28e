/*
 * Converts initialization settings into RNC settings by mapping them onto a private wrapper whose
 * rnc field holds the nested section.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings;

import org.eclipse.lemminx.utils.JSONUtility;

/**
 * RNC settings.
 *
 */
public class RNCSettings {

	private RNCFormattingSettings format;

	public RNCFormattingSettings getFormat() {
		return format;
	}

	public void setFormat(RNCFormattingSettings format) {
		this.format = format;
	}

	public static RNCSettings getRNCSettings(Object initSettings) {
		Wrapper wrapper = JSONUtility.toModel(initSettings, Wrapper.class);
		// Yields null when the conversion gives no wrapper or the wrapper has no rnc section.
		return wrapper != null ? wrapper.rnc : null;
	}

	private static class Wrapper {
		RNCSettings rnc;
	}

}
