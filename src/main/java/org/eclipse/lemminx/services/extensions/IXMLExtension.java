package org.eclipse.lemminx.services.extensions;

import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;

/**
 * An extension of the language server, listed in
 * {@code META-INF/services/org.eclipse.lemminx.services.extensions.IXMLExtension}: it registers its
 * components and participants with the registry when it starts.
 */
public interface IXMLExtension {

	/**
	 * Called on the initialize request.
	 */
	void start(InitializeParams params, XMLExtensionsRegistry registry);

	/**
	 * Called on the initialized notification, once the client is ready.
	 */
	default void initialized(InitializedParams params, XMLExtensionsRegistry registry) {
	}

	/**
	 * Called when an XML document is saved (DOCUMENT) or the settings change (SETTINGS).
	 */
	default void doSave(ISaveContext context) {
	}

	/**
	 * Called on shutdown.
	 */
	void stop(XMLExtensionsRegistry registry);
}
