package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Façade for providing completions suggestions for Relax NG Compact (*.rnc).
 * 
 * <p>
 * This is the entry point for {@code textDocument/completion} requests on RNC
 * files. It dispatches completion requests to context-specific sub-providers:
 * </p>
 * 
 * <ul>
 * <li>{@link RNCTopLevelCompletions} – top-level keywords and namespace URIs</li>
 * <li>{@link RNCPatternCompletions} – pattern completions</li>
 * <li>{@link RNCDatatypeCompletions} – datatype library URIs and datatype names</li>
 * <li>{@link RNCDefineRefCompletions} – {@code define} reference completions</li>
 * <li>{@link RNCFilePathCompletions} – file path completions inside {@code include}/{@code external} literals</li>
 * <li>{@link RNCIncludeOverrideCompletions} – override suggestions inside {@code include} bodies</li>
 * </ul>
 */
public class RNCCompletions {

	private static final Logger LOGGER = Logger.getLogger(RNCCompletions.class.getName());

	private final RNCTopLevelCompletions topLevelCompletions;
	private final IRNCDocumentProvider documentProvider;

	public RNCCompletions(IRNCDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
		this.topLevelCompletions = new RNCTopLevelCompletions();
	}

	/**
	 * Returns completion suggestions for the given RNC document at the given position.
	 */
	public CompletionList doComplete(RNCDocument rncDocument, Position position,
			SharedSettings sharedSettings, CancelChecker cancelChecker) {

		CompletionList completions = new CompletionList();
		// The list is final for this request, so the client filters it locally as the user types
		// instead of asking again on each keystroke.
		completions.setIsIncomplete(false);
		List<CompletionItem> suggestions = new ArrayList<>();

		// A bad cursor position is logged, and the request still answers with a well-formed list
		// that may be empty instead of failing.
		try {
			RNCCompletionRequest completionRequest = new RNCCompletionRequest(rncDocument, position, sharedSettings);
			collectContextCompletions(suggestions, completionRequest);
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Error computing RNC completions", e);
		}

		// This runs after every provider has added its items, so the command and resolve data
		// apply to all of them.
		configureCompletionItems(suggestions, rncDocument.getUri(),
				sharedSettings.isTriggerSuggestCommandSupport());
		completions.setItems(suggestions);
		return completions;
	}

	/**
	 * Routes the completion request to the appropriate sub-provider(s) based on
	 * the completion context at the cursor position.
	 */
	private void collectContextCompletions(List<CompletionItem> suggestions, RNCCompletionRequest completionRequest) {
		RNCDocument rncDocument = completionRequest.getRNCDocument();
		RNCCompletionContext.CompletionContextType context = RNCCompletionContext.getCompletionContext(
				completionRequest.getText(), completionRequest.getOffset());

		// Compute the enclosing include once for define-ref collection and
		// override completions.
		RNCInclude enclosingInclude = RNCIncludeOverrideCompletions.findEnclosingInclude(
				rncDocument, completionRequest.getOffset());

		// Within each case, the order of the collector calls sets the order of items in the list.
		switch (context) {
			case TOP_LEVEL:
				topLevelCompletions.collectTopLevelCompletions(suggestions, completionRequest);
				RNCDefineRefCompletions.collectDefineRefCompletions(suggestions, completionRequest, enclosingInclude, documentProvider);
				break;
			case AFTER_ASSIGN:
				RNCDatatypeCompletions.collectDatatypeCompletions(suggestions, completionRequest);
				RNCPatternCompletions.collectPatternCompletions(suggestions, completionRequest);
				RNCDefineRefCompletions.collectDefineRefCompletions(suggestions, completionRequest, enclosingInclude, documentProvider);
				break;
			case AFTER_START_ASSIGN:
				RNCPatternCompletions.collectStartPatternCompletions(suggestions, completionRequest);
				RNCDefineRefCompletions.collectDefineRefCompletions(suggestions, completionRequest, enclosingInclude, documentProvider);
				break;
			case IN_PATTERN:
				RNCDatatypeCompletions.collectDatatypeCompletions(suggestions, completionRequest);
				RNCPatternCompletions.collectPatternCompletions(suggestions, completionRequest);
				RNCDefineRefCompletions.collectDefineRefCompletions(suggestions, completionRequest, enclosingInclude, documentProvider);
				break;
			// Only URI literals make sense after "namespace =", so no patterns or define
			// references are offered.
			case AFTER_NAMESPACE_ASSIGN:
				RNCTopLevelCompletions.collectNamespaceUriCompletions(suggestions, completionRequest.getReplaceRange());
				break;
			case AFTER_DATATYPES_ASSIGN:
				RNCDatatypeCompletions.collectDatatypeLibraryUriCompletions(suggestions, completionRequest.getReplaceRange());
				break;
			case AFTER_INCLUDE:
			case IN_INCLUDE_LITERAL:
			case AFTER_EXTERNAL:
			case IN_EXTERNAL_LITERAL:
				RNCFilePathCompletions.collectFilePathCompletions(suggestions, completionRequest);
				break;
			case AFTER_ELEMENT_KEYWORD:
			case AFTER_ATTRIBUTE_KEYWORD:
			// These contexts deliberately get no context items.
			case IN_COMMENT:
				// no completions
				break;
			// Any context not listed above gets patterns plus define references.
			default:
				RNCPatternCompletions.collectPatternCompletions(suggestions, completionRequest);
				RNCDefineRefCompletions.collectDefineRefCompletions(suggestions, completionRequest, enclosingInclude, documentProvider);
				break;
		}

		// Always compute include override completions when inside an include body.
		// This runs orthogonally to the context-specific collectors above.
		if (enclosingInclude != null) {
			RNCIncludeOverrideCompletions.collectIncludeOverrideCompletions(
					suggestions, enclosingInclude, rncDocument, completionRequest, documentProvider);
		}
	}

	/**
	 * Configures the completion items with resolve data and commands.
	 */
	private static void configureCompletionItems(List<CompletionItem> items, String docUri,
			boolean triggerSuggestSupported) {
		// One command instance is shared by all items. It is null when the client cannot run it,
		// and then no item gets a command.
		Command triggerSuggestCommand = triggerSuggestSupported
				? new Command("", "editor.action.triggerSuggest") : null;

		for (CompletionItem item : items) {
			// Attach trigger-suggest command for items that lead to deeper context
			if (triggerSuggestCommand != null) {
				String label = item.getLabel();
				// These labels must match the sub-providers' labels exactly. Renaming a keyword
				// there silently stops the suggest list from reopening after it is inserted.
				if ("include".equals(label) || "include { }".equals(label) || "external".equals(label)
						|| "start".equals(label) || "start |=".equals(label)) {
					item.setCommand(triggerSuggestCommand);
				}
			}

			// Attach resolve data
			if (item.getData() == null) {
				CompletionItemKind kind = item.getKind();
				if (kind == CompletionItemKind.Keyword) {
					item.setData(RNCCompletionResolver.createResolveData(docUri, "keyword"));
				} else if (kind == CompletionItemKind.Reference) {
					item.setData(RNCCompletionResolver.createResolveData(docUri, "defineRef"));
				}
			}
		}
	}

	// --- Helper methods shared across sub-providers ---

	static CompletionItem createKeyword(String keyword, Range replaceRange) {
		// Label, filter text and inserted text are the same keyword.
		CompletionItem item = new CompletionItem(keyword);
		item.setKind(CompletionItemKind.Keyword);
		item.setFilterText(keyword);
		item.setInsertTextFormat(InsertTextFormat.PlainText);
		item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, keyword)));
		return item;
	}

	/**
	 * The label is what the user sees and filters on, while the snippet is what gets inserted. The
	 * documentation text goes into detail.
	 */
	static CompletionItem createSnippet(String label, String snippet, String documentation,
			CompletionItemKind kind, Range replaceRange) {
		CompletionItem item = new CompletionItem(label);
		item.setKind(kind);
		item.setFilterText(label);
		item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, snippet)));
		item.setInsertTextFormat(InsertTextFormat.Snippet);
		item.setDetail(documentation);
		return item;
	}

	static CompletionItem createItem(String label, CompletionItemKind kind, String description, Range replaceRange) {
		CompletionItem item = new CompletionItem(label);
		item.setKind(kind);
		item.setFilterText(label);
		item.setDetail(description);
		item.setInsertTextFormat(InsertTextFormat.PlainText);
		item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, label)));
		return item;
	}

	/**
	 * The URI is wrapped in double quotes for the label, filter and insertion, e.g. a/b.rnc
	 * becomes "a/b.rnc", so a typed opening quote still matches.
	 */
	static CompletionItem createLiteral(String uri, String description, Range replaceRange) {
		String text = "\"" + uri + "\"";
		CompletionItem item = new CompletionItem(text);
		item.setKind(CompletionItemKind.Value);
		item.setFilterText(text);
		item.setDetail(description);
		item.setInsertTextFormat(InsertTextFormat.PlainText);
		item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, text)));
		return item;
	}
}
