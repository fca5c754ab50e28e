package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Provides completions inside an {@code include} body for the {@code start}
 * and defines of the included document that are not yet overridden.
 * <p>
 * Per Relax NG override semantics, defines used directly in an include body
 * override defines with the same name from the included file.
 * </p>
 */
class RNCIncludeOverrideCompletions {

	/**
	 * Finds the {@code include} element whose body contains the cursor,
	 * or {@code null} if the cursor is not inside an include body.
	 *
	 * <p>This is used by {@link RNCCompletions#collectContextCompletions} to
	 * offer define-ref and override completions inside include bodies.</p>
	 */
	static RNCInclude findEnclosingInclude(RNCDocument rncDocument, int offset) {
		// The first include whose body contains the offset wins.
		for (RNCInclude include : rncDocument.getIncludes()) {
			if (!include.hasBody()) {
				continue;
			}
			int bodyOpen = include.getBodyOpenOffset();
			int bodyClose = include.getBodyCloseOffset();
			// The body is open at bodyOpen and closed at bodyClose. With open 10 and close 20,
			// offsets 11 to 20 count as inside. A close of -1 means the body is unclosed and
			// extends to the end.
			if (bodyOpen < offset && (bodyClose == -1 || offset <= bodyClose)) {
				return include;
			}
		}
		return null;
	}

	/**
	 * Collects include-override completions inside an {@code include} body.
	 */
	static void collectIncludeOverrideCompletions(List<CompletionItem> suggestions,
			RNCInclude enclosingInclude, RNCDocument rncDocument,
			RNCCompletionRequest completionRequest, IRNCDocumentProvider documentProvider) {

		String resolvedUri = RNCIncludeUtils.resolveUri(enclosingInclude, rncDocument.getUri());
		RNCDocument includedDocument = documentProvider.getDocument(resolvedUri);
		// When the included document is not available, no override items are added.
		if (includedDocument == null) {
			return;
		}

		Set<String> overriddenNames = enclosingInclude.getOverriddenNames();
		Range replaceRange = completionRequest.getReplaceRange();
		String docUri = rncDocument.getUri();

		// Start comes first, then defines in the included document's order.
		int sortIndex = 0;

		// Override candidate: start
		RNCStart startDecl = includedDocument.getStartDecl();
		// Start is tracked in overriddenNames under the name "start".
		if (startDecl != null && !overriddenNames.contains("start")) {
			String startText = startDecl.getText();
			if (startText != null) {
				addOverrideItem(suggestions, "start", startText.trim(), sortIndex++,
						replaceRange, docUri, resolvedUri);
			}
		}

		// Override candidates from included defines
		for (RNCDefine def : includedDocument.getDefines()) {
			String name = def.getName();
			// Unnamed defines cannot be overridden by name and are skipped.
			if (name == null || overriddenNames.contains(name)) {
				continue;
			}
			String defText = def.getText();
			if (defText != null) {
				addOverrideItem(suggestions, name, defText.trim(), sortIndex++,
						replaceRange, docUri, resolvedUri);
			}
		}
	}

	private static void addOverrideItem(List<CompletionItem> suggestions, String label,
			String documentation, int sortIndex, Range replaceRange, String docUri, String includeFileUri) {
		CompletionItem item = new CompletionItem(label);
		item.setKind(CompletionItemKind.Property);
		item.setDetail("Override from included file");
		item.setFilterText(label);
		item.setInsertTextFormat(InsertTextFormat.PlainText);
		// The whole trimmed declaration text is inserted, while the label is just the name.
		item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, documentation)));
		// The "!" prefix puts these ahead of other items. Zero-padding keeps 2 before 10 ("!02" <
		// "!10").
		item.setSortText("!" + String.format("%02d", sortIndex));

		// Attach override resolve data
		JsonObject resolveData = RNCCompletionResolver.createResolveData(docUri, "override");
		resolveData.addProperty("includeFileUri", includeFileUri);
		item.setData(resolveData);

		suggestions.add(item);
	}
}
