package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.ModelTextDocument;
import org.eclipse.lemminx.commons.ModelValidatorDelayer;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The document service of every XML-syntax document ({@code .xml}, {@code .xsd}, {@code .dtd},
 * {@code .rng}, catalogs...): documents that no contributed service takes.
 */
public class XMLTextDocumentService extends AbstractTextDocumentService<DOMDocument> {

	private static final Logger LOGGER = Logger.getLogger(XMLTextDocumentService.class.getName());

	public XMLTextDocumentService(XMLLanguageServer xmlLanguageServer) {
		super(xmlLanguageServer, (document, cancelChecker) -> DOMParser.getInstance().parse(document));
	}

	@Override
	public boolean canHandle(String uri) {
		return true;
	}

	// ---------- validation

	private final ModelValidatorDelayer<DOMDocument> validatorDelayer = new ModelValidatorDelayer<>(this::validate);

	@Override
	protected void onDidOpen(ModelTextDocument<DOMDocument, SharedSettings> document) {
		CompletableFuture.runAsync(() -> validate(document));
	}

	@Override
	protected void onDidChange(ModelTextDocument<DOMDocument, SharedSettings> document) {
		validatorDelayer.validateWithDelay(document);
	}

	@Override
	protected void onDidSave(ModelTextDocument<DOMDocument, SharedSettings> document) {
		validatorDelayer.cleanPendingValidation(document.getUri());
		CompletableFuture.runAsync(() -> validate(document));
	}

	@Override
	protected void onDidClose(String uri) {
		validatorDelayer.cleanPendingValidation(uri);
	}

	/**
	 * Collects the diagnostics of every diagnostics participant and publishes them, unless the
	 * document changed or was closed meanwhile.
	 */
	private void validate(ModelTextDocument<DOMDocument, ?> document) {
		String uri = document.getUri();
		int version = document.getVersion();
		CancelChecker cancelChecker = () -> {
			if (document.getVersion() != version || documents.get(uri) != document) {
				throw new CancellationException("Document changed or closed");
			}
		};
		List<Diagnostic> diagnostics = new ArrayList<>();
		try {
			DOMDocument xmlDocument = document.getModel();
			for (IDiagnosticsParticipant participant : xmlLanguageServer.getXMLLanguageService()
					.getDiagnosticsParticipants()) {
				try {
					participant.doDiagnostics(xmlDocument, diagnostics, cancelChecker);
				} catch (CancellationException e) {
					throw e;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while validating " + uri, e);
				}
			}
			cancelChecker.checkCanceled();
		} catch (CancellationException e) {
			return;
		}
		publishDiagnostics(uri, diagnostics);
	}
}
