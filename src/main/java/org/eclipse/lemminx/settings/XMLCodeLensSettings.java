/*
 * Holds the user's code lens switch and the lens kinds the client declared it can run.
 */
package org.eclipse.lemminx.settings;

import java.util.List;

/**
 * Code lens settings: {@code xml.codeLens.enabled} and the lens kinds the client can run.
 */
public class XMLCodeLensSettings {

	/**
	 * Lenses are on until the user's settings turn them off.
	 */
	private boolean enabled = true;

	/**
	 * Transient so settings JSON cannot set it; it is filled only from the client's experimental
	 * capabilities.
	 */
	private transient List<String> supportedKinds;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSupportedKinds(List<String> supportedKinds) {
		this.supportedKinds = supportedKinds;
	}

	/**
	 * Returns true when the client declared that it runs the command of lenses of that kind.
	 */
	public boolean isSupportedByClient(String kind) {
		// Null until capabilities are read, so no kind counts as supported before then; for
		// example, "references" is supported only when the client listed it.
		return supportedKinds != null && supportedKinds.contains(kind);
	}
}
