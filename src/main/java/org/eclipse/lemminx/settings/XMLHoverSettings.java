/*
 * Tells whether the client's hover accepts a markup kind, using the capabilities handed to
 * setCapabilities.
 */
package org.eclipse.lemminx.settings;

import java.util.List;

import org.eclipse.lsp4j.HoverCapabilities;

/**
 * What the client's hover supports: its content markup kinds.
 */
public class XMLHoverSettings {

	private transient HoverCapabilities capabilities;

	public void setCapabilities(HoverCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public boolean canSupportMarkupKind(String kind) {
		// Missing capabilities and a missing content format list both mean the kind is not
		// supported.
		List<String> formats = capabilities != null ? capabilities.getContentFormat() : null;
		return formats != null && formats.contains(kind);
	}
}
