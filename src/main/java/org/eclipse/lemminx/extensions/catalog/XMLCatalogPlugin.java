/*
 * Registers the catalog code lens participant on start and unregisters the same instance on stop,
 * so stop expects start to have run.
 */
package org.eclipse.lemminx.extensions.catalog;

import org.eclipse.lemminx.extensions.catalog.participants.XMLCatalogCodeLensParticipant;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lsp4j.InitializeParams;

/**
 * The XML catalog extension: code lenses on catalog entries that indexed files use.
 */
public class XMLCatalogPlugin implements IXMLExtension {

	private ICodeLensParticipant codeLensParticipant;

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		// The registry serves as the component provider that the participant asks for the
		// workspace index on each request.
		codeLensParticipant = new XMLCatalogCodeLensParticipant(registry);
		registry.registerCodeLensParticipant(codeLensParticipant);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterCodeLensParticipant(codeLensParticipant);
	}
}
