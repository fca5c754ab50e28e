/*
 * Reads the client's code action capabilities to tell whether it can resolve a code action's edit
 * lazily.
 */
package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.CodeActionCapabilities;

/**
 * What the client's code actions support: lazy resolution of the edit.
 */
public class XMLCodeActionSettings {

	/**
	 * Transient so the capabilities stay out of any JSON mapping of the settings; they come only
	 * from setCapabilities.
	 */
	private transient CodeActionCapabilities capabilities;

	public void setCapabilities(CodeActionCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public boolean canSupportResolve() {
		// True only when the client lists "edit" among its resolvable properties; a missing
		// capability at any level gives false.
		return capabilities != null && capabilities.getResolveSupport() != null
				&& capabilities.getResolveSupport().getProperties() != null
				&& capabilities.getResolveSupport().getProperties().contains("edit");
	}
}
