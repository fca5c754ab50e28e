/*
 * Serves every document that no contributed service takes, parsing each into a DOMDocument and
 * passing the work of each request to the registered participants of the XML language service.
 * Validation runs the diagnostics participants and publishes the result: right away on open and
 * save, delayed after changes, and for all open documents when the workspace index finishes a
 * scan. A save also runs the save participants in a WorkspaceServiceContext and applies the
 * refreshes they request.
 */
package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.lemminx.commons.ModelTextDocument;
import org.eclipse.lemminx.commons.ModelValidatorDelayer;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.extensions.contentmodel.generator.XMLElementGenerator;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensRequest;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintParticipant;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintRequest;
import org.eclipse.lemminx.services.extensions.rename.IRenameParticipant;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.settings.XMLCodeLensSettings;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Either3;

/**
 * The document service of every XML-syntax document ({@code .xml}, {@code .xsd}, {@code .dtd},
 * {@code .rng}, catalogs...): documents that no contributed service takes.
 */
public class XMLTextDocumentService extends AbstractTextDocumentService<DOMDocument> {

	private static final Logger LOGGER = Logger.getLogger(XMLTextDocumentService.class.getName());

	public XMLTextDocumentService(XMLLanguageServer xmlLanguageServer) {
		// Parsing ignores the cancel checker, so a started parse always runs to its end.
		super(xmlLanguageServer, (document, cancelChecker) -> DOMParser.getInstance().parse(document));
	}

	@Override
	public boolean canHandle(String uri) {
		// The router never asks this method; it is kept true because this service is the fallback.
		return true;
	}

	// ---------- participants: references, code lens, rename

	@Override
	public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
		// Each participant adds same-document references to one shared list synchronously and
		// returns a future for references by URI; the result waits for all those futures.
		return computeModelAsyncCompose(params.getTextDocument(), (document, cancelChecker) -> {
			List<Location> locations = new ArrayList<>();
			List<CompletableFuture<List<Location>>> byUri = new ArrayList<>();
			for (IReferenceParticipant participant : getXMLLanguageService().getReferenceParticipants()) {
				participant.findReference(document, params.getPosition(), params.getContext(), locations,
						cancelChecker);
				// the references of a grammar file itself wait for the workspace scan
				byUri.add(participant.findReferenceByUri(params.getTextDocument().getUri(), params.getPosition(),
						params.getContext(), cancelChecker));
			}
			return CompletableFuture.allOf(byUri.toArray(CompletableFuture[]::new)).thenApply(done -> {
				// The set starts with the synchronous results, so a location found both ways is
				// listed once. For example, synchronous A and by-URI A and B give A, B, in
				// participant order.
				Set<Location> listed = new HashSet<>(locations);
				// join does not block here because allOf has completed; if any future failed,
				// allOf failed and this step does not run.
				byUri.forEach(future -> future.join().stream().filter(listed::add).forEach(locations::add));
				return locations;
			});
		});
	}

	@Override
	public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
		// The settings are read when the request arrives, not when the task runs.
		XMLCodeLensSettings settings = getSharedSettings().getCodeLensSettings();
		// Disabled lenses give an empty list without reading the document.
		if (!settings.isEnabled()) {
			return CompletableFuture.completedFuture(Collections.emptyList());
		}
		return computeModelAsync(params.getTextDocument(), (document, cancelChecker) -> {
			ICodeLensRequest request = new ICodeLensRequest() {
				@Override
				public DOMDocument getDocument() {
					return document;
				}

				@Override
				public boolean isSupportedByClient(String kind) {
					return settings.isSupportedByClient(kind);
				}
			};
			List<CodeLens> lenses = new ArrayList<>();
			for (ICodeLensParticipant participant : getXMLLanguageService().getCodeLensParticipants()) {
				participant.doCodeLens(request, lenses, cancelChecker);
			}
			return lenses;
		});
	}

	@Override
	public CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>> prepareRename(
			PrepareRenameParams params) {
		return computeModelAsync(params.getTextDocument(), (document, cancelChecker) -> {
			// The first participant that returns a range wins; with none, the result is null.
			for (IRenameParticipant participant : getXMLLanguageService().getRenameParticipants()) {
				Range range = participant.prepareRename(document, params.getPosition(), cancelChecker);
				if (range != null) {
					return Either3.forFirst(range);
				}
			}
			return null;
		});
	}

	@Override
	public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
		// The first participant that returns an edit performs the rename; later ones are not
		// asked.
		return computeModelAsync(params.getTextDocument(), (document, cancelChecker) -> {
			for (IRenameParticipant participant : getXMLLanguageService().getRenameParticipants()) {
				WorkspaceEdit edit = participant.doRename(document, params.getPosition(), params.getNewName(),
						cancelChecker);
				if (edit != null) {
					return edit;
				}
			}
			return null;
		});
	}

	@Override
	public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
		// Unlike code lens, there is no enabled check here; the settings are handed to the
		// participants through the request.
		XMLInlayHintSettings settings = getSharedSettings().getInlayHintSettings();
		return computeModelAsync(params.getTextDocument(), (document, cancelChecker) -> {
			IInlayHintRequest request = new IInlayHintRequest() {
				public DOMDocument getDocument() {
					return document;
				}

				public Range getRange() {
					return params.getRange();
				}

				public XMLInlayHintSettings getInlayHintSettings() {
					return settings;
				}
			};
			List<InlayHint> hints = new ArrayList<>();
			for (IInlayHintParticipant participant : getXMLLanguageService().getInlayHintParticipants()) {
				participant.doInlayHint(request, hints, cancelChecker);
			}
			return hints;
		});
	}

	// ---------- code actions

	/**
	 * Hands each diagnostic of the request to every code action participant.
	 */
	@Override
	public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
		SharedSettings settings = getSharedSettings();
		return computeModelAsync(params.getTextDocument(), (document, cancelChecker) -> {
			List<CodeAction> codeActions = new ArrayList<>();
			// Every participant sees every diagnostic of the request, one request object each; a
			// request without diagnostics gives no actions.
			for (Diagnostic diagnostic : params.getContext().getDiagnostics()) {
				ICodeActionRequest request = new ICodeActionRequest() {
					public Diagnostic getDiagnostic() {
						return diagnostic;
					}

					public DOMDocument getDocument() {
						return document;
					}

					public SharedSettings getSharedSettings() {
						return settings;
					}

					public <C> C getComponent(Class<C> clazz) {
						return getXMLLanguageService().getComponent(clazz);
					}

					public XMLElementGenerator getXMLGenerator() {
						// Each call builds a new generator from the same settings.
						return new XMLElementGenerator(settings);
					}
				};
				for (ICodeActionParticipant participant : getXMLLanguageService().getCodeActionParticipants()) {
					participant.doCodeAction(request, codeActions, cancelChecker);
				}
			}
			// Only CodeAction objects are produced, so each is wrapped as the right side.
			return codeActions.stream().map(Either::<Command, CodeAction>forRight).collect(Collectors.toList());
		});
	}

	private XMLLanguageService getXMLLanguageService() {
		return xmlLanguageServer.getXMLLanguageService();
	}

	// ---------- validation

	private final ModelValidatorDelayer<DOMDocument> validatorDelayer = new ModelValidatorDelayer<>(this::validate);

	@Override
	protected void onDidOpen(ModelTextDocument<DOMDocument, SharedSettings> document) {
		// Opening validates at once on the common pool, without the delay used for changes.
		CompletableFuture.runAsync(() -> validate(document));
	}

	@Override
	protected void onDidChange(ModelTextDocument<DOMDocument, SharedSettings> document) {
		// Changes go through the delayer, so edits in quick succession do not each start a full
		// validation.
		validatorDelayer.validateWithDelay(document);
	}

	@Override
	protected void onDidSave(ModelTextDocument<DOMDocument, SharedSettings> document) {
		// A pending delayed validation is dropped before validating now, so the document is not
		// validated twice for the same content.
		validatorDelayer.cleanPendingValidation(document.getUri());
		CompletableFuture.runAsync(() -> validate(document));
		WorkspaceServiceContext context = new WorkspaceServiceContext(xmlLanguageServer, SaveContextType.DOCUMENT,
				document.getUri(), null);
		getXMLLanguageService().doSave(context);
		// Refreshes are applied after all save participants ran, each at most once.
		context.applyRefreshes();
	}

	@Override
	protected void onDidClose(String uri) {
		// Only the delayed validation is dropped; one already running cancels itself through its
		// checker.
		validatorDelayer.cleanPendingValidation(uri);
	}

	/**
	 * Validates the open documents again, since a file they use may have changed.
	 */
	@Override
	protected void onIndexScanCompleted() {
		// Each document is validated in its own task, so a slow document does not hold back the
		// others.
		for (ModelTextDocument<DOMDocument, SharedSettings> document : allDocuments()) {
			CompletableFuture.runAsync(() -> validate(document));
		}
	}

	/**
	 * Collects the diagnostics of every diagnostics participant and publishes them, unless the
	 * document changed or was closed meanwhile.
	 */
	private void validate(ModelTextDocument<DOMDocument, ?> document) {
		String uri = document.getUri();
		int version = document.getVersion();
		// The version is captured when validation starts; a later change, or a close and reopen
		// that stores a new object for the URI, makes the checker throw.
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
			// The final check stops stale results even when no participant checked for
			// cancellation.
			cancelChecker.checkCanceled();
		} catch (CancellationException e) {
			// A cancelled validation publishes nothing and leaves the client's earlier diagnostics
			// in place.
			return;
		}
		publishDiagnostics(uri, diagnostics);
	}
}
