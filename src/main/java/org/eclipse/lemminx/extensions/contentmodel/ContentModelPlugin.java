/*
 * Wires the content model features into the registry: a grammar generation command, a shared
 * ContentModelManager used by validation and inlay hints, and code actions. The manager's catalogs
 * come from the initialization options at start and from later settings saves, so start must run
 * before doSave.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.extensions.contentmodel.commands.GenerateGrammarFromXMLCommand;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.extensions.contentmodel.participants.ContentModelInlayHintParticipant;
import org.eclipse.lemminx.extensions.contentmodel.participants.ContentModelCodeActionParticipant;
import org.eclipse.lemminx.extensions.contentmodel.participants.diagnostics.ContentModelDiagnosticsParticipant;
import org.eclipse.lemminx.extensions.contentmodel.settings.ContentModelSettings;
import org.eclipse.lemminx.extensions.generators.FileContentGeneratorManager;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.settings.AllXMLSettings;
import org.eclipse.lemminx.settings.InitializationOptionsSettings;
import org.eclipse.lsp4j.InitializeParams;

/**
 * The content model extension: what XML documents get from their grammars.
 */
public class ContentModelPlugin implements IXMLExtension {

	/**
	 * Created in start and shared by the diagnostics and inlay hint participants; doSave updates
	 * its catalogs.
	 */
	private ContentModelManager contentModelManager;

	private ContentModelDiagnosticsParticipant diagnosticsParticipant;

	private ContentModelInlayHintParticipant inlayHintParticipant;
	private ContentModelCodeActionParticipant codeActionParticipant;

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		// grammar generation from an XML document
		registry.registerComponent(new FileContentGeneratorManager());
		// The handler gets the registry's document provider and the registry itself.
		registry.registerCommandHandler(GenerateGrammarFromXMLCommand.COMMAND_ID,
				new GenerateGrammarFromXMLCommand(registry.getDocumentProvider(), registry));
		// content model and validation
		contentModelManager = new ContentModelManager();
		// Catalogs are set before the manager is registered and the participants are built, so
		// their first use sees them.
		updateCatalogs(AllXMLSettings.getAllXMLSettings(InitializationOptionsSettings.getSettings(params)));
		registry.registerComponent(contentModelManager);
		diagnosticsParticipant = new ContentModelDiagnosticsParticipant(contentModelManager);
		registry.registerDiagnosticsParticipant(diagnosticsParticipant);
		// inlay hints
		inlayHintParticipant = new ContentModelInlayHintParticipant(contentModelManager);
		registry.registerInlayHintParticipant(inlayHintParticipant);
		// quick fixes of the validation diagnostics
		codeActionParticipant = new ContentModelCodeActionParticipant();
		registry.registerCodeActionParticipant(codeActionParticipant);
	}

	/**
	 * Reads the catalogs again when the settings change.
	 */
	@Override
	public void doSave(ISaveContext context) {
		// Only settings saves touch the catalogs; other save types are ignored.
		if (context.getType() == ISaveContext.SaveContextType.SETTINGS) {
			updateCatalogs(context.getSettings());
		}
	}

	/**
	 * Reads the catalogs that the client's {@code xml} settings name; without them, the catalogs stay.
	 */
	private void updateCatalogs(Object xmlSettings) {
		ContentModelSettings settings = ContentModelSettings.getContentModelXMLSettings(xmlSettings);
		if (settings != null) {
			contentModelManager.setCatalogs(settings.getCatalogs());
		}
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		// Unregisters the same instances that start registered.
		registry.unregisterCommandHandler(GenerateGrammarFromXMLCommand.COMMAND_ID);
		registry.unregisterDiagnosticsParticipant(diagnosticsParticipant);
		registry.unregisterInlayHintParticipant(inlayHintParticipant);
		registry.unregisterCodeActionParticipant(codeActionParticipant);
	}
}
