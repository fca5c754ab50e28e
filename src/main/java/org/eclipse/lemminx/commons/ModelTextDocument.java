/*
 * Caches the parsed model beside the text: setText clears it under the document's lock, and
 * getModel rebuilds it on demand. getModel stores the result only when the text it parsed is still
 * the current one.
 */
package org.eclipse.lemminx.commons;

import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * An open text document with the model parsed from it. The model is parsed lazily from the
 * current text and parsed again after each change; a parse started for an older text is
 * canceled. The parse does not hold the document's lock, so that a change is applied while it
 * runs; the model of a text that changed meanwhile is returned but not kept.
 *
 * @param <T> the model type
 * @param <S> the type of the settings pulled for this document
 */
public class ModelTextDocument<T, S> extends TextDocument {

	private final BiFunction<TextDocument, CancelChecker, T> parse;

	/** One parse at a time: a caller that finds one running waits for its model. */
	private final Object parseLock = new Object();

	private volatile T model;

	private S scopedSettings;

	public ModelTextDocument(TextDocumentItem document, BiFunction<TextDocument, CancelChecker, T> parse) {
		super(document);
		this.parse = parse;
	}

	/**
	 * Returns the model of the current text, parsing it when the text changed since the last
	 * parse.
	 */
	public T getModel() {
		// Fast path without locks: the volatile read sees a model stored by another thread's
		// finished parse.
		T current = model;
		if (current != null) {
			return current;
		}
		synchronized (parseLock) {
			// Checked again under parseLock, because a thread that waited here may find the model
			// already parsed by the thread before it.
			current = model;
			if (current != null) {
				return current;
			}
			String text;
			synchronized (this) {
				text = getText();
			}
			// Each change sets a new text object: the text is the same one while it is unchanged.
			CancelChecker cancelChecker = () -> {
				if (getText() != text) {
					throw new CancellationException("Document changed");
				}
			};
			current = parse.apply(this, cancelChecker);
			synchronized (this) {
				// A change during the parse leaves model null, so the next getModel parses the new
				// text.
				if (getText() == text) {
					model = current;
				}
			}
			return current;
		}
	}

	@Override
	public synchronized void setText(String text) {
		super.setText(text);
		// Also reached from TextDocument.update, which applies each change through setText.
		model = null;
	}

	public S getScopedSettings() {
		return scopedSettings;
	}

	public void setScopedSettings(S scopedSettings) {
		this.scopedSettings = scopedSettings;
	}
}
