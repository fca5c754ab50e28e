/*
 * Plain flags filled from the client's JSON. There are no setters, so the values come from JSON
 * mapping, and a flag the client omits keeps its initial true.
 */
package org.eclipse.lemminx.settings;

/**
 * Inlay hint settings ({@code xml.inlayHint.*}); each kind of hint is shown when not set.
 */
public class XMLInlayHintSettings {

	private boolean showAttributeType = true;

	private boolean showDefaultValue = true;

	private boolean showElementType = true;

	public boolean isShowAttributeType() {
		return showAttributeType;
	}

	public boolean isShowDefaultValue() {
		return showDefaultValue;
	}

	public boolean isShowElementType() {
		return showElementType;
	}
}
