/*
 * Runs Xerces-based validation for one document through the content model manager, collecting
 * results with a new LSPErrorReporterForXML for each call. A file whose URI ends in .dtd only has
 * its DTD checked. Any other document first gets a diagnostic if its external DTD is missing, then
 * full validation.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.diagnostics;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Validates XML documents with Xerces (well-formedness, DTD, XML Schema) and DTD files (their
 * syntax).
 */
public class ContentModelDiagnosticsParticipant implements IDiagnosticsParticipant {

	private final ContentModelManager contentModelManager;

	public ContentModelDiagnosticsParticipant(ContentModelManager contentModelManager) {
		this.contentModelManager = contentModelManager;
	}

	@Override
	public void doDiagnostics(DOMDocument xmlDocument, List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		// The reporter appends to the caller's list and checks for cancellation on every error
		// reported.
		LSPErrorReporterForXML reporter = new LSPErrorReporterForXML(xmlDocument, diagnostics, cancelChecker);
		// The test is a case-sensitive suffix match on the URI, so a name ending in .DTD is
		// validated as XML.
		if (xmlDocument.getDocumentURI().endsWith(".dtd")) {
			contentModelManager.validateDTD(xmlDocument, reporter);
		} else {
			String missingDTD = contentModelManager.getMissingDTD(xmlDocument);
			if (missingDTD != null) {
				// Reported before validate runs, so this diagnostic comes first in the list, and
				// validation still goes ahead.
				reporter.reportDTDNotFound(missingDTD);
			}
			contentModelManager.validate(xmlDocument, reporter);
		}
	}
}
