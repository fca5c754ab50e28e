/*
 * Routes each textDocument message to a single document service, picked by asking the contributed
 * services in order and falling back to the XML service. Requests go through route, which turns an
 * UnsupportedOperationException thrown by the chosen service into a null result; notifications go
 * through notify, which has no such guard. Since the choice depends only on canHandle, all
 * messages of one URI reach the same service as long as its answer for that URI stays the same.
 */
package org.eclipse.lemminx;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.lemminx.services.data.DataEntryField;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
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
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Either3;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * Routes each {@code textDocument/*} message to the document service of its URI: the first
 * contributed service that can handle it, else the XML one. A request that the chosen service does
 * not serve is answered with null. A resolve request is routed by the URI in its item's data.
 */
public class TextDocumentServiceRouter implements TextDocumentService {

	private final XMLLanguageServer server;

	public TextDocumentServiceRouter(XMLLanguageServer server) {
		this.server = server;
	}

	/**
	 * The contributed list keeps ServiceLoader order, so when two services accept the same URI the
	 * earlier one always wins.
	 */
	private TextDocumentService getService(String uri) {
		for (AbstractTextDocumentService<?> service : server.getContributedServices()) {
			if (service.canHandle(uri)) {
				return service;
			}
		}
		// The XML service is the fallback and its canHandle is not consulted here.
		return server.getXMLTextDocumentService();
	}

	/**
	 * lsp4j's TextDocumentService gives unimplemented requests a default that throws
	 * UnsupportedOperationException; catching it lets a contributed service implement only some
	 * requests. Only a synchronous throw is caught: a future that fails later still fails for the
	 * client.
	 */
	private <R> CompletableFuture<R> route(String uri, Function<TextDocumentService, CompletableFuture<R>> request) {
		try {
			return request.apply(getService(uri));
		} catch (UnsupportedOperationException e) {
			return CompletableFuture.completedFuture(null);
		}
	}

	/**
	 * Exceptions from the chosen service reach the caller unchanged.
	 */
	private void notify(String uri, Consumer<TextDocumentService> notification) {
		notification.accept(getService(uri));
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		// If canHandle changed its answer between open and change, didChange would reach a service
		// that never stored the document and return without effect.
		notify(params.getTextDocument().getUri(), s -> s.didOpen(params));
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		notify(params.getTextDocument().getUri(), s -> s.didChange(params));
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		notify(params.getTextDocument().getUri(), s -> s.didClose(params));
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		notify(params.getTextDocument().getUri(), s -> s.didSave(params));
	}

	@Override
	public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
		// The same URI that opened the document picks the service, so completion reads the model
		// that service parsed.
		return route(params.getTextDocument().getUri(), s -> s.completion(params));
	}

	@Override
	public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem unresolved) {
		// A resolve request has no text document, so the URI must have been put into the item's
		// data when the item was created; that is how resolution returns to the service that
		// produced the item.
		return route(DataEntryField.getUri(unresolved.getData()), s -> s.resolveCompletionItem(unresolved));
	}

	@Override
	public CompletableFuture<Hover> hover(HoverParams params) {
		return route(params.getTextDocument().getUri(), s -> s.hover(params));
	}

	@Override
	public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
			DefinitionParams params) {
		return route(params.getTextDocument().getUri(), s -> s.definition(params));
	}

	@Override
	public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
		return route(params.getTextDocument().getUri(), s -> s.references(params));
	}

	@Override
	public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(DocumentHighlightParams params) {
		return route(params.getTextDocument().getUri(), s -> s.documentHighlight(params));
	}

	@Override
	public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
			DocumentSymbolParams params) {
		return route(params.getTextDocument().getUri(), s -> s.documentSymbol(params));
	}

	@Override
	public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
		return route(params.getTextDocument().getUri(), s -> s.codeAction(params));
	}

	@Override
	public CompletableFuture<CodeAction> resolveCodeAction(CodeAction unresolved) {
		// Same routing by data as completion items: a code action that is resolved needs the
		// document URI in its data.
		return route(DataEntryField.getUri(unresolved.getData()), s -> s.resolveCodeAction(unresolved));
	}

	@Override
	public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
		return route(params.getTextDocument().getUri(), s -> s.codeLens(params));
	}

	@Override
	public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
		return route(params.getTextDocument().getUri(), s -> s.formatting(params));
	}

	@Override
	public CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>> prepareRename(
			PrepareRenameParams params) {
		return route(params.getTextDocument().getUri(), s -> s.prepareRename(params));
	}

	@Override
	public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
		return route(params.getTextDocument().getUri(), s -> s.rename(params));
	}

	@Override
	public CompletableFuture<List<DocumentLink>> documentLink(DocumentLinkParams params) {
		return route(params.getTextDocument().getUri(), s -> s.documentLink(params));
	}

	@Override
	public CompletableFuture<List<FoldingRange>> foldingRange(FoldingRangeRequestParams params) {
		return route(params.getTextDocument().getUri(), s -> s.foldingRange(params));
	}

	@Override
	public CompletableFuture<List<SelectionRange>> selectionRange(SelectionRangeParams params) {
		return route(params.getTextDocument().getUri(), s -> s.selectionRange(params));
	}

	@Override
	public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
		// Inlay hints follow the general rule; a service without them answers null through route.
		return route(params.getTextDocument().getUri(), s -> s.inlayHint(params));
	}
}
