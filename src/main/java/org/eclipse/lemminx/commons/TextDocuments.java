/*
 * Maps URIs to their ModelTextDocuments, each built with the shared parse function. The map is
 * concurrent so that requests can read it while notifications open and close documents.
 */
package org.eclipse.lemminx.commons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The open documents of one document service, by URI.
 *
 * @param <T> the model type
 * @param <S> the type of the settings pulled per document
 */
public class TextDocuments<T, S> {

	private final Map<String, ModelTextDocument<T, S>> documents = new ConcurrentHashMap<>();

	private final BiFunction<TextDocument, CancelChecker, T> parse;

	public TextDocuments(BiFunction<TextDocument, CancelChecker, T> parse) {
		this.parse = parse;
	}

	public ModelTextDocument<T, S> onDidOpen(TextDocumentItem item) {
		ModelTextDocument<T, S> document = new ModelTextDocument<>(item, parse);
		// Opening a URI that is already open replaces its document, and the old document's model
		// goes with it.
		documents.put(document.getUri(), document);
		return document;
	}

	public ModelTextDocument<T, S> onDidClose(String uri) {
		return documents.remove(uri);
	}

	/**
	 * Returns the open document of the URI, or null.
	 */
	public ModelTextDocument<T, S> get(String uri) {
		return uri != null ? documents.get(uri) : null;
	}

	/**
	 * Returns the model of the open document of the URI, parsed if needed, or null when the
	 * document is not open.
	 */
	public T getExistingModel(String uri) {
		ModelTextDocument<T, S> document = get(uri);
		// May trigger a parse on the calling thread when the model is not cached.
		return document != null ? document.getModel() : null;
	}

	public Collection<ModelTextDocument<T, S>> all() {
		// A snapshot copy, so callers can iterate while documents open or close.
		return new ArrayList<>(documents.values());
	}
}
