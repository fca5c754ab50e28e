/*
 * Builds completion items for datatype names and for datatype library URIs, adding them to the
 * caller's list and giving each item an edit over the request's replace range. For each datatypes
 * declaration in the document whose URI maps to a known library, every entry of that library
 * becomes a prefixed name, and the item carries resolve data naming the library. The second
 * collector ignores the document and offers every known library URI as a quoted literal.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import com.google.gson.JsonObject;

import java.util.List;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypeLibrary;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypesDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Provides completions for datatype library URIs and datatypes.
 */
class RNCDatatypeCompletions {

	static void collectDatatypeCompletions(List<CompletionItem> suggestions,
			RNCCompletionRequest completionRequest) {
		// Unpacks the request so the private overload works only from the document and the replace
		// range.
		collectDatatypeCompletions(suggestions, completionRequest.getRNCDocument(),
				completionRequest.getReplaceRange());
	}

	/**
	 * Collects datatype completions from datatype library declarations in the document.
	 */
	private static void collectDatatypeCompletions(List<CompletionItem> suggestions,
			RNCDocument rncDocument, Range replaceRange) {
		String docUri = rncDocument.getUri();
		for (RNCDatatypesDecl decl : rncDocument.getDatatypesDecls()) {
			String prefix = decl.getPrefix();
			String uri = decl.getUri();
			// A declaration whose URI has no known library contributes no items.
			RNCDatatypeLibrary library = RNCDatatypeLibrary.get(uri);
			if (library != null) {
				for (RNCDatatypeLibrary.Entry entry : library.getEntries()) {
					String name = entry.getName();
					// The prefix comes from the declaration, so for a prefix "xsd" and an entry
					// "string" the text is "xsd:string", and one library declared under two
					// prefixes yields items for both.
					String text = prefix + ":" + name;
					CompletionItem item = new CompletionItem(text);
					item.setKind(CompletionItemKind.TypeParameter);
					item.setDetail("Datatype");
					item.setFilterText(text);
					item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, text)));
					// Resolve data is set here, so the later pass in RNCCompletions that fills
					// empty data leaves these items alone.
					JsonObject resolveData =
							RNCCompletionResolver.createResolveData(docUri, "datatype");
					resolveData.addProperty("datatypeLibraryUri", library.getUri());
					item.setData(resolveData);
					suggestions.add(item);
				}
			}
		}
	}

	/**
	 * Collects datatypes library URI completions.
	 */
	static void collectDatatypeLibraryUriCompletions(List<CompletionItem> suggestions,
			Range replaceRange) {
		for (RNCDatatypeLibrary library : RNCDatatypeLibrary.getLibraries()) {
			String uri = library.getUri();
			// Libraries with an empty URI are not offered.
			if (uri.isEmpty()) {
				continue;
			}
			// The label, filter text and inserted text all include the double quotes.
			String text = "\"" + uri + "\"";
			CompletionItem item = new CompletionItem(text);
			item.setKind(CompletionItemKind.Value);
			item.setFilterText(text);
			item.setDetail(library.getDescription());
			item.setInsertTextFormat(InsertTextFormat.PlainText);
			item.setTextEdit(Either.forLeft(new TextEdit(replaceRange, text)));
			suggestions.add(item);
		}
	}
}
