/*
 * Turns every define visible from the cursor into a plain-text reference item whose inserted text
 * is the define's name.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import java.util.List;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Provides completions for {@code define} references.
 */
class RNCDefineRefCompletions {

	/**
	 * Collects all visible define name completions of the document.
	 */
	static void collectDefineRefCompletions(List<CompletionItem> suggestions,
			RNCCompletionRequest completionRequest, RNCInclude enclosingInclude,
			IRNCDocumentProvider documentProvider) {
		Range replaceRange = completionRequest.getReplaceRange();
		// Visibility is decided by the document, given the enclosing include (null outside an
		// include body) and the provider; duplicate names are not filtered here.
		for (RNCDefine define : completionRequest.getRNCDocument()
				.getAllVisibleDefines(enclosingInclude, documentProvider)) {
			suggestions.add(createDefineRefItem(define.getName(), replaceRange));
		}
	}

	/**
	 * Creates a {@code CompletionItem} for a define reference.
	 */
	static CompletionItem createDefineRefItem(String defineName, Range replaceRange) {
		CompletionItem item = new CompletionItem(defineName);
		item.setKind(CompletionItemKind.Reference);
		item.setDetail("define");
		item.setFilterText(defineName);
		item.setInsertTextFormat(InsertTextFormat.PlainText);
		// No resolve data is set, so RNCCompletions later attaches "defineRef" data because the
		// kind is Reference.
		item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, defineName)));
		return item;
	}
}
