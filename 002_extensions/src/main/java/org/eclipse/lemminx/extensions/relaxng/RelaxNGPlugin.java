package org.eclipse.lemminx.extensions.relaxng;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCIndexFileScannerContributor;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lsp4j.InitializeParams;

/**
 * The RELAX NG extension: lets the workspace index scan {@code .rnc} grammars.
 */
public class RelaxNGPlugin implements IXMLExtension {

	private final RNCIndexFileScannerContributor rncIndexFileScannerContributor = new RNCIndexFileScannerContributor();

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		registry.registerIndexFileScannerContributor(rncIndexFileScannerContributor);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterIndexFileScannerContributor(rncIndexFileScannerContributor);
	}
}
