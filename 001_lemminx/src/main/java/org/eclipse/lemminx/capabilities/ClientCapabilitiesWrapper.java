package org.eclipse.lemminx.capabilities;

import org.eclipse.lsp4j.ClientCapabilities;

/**
 * The capabilities that the client sent in its initialize request.
 */
public class ClientCapabilitiesWrapper {

	public final ClientCapabilities capabilities;

	public ClientCapabilitiesWrapper(ClientCapabilities capabilities) {
		this.capabilities = capabilities != null ? capabilities : new ClientCapabilities();
	}

	/**
	 * Returns true when the client answers {@code workspace/configuration} requests.
	 */
	public boolean isWorkspaceConfigurationSupported() {
		return capabilities.getWorkspace() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspace().getConfiguration());
	}
}
