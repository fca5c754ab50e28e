/*
 * Serves language-server requests for RELAX NG compact-syntax files. The constructor's parser
 * lambda turns each open text into an RNCDocument model. Request handlers pass that model, the
 * shared settings and a cancel checker to an RNCLanguageService, then wrap its results in the
 * protocol's Either shapes. Validation runs on open, on change and after the workspace index scan,
 * either debounced through the delayer or submitted at once. Diagnostics are published only if the
 * document version still matches the one captured when validation was triggered. Documents
 * referenced from a grammar resolve to the open model when there is one, otherwise to a fresh
 * parse of the file at that URI.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.lemminx.AbstractTextDocumentService;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lemminx.commons.ModelTextDocument;
import org.eclipse.lemminx.commons.ModelValidatorDelayer;
import org.eclipse.lemminx.commons.config.ConfigurationField;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexPlugin;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCSettings;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCValidator;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.data.DataEntryField;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.settings.XMLGeneralClientSettings;
import org.eclipse.lemminx.utils.DOMUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentLinkParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.SelectionRangeParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Either3;

/**
 * Binds the generic text document service to RNCDocument models and restricts it to compact-syntax
 * URIs through canHandle.
 */
public class RNCTextDocumentService extends AbstractTextDocumentService<RNCDocument> {

	private static final Logger LOGGER = Logger.getLogger(RNCTextDocumentService.class.getName());

	private final RNCLanguageService rncLanguageService;

	/**
	 * Debounces validation on edits, so a burst of changes ends in a single validate call for the
	 * latest text.
	 */
	private final ModelValidatorDelayer<RNCDocument> validatorDelayer;

	/**
	 * Cached only once true; while false, the client capabilities are queried again on every
	 * documentSymbol request.
	 */
	private boolean hierarchicalDocumentSymbolSupport;

	/**
	 * Stays null until updateSettings receives RNC settings, and is passed to format as it stands.
	 */
	private RNCFormattingSettings rncFormattingSettings;

	public RNCTextDocumentService(XMLLanguageServer xmlLanguageServer) {
		// The parsed model is linked to its text document so later handlers can reach the source
		// text and version from the model; the cancel checker is not consulted while parsing.
		super(xmlLanguageServer, (document,
				cancelChecker) -> {
			RNCDocument rncDocument = RNCParser.getInstance().parse(document.getTextSequence(), document.getUri());
			rncDocument.setTextDocument(document);
			return rncDocument;
		});
		// The open model is preferred so that included grammars reflect unsaved edits rather than
		// the file on disk.
		IRNCDocumentProvider documentProvider = (String uri) -> {
			// Look for an already opened document, otherwise parse the file
			RNCDocument openDoc = documents.getExistingModel(uri);
			if (openDoc != null) {
				return openDoc;
			}
			return RNCIncludeUtils.parseFile(uri);
		};
		this.rncLanguageService = new RNCLanguageService(documentProvider);
		// The version is read when the delayed task runs, not when the edit arrives, so it is
		// compared with the text the delay settled on.
		this.validatorDelayer = new ModelValidatorDelayer<>((document) -> validate(document, document.getVersion()));

		// Set the document service instance for the RNC index file scanner contributor
		RNCIndexFileScannerContributor.setDocumentService(this);
	}

	@Override
	public void updateSettings(Object initSettings) {
		// When the init settings carry no RNC section, the previously stored formatting settings
		// are kept.
		RNCSettings rncSettings = RNCSettings.getRNCSettings(initSettings);
		if (rncSettings != null) {
			rncFormattingSettings = rncSettings.getFormat();
		}
	}

	@Override
	protected List<ConfigurationField> getScopedFields() {
		return XMLGeneralClientSettings.SCOPED_FIELDS;
	}

	@Override
	public boolean canHandle(String uri) {
		return DOMUtils.isRelaxNGUriCompactSyntax(uri);
	}

	@Override
	protected void onDidOpen(ModelTextDocument<RNCDocument, SharedSettings> document) {
		// Opening validates at once, while edits go through the delayer.
		triggerValidation(document, false);
	}

	@Override
	protected void onDidChange(ModelTextDocument<RNCDocument, SharedSettings> document) {
		triggerValidation(document, true);
	}

	@Override
	protected void onDidClose(String uri) {
		// Drops any queued delayed validation so a closed document is not validated or published
		// afterwards.
		validatorDelayer.cleanPendingValidation(uri);
	}

	@Override
	protected void onIndexScanCompleted() {
		// Re-validate all open documents once the workspace index scan is complete
		for (ModelTextDocument<RNCDocument, SharedSettings> doc : allDocuments()) {
			// Validation runs again at once, because reference checks made before the scan
			// finished had an incomplete index.
			triggerValidation(doc, false);
		}
	}

	private void triggerValidation(ModelTextDocument<RNCDocument, SharedSettings> document, boolean withDelay) {
		if (withDelay) {
			validatorDelayer.validateWithDelay(document);
		} else {
			// Capture the version at the time of trigger to ensure the async task checks
			// the correct version
			final int version = document.getVersion();
			// Runs on the common fork-join pool; validate catches its own exceptions, so the
			// returned future never completes exceptionally from a validation error.
			CompletableFuture.runAsync(() -> validate(document, version));
		}
	}

	private void validate(ModelTextDocument<RNCDocument, ?> document, int startVersion) {
		try {
			// The checker compares the live version with the captured one, so validation triggered
			// at version 5 is abandoned once an edit makes the version 6.
			CancelChecker cancelChecker = () -> {
				if (document.getVersion() != startVersion) {
					throw new CancellationException("Document version changed");
				}
			};
			// Checked before any work, so a task queued behind a newer edit exits without fetching
			// the index.
			cancelChecker.checkCanceled();
			WorkspaceIndex workspaceIndex = xmlLanguageServer.getXMLLanguageService()
					.getComponent(WorkspaceIndex.class);
			List<Diagnostic> diagnostics = RNCValidator.validate(document, workspaceIndex,
					isUnnecessaryTagSupported(), cancelChecker);
			// Checked again after validating, so diagnostics computed on older text never
			// overwrite those of a newer run.
			cancelChecker.checkCanceled();
			publishDiagnostics(document.getUri(), diagnostics);
		} catch (CancellationException e) {
			// Document version changed, do nothing, new validation will be triggered
		} catch (Exception e) {
			// Any other failure is logged and nothing is published for this run.
			LOGGER.log(Level.SEVERE, "Error while validating RNC document.", e);
		}
	}

	private boolean isUnnecessaryTagSupported() {
		// Tells the validator whether the client can display diagnostics tagged as Unnecessary.
		return getSharedSettings().getValidationSettings().isTagSupported(DiagnosticTag.Unnecessary);
	}

	@Override
	public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
		// Completions are always returned as a CompletionList, the right-hand side of the Either.
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> Either
				.forRight(rncLanguageService.doComplete(rncDocument,
						params.getPosition(),
						getSharedSettings(), cancelChecker)));
	}

	@Override
	public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem unresolved) {
		// Extract the document URI from the completion item data
		String uri = DataEntryField.getUri(unresolved.getData());
		// Items whose data carries no document URI cannot be tied to a model, so they go back
		// unchanged.
		if (uri == null) {
			// If no URI is found, return the item as-is
			return CompletableFuture.completedFuture(unresolved);
		}
		// Create a TextDocumentIdentifier from the URI
		return computeModelAsync(new TextDocumentIdentifier(uri), (rncDocument, cancelChecker) -> rncLanguageService
				.resolveCompletionItem(unresolved, rncDocument, getSharedSettings(),
						cancelChecker));
	}

	@Override
	public CompletableFuture<Hover> hover(HoverParams params) {
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> rncLanguageService
				.doHover(rncDocument,
						params.getPosition(),
						getSharedSettings(), cancelChecker));
	}

	@Override
	public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(DocumentHighlightParams params) {
		return computeModelAsync(params.getTextDocument(),
				(rncDocument, cancelChecker) -> rncLanguageService.findDocumentHighlights(rncDocument,
						params.getPosition(), cancelChecker));
	}

	@Override
	public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
			DocumentSymbolParams params) {
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> {
			// Clients with hierarchical support get a DocumentSymbol tree; all others get a flat
			// list of SymbolInformation.
			if (isHierarchicalDocumentSymbolSupport()) {
				return rncLanguageService.findDocumentSymbols(rncDocument, cancelChecker).stream()
						.map(Either::<SymbolInformation, DocumentSymbol>forRight)
						.collect(Collectors.toList());
			}
			return rncLanguageService.findSymbolInformations(rncDocument, cancelChecker).stream()
					.map(Either::<SymbolInformation, DocumentSymbol>forLeft)
					.collect(Collectors.toList());
		});
	}

	private boolean isHierarchicalDocumentSymbolSupport() {
		if (hierarchicalDocumentSymbolSupport) {
			return true;
		}
		try {
			// A null anywhere in this chain, including a null Boolean being unboxed, raises
			// NullPointerException and is treated as no support.
			this.hierarchicalDocumentSymbolSupport = xmlLanguageServer.getCapabilityManager().getClientCapabilities().capabilities
					.getTextDocument().getDocumentSymbol().getHierarchicalDocumentSymbolSupport();
		} catch (NullPointerException ex) {
			this.hierarchicalDocumentSymbolSupport = false;
		}
		return hierarchicalDocumentSymbolSupport;
	}

	@Override
	public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
			DefinitionParams params) {
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> {
			// Definitions are always returned as LocationLinks, never as plain Locations.
			List<? extends LocationLink> links = rncLanguageService.findDefinition(rncDocument, params.getPosition(),
					cancelChecker);
			return Either.forRight(links);
		});
	}

	@Override
	public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> {
			WorkspaceIndex workspaceIndex = xmlLanguageServer.getXMLLanguageService()
					.getComponent(WorkspaceIndex.class);
			IXMLDocumentProvider docProvider = xmlLanguageServer;
			// Create function to get open document content
			Function<String, String> openDocContent = (uri) -> WorkspaceIndexPlugin
					.openDocumentContent(docProvider, uri);
			return rncLanguageService.findReferences(rncDocument, params.getPosition(), params.getContext(),
					workspaceIndex, openDocContent, cancelChecker);
		});
	}

	@Override
	public CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>> prepareRename(
			PrepareRenameParams params) {
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> {
			Either<Range, PrepareRenameResult> result = rncLanguageService.prepareRename(rncDocument,
					params.getPosition());
			// A null from the language service, for a position that cannot be renamed, becomes a
			// null result for the request.
			if (result == null) {
				return null;
			}
			// Convert Either<Range, PrepareRenameResult> to Either3<Range, PrepareRenameResult, ...>
			if (result.isLeft()) {
				// Only the first two alternatives of Either3 are produced; the default-behaviour
				// form is never returned.
				return Either3.forFirst(result.getLeft());
			} else {
				return Either3.forSecond(result.getRight());
			}
		});
	}

	@Override
	public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> rncLanguageService
				.doRename(rncDocument,
						params.getPosition(), params.getNewName(), cancelChecker));
	}

	@Override
	public CompletableFuture<List<FoldingRange>> foldingRange(FoldingRangeRequestParams params) {
		return computeModelAsync(params.getTextDocument(),
				(rncDocument, cancelChecker) -> rncLanguageService.getFoldingRanges(rncDocument, cancelChecker));
	}

	@Override
	public CompletableFuture<List<DocumentLink>> documentLink(DocumentLinkParams params) {
		return computeModelAsync(params.getTextDocument(),
				(rncDocument, cancelChecker) -> rncLanguageService.findDocumentLinks(rncDocument, cancelChecker));
	}

	@Override
	public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
		// When code lenses are disabled, the result is an empty list and the model is never parsed
		// or fetched.
		if (!getSharedSettings().getCodeLensSettings().isEnabled()) {
			return CompletableFuture.completedFuture(Collections.emptyList());
		}
		return computeModelAsync(params.getTextDocument(), (rncDocument, cancelChecker) -> {
			// Whether the client handles the "references" command decides what the language
			// service attaches to each lens.
			boolean supportedByClient = getSharedSettings().getCodeLensSettings().isSupportedByClient("references");
			WorkspaceIndex workspaceIndex = xmlLanguageServer.getXMLLanguageService()
					.getComponent(WorkspaceIndex.class);

			return rncLanguageService.getCodeLens(rncDocument, supportedByClient, workspaceIndex, cancelChecker);
		});
	}

	@Override
	public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
		return computeModelAsync(
				params.getTextDocument(),
				(rncDocument, cancelChecker) -> {
					SharedSettings settings = getSharedSettings();
					boolean snippetSupported = settings.getWorkspaceSettings().isSnippetEditSupported();
					boolean resolveSupported = settings.getCodeActionSettings().canSupportResolve();

					List<CodeAction> actions = rncLanguageService
							.doCodeActions(rncDocument, params.getRange(), params.getContext(),
									snippetSupported, resolveSupported, cancelChecker);

					// Every entry is a CodeAction; bare Commands are never returned.
					return actions.stream().map(Either::<Command, CodeAction>forRight)
							.collect(Collectors.toList());
				});
	}

	@Override
	public CompletableFuture<CodeAction> resolveCodeAction(CodeAction unresolved) {
		// Extract the document URI from the code action data
		String uri = DataEntryField.getUri(unresolved.getData());
		// As in resolveCompletionItem, an action without a document URI in its data is returned
		// unresolved.
		if (uri == null) {
			// If no URI is found, return the item as-is
			return CompletableFuture.completedFuture(unresolved);
		}
		return computeModelAsync(
				new TextDocumentIdentifier(uri),
				(rncDocument, cancelChecker) -> {
					SharedSettings settings = getSharedSettings();
					boolean snippetSupported = settings.getWorkspaceSettings().isSnippetEditSupported();
					// Only snippet support is passed here; unlike codeAction, resolve support is
					// not consulted.
					return rncLanguageService.resolveCodeAction(rncDocument, unresolved, snippetSupported);
				});
	}

	@Override
	public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
		return computeModelAsync(params.getTextDocument(),
				(rncDocument, cancelChecker) -> rncLanguageService.getInlayHints(rncDocument, params.getRange()));
	}

	@Override
	public CompletableFuture<List<SelectionRange>> selectionRange(SelectionRangeParams params) {
		return computeModelAsync(params.getTextDocument(),
				(rncDocument, cancelChecker) -> rncLanguageService.getSelectionRanges(rncDocument, params.getPositions(),
						cancelChecker));
	}

	@Override
	public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
		// The compose variant is needed because scoped settings may have to be pulled from the
		// client asynchronously before formatting can start. The formatter receives the text
		// document from the document store rather than the parsed model, together with whatever
		// RNC formatting settings updateSettings last stored.
		return computeModelAsyncCompose(params.getTextDocument(),
				(rncDocument, cancelChecker) -> getOrPullScopedSettings(params.getTextDocument().getUri()).thenApply(
						scopedSettings -> rncLanguageService.format(documents.get(params.getTextDocument().getUri()),
								scopedSettings, rncFormattingSettings)));
	}

}
