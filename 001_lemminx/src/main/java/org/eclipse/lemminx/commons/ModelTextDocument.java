package org.eclipse.lemminx.commons;

import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * An open text document with the model parsed from it. The model is parsed lazily from the
 * current text and parsed again after each change; a parse started for an older version is
 * canceled.
 *
 * @param <T> the model type
 * @param <S> the type of the settings pulled for this document
 */
public class ModelTextDocument<T, S> extends TextDocument {

	private final BiFunction<TextDocument, CancelChecker, T> parse;

	private T model;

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
		T current = model;
		if (current != null) {
			return current;
		}
		synchronized (this) {
			if (model == null) {
				int version = getVersion();
				CancelChecker cancelChecker = () -> {
					if (version != getVersion()) {
						throw new CancellationException("Document version changed");
					}
				};
				model = parse.apply(this, cancelChecker);
			}
			return model;
		}
	}

	@Override
	public synchronized void setText(String text) {
		super.setText(text);
		model = null;
	}

	public S getScopedSettings() {
		return scopedSettings;
	}

	public void setScopedSettings(S scopedSettings) {
		this.scopedSettings = scopedSettings;
	}
}
