/*
 * Registers three participants with the registry on start and removes the same instances on stop,
 * so stop must follow the start that created them.
 */
package org.eclipse.lemminx.extensions.relaxng;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCIndexFileScannerContributor;
import org.eclipse.lemminx.extensions.relaxng.grammar.rng.RNGCodeActionParticipant;
import org.eclipse.lemminx.extensions.relaxng.grammar.rng.RNGDiagnosticsParticipant;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lsp4j.InitializeParams;

/**
 * The RELAX NG extension: lets the workspace index scan {@code .rnc} grammars, and gives RELAX NG
 * grammars in XML syntax (.rng) their check with Jing and its quick fixes.
 */
public class RelaxNGPlugin implements IXMLExtension {

	/**
	 * Created once per plugin, while the two participants are created anew on each start.
	 */
	private final RNCIndexFileScannerContributor rncIndexFileScannerContributor = new RNCIndexFileScannerContributor();

	private RNGDiagnosticsParticipant rngDiagnosticsParticipant;

	private RNGCodeActionParticipant rngCodeActionParticipant;

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		registry.registerIndexFileScannerContributor(rncIndexFileScannerContributor);
		// Diagnostics and code actions each get their own participant object, kept in a field so
		// that stop can unregister it.
		rngDiagnosticsParticipant = new RNGDiagnosticsParticipant();
		registry.registerDiagnosticsParticipant(rngDiagnosticsParticipant);
		rngCodeActionParticipant = new RNGCodeActionParticipant();
		registry.registerCodeActionParticipant(rngCodeActionParticipant);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterIndexFileScannerContributor(rncIndexFileScannerContributor);
		registry.unregisterDiagnosticsParticipant(rngDiagnosticsParticipant);
		registry.unregisterCodeActionParticipant(rngCodeActionParticipant);
	}
}
