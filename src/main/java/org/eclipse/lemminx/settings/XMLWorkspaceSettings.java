/*
 * Tells whether the client's workspace edits accept snippet text edits, using the capabilities
 * handed to setCapabilities; the answer is false until they are set or when the workspace edit
 * part is missing.
 */
package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.WorkspaceClientCapabilities;

/**
 * What the client's workspace edits support: snippet text edits.
 */
public class XMLWorkspaceSettings {

	private transient WorkspaceClientCapabilities capabilities;

	public void setCapabilities(WorkspaceClientCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public boolean isSnippetEditSupported() {
		// A null snippet flag counts as false.
		return capabilities != null && capabilities.getWorkspaceEdit() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspaceEdit().getSnippetEditSupport());
	}
}
