package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.extensions.contentmodel.commands.GenerateGrammarFromXMLCommand;
import org.eclipse.lemminx.extensions.generators.FileContentGeneratorManager;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lsp4j.InitializeParams;

/**
 * The content model extension: what XML documents get from their grammars.
 */
public class ContentModelPlugin implements IXMLExtension {

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		// grammar generation from an XML document
		registry.registerComponent(new FileContentGeneratorManager());
		registry.registerCommandHandler(GenerateGrammarFromXMLCommand.COMMAND_ID,
				new GenerateGrammarFromXMLCommand(registry.getDocumentProvider(), registry));
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterCommandHandler(GenerateGrammarFromXMLCommand.COMMAND_ID);
	}
}
