/*
 * Answers yes/no questions about optional client features; each walks the nested capability
 * objects and treats a missing object or an unset flag as unsupported.
 */
package org.eclipse.lemminx.capabilities;

import org.eclipse.lsp4j.ClientCapabilities;

/**
 * The capabilities that the client sent in its initialize request.
 */
public class ClientCapabilitiesWrapper {

	public final ClientCapabilities capabilities;

	public ClientCapabilitiesWrapper(ClientCapabilities capabilities) {
		// A null from the client becomes an empty capability object, so every check below answers
		// false instead of failing.
		this.capabilities = capabilities != null ? capabilities : new ClientCapabilities();
	}

	/**
	 * Returns true when the client answers {@code workspace/configuration} requests.
	 */
	public boolean isWorkspaceConfigurationSupported() {
		// Boolean.TRUE.equals turns a null flag into false, since the nested getters return
		// Boolean objects that may be unset.
		return capabilities.getWorkspace() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspace().getConfiguration());
	}

	/**
	 * Returns true when the client shows work-done progress that the server creates
	 * ({@code window.workDoneProgress}).
	 */
	public boolean isWorkDoneProgressSupported() {
		return capabilities.getWindow() != null && Boolean.TRUE.equals(capabilities.getWindow().getWorkDoneProgress());
	}

	/**
	 * Returns true when the client answers {@code workspace/codeLens/refresh}.
	 */
	public boolean isCodeLensRefreshSupported() {
		return capabilities.getWorkspace() != null && capabilities.getWorkspace().getCodeLens() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspace().getCodeLens().getRefreshSupport());
	}

	/**
	 * Returns true when the server may register file watchers with {@code client/registerCapability}.
	 */
	public boolean isDidChangeWatchedFilesRegistrationSupported() {
		// XMLCapabilityManager.registerWatchedFiles requires this before it sends its watcher
		// registration.
		return capabilities.getWorkspace() != null && capabilities.getWorkspace().getDidChangeWatchedFiles() != null
				&& Boolean.TRUE.equals(capabilities.getWorkspace().getDidChangeWatchedFiles().getDynamicRegistration());
	}
}
