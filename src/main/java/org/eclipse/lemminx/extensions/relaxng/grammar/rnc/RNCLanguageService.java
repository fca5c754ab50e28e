/*
 * Gathers one provider object per editor feature for RELAX NG Compact documents and forwards each
 * request to the matching provider, passing the arguments through unchanged. The constructor
 * builds all fourteen providers once, and each instance is reused for every request. The document
 * provider is given only to completion, hover, definition and code-action support, and it is kept
 * here so completion resolution can reach it too. Most features take a parsed RNCDocument.
 * Formatting takes the raw TextDocument instead.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.List;
import java.util.function.Function;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction.RNCCodeActions;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codelens.RNCCodeLenses;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion.RNCCompletionResolver;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion.RNCCompletions;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.definition.RNCDefinitions;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.documentlink.RNCDocumentLinks;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.folding.RNCFoldings;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.format.RNCFormatting;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.highlight.RNCHighlighting;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.hover.RNCHover;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.reference.RNCReferences;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.rename.RNCRename;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.selectionrange.RNCSelectionRanges;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.symbols.RNCSymbols;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class RNCLanguageService {

	private final RNCCompletions completions;
	private final RNCHover hover;
	private final RNCDefinitions definitions;
	private final RNCHighlighting highlighting;
	private final RNCReferences references;
	private final RNCRename rename;
	private final RNCFoldings foldings;
	private final RNCCodeLenses codeLenses;
	private final RNCCodeActions codeActions;
	private final RNCDocumentLinks documentLinks;
	private final RNCSymbols symbols;
	private final RNCFormatting formatting;
	private final RNCSelectionRanges selectionRanges;
	private final RNCInlayHints inlayHints;

	/**
	 * Kept after construction only because resolveCompletionItem hands it to the static resolver
	 * on each call.
	 */
	private final IRNCDocumentProvider documentProvider;

	/**
	 * Only completions, hover, definitions and code actions receive the document provider; the
	 * other providers are built with no arguments and work from the document given on each call.
	 */
	public RNCLanguageService(IRNCDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
		this.completions = new RNCCompletions(documentProvider);
		this.hover = new RNCHover(documentProvider);
		this.definitions = new RNCDefinitions(documentProvider);
		this.highlighting = new RNCHighlighting();
		this.references = new RNCReferences();
		this.rename = new RNCRename();
		this.foldings = new RNCFoldings();
		this.codeLenses = new RNCCodeLenses();
		this.codeActions = new RNCCodeActions(documentProvider);
		this.documentLinks = new RNCDocumentLinks();
		this.symbols = new RNCSymbols();
		this.formatting = new RNCFormatting();
		this.selectionRanges = new RNCSelectionRanges();
		this.inlayHints = new RNCInlayHints();
	}

	public CompletionList doComplete(RNCDocument rncDocument, Position position, SharedSettings sharedSettings,
			CancelChecker cancelChecker) {
		return completions.doComplete(rncDocument, position, sharedSettings, cancelChecker);
	}

	/**
	 * Resolution goes through the static RNCCompletionResolver rather than the completions
	 * instance, and it passes this service's hover provider so that resolved items use the same
	 * hover logic as doHover.
	 */
	public CompletionItem resolveCompletionItem(CompletionItem item, RNCDocument rncDocument,
			SharedSettings sharedSettings, CancelChecker cancelChecker) {
		return RNCCompletionResolver.resolveCompletionItem(item, rncDocument, hover, sharedSettings, documentProvider,
				cancelChecker);
	}

	public Hover doHover(RNCDocument rncDocument, Position position, SharedSettings sharedSettings,
			CancelChecker cancelChecker) {
		return hover.doHover(rncDocument, position, sharedSettings, cancelChecker);
	}

	public List<DocumentHighlight> findDocumentHighlights(RNCDocument rncDocument, Position position,
			CancelChecker cancelChecker) {
		return highlighting.findDocumentHighlights(rncDocument, position, cancelChecker);
	}

	public List<? extends LocationLink> findDefinition(RNCDocument rncDocument, Position position,
			CancelChecker cancelChecker) {
		return definitions.findDefinition(rncDocument, position, cancelChecker);
	}

	/**
	 * The workspace index and the openDocContent function are forwarded untouched, so any lookup
	 * beyond the current document is decided entirely inside RNCReferences.
	 */
	public List<? extends Location> findReferences(RNCDocument rncDocument, Position position, ReferenceContext context,
			WorkspaceIndex workspaceIndex, Function<String, String> openDocContent, CancelChecker cancelChecker) {
		return references.findReferences(rncDocument, position, context, workspaceIndex, openDocContent, cancelChecker);
	}

	/**
	 * Unlike doRename, this check takes no cancel checker, and both calls go to the same RNCRename
	 * instance.
	 */
	public Either<Range, PrepareRenameResult> prepareRename(RNCDocument rncDocument, Position position) {
		return rename.prepareRename(rncDocument, position);
	}

	public WorkspaceEdit doRename(RNCDocument rncDocument, Position position, String newName,
			CancelChecker cancelChecker) {
		return rename.doRename(rncDocument, position, newName, cancelChecker);
	}

	public List<FoldingRange> getFoldingRanges(RNCDocument rncDocument, CancelChecker cancelChecker) {
		return foldings.getFoldingRanges(rncDocument, cancelChecker);
	}

	/**
	 * The supportedByClient flag is passed through as given, so deciding what to return when the
	 * client lacks support is left to RNCCodeLenses.
	 */
	public List<CodeLens> getCodeLens(RNCDocument rncDocument, boolean supportedByClient, WorkspaceIndex workspaceIndex,
			CancelChecker cancelChecker) {
		return codeLenses.getCodeLens(rncDocument, supportedByClient, workspaceIndex, cancelChecker);
	}

	public List<DocumentLink> findDocumentLinks(RNCDocument rncDocument, CancelChecker cancelChecker) {
		return documentLinks.findDocumentLinks(rncDocument, cancelChecker);
	}

	/**
	 * The hierarchical form here and the flat form in findSymbolInformations are both produced by
	 * the same RNCSymbols instance.
	 */
	public List<DocumentSymbol> findDocumentSymbols(RNCDocument rncDocument, CancelChecker cancelChecker) {
		return symbols.findDocumentSymbols(rncDocument, cancelChecker);
	}

	public List<SymbolInformation> findSymbolInformations(RNCDocument rncDocument, CancelChecker cancelChecker) {
		return symbols.findSymbolInformations(rncDocument, cancelChecker);
	}

	/**
	 * Works on the unparsed TextDocument and takes both the shared settings and the RNC-specific
	 * formatting settings, so it can run without a parsed RNCDocument.
	 */
	public List<? extends TextEdit> format(TextDocument textDocument, SharedSettings sharedSettings,
			RNCFormattingSettings rncFormattingSettings) {
		return formatting.format(textDocument, sharedSettings, rncFormattingSettings);
	}

	public List<SelectionRange> getSelectionRanges(RNCDocument rncDocument, List<Position> positions,
			CancelChecker cancelChecker) {
		return selectionRanges.getSelectionRanges(rncDocument, positions, cancelChecker);
	}

	/**
	 * Hints are requested only for the given range, and no cancel checker is accepted here.
	 */
	public List<InlayHint> getInlayHints(RNCDocument rncDocument, Range range) {
		return inlayHints.getInlayHints(rncDocument, range);
	}

	/**
	 * The snippet and resolve flags describe the client; when resolve is supported, actions can be
	 * completed later through resolveCodeAction on the same RNCCodeActions instance.
	 */
	public List<CodeAction> doCodeActions(RNCDocument rncDocument, Range range, CodeActionContext context,
			boolean snippetSupported, boolean resolveSupported, CancelChecker cancelChecker) {
		return codeActions.doCodeActions(rncDocument, range, context, snippetSupported, resolveSupported, cancelChecker);
	}

	public CodeAction resolveCodeAction(RNCDocument rncDocument, CodeAction unresolved, boolean snippetSupported) {
		return codeActions.resolveCodeAction(rncDocument, unresolved, snippetSupported);
	}
}
