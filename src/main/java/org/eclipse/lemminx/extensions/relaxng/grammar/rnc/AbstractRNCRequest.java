/*
 * Bundles what an RNC request works on: the RNC document, its text document, the shared settings
 * and the requested position. The constructor turns the position into a character offset once, so
 * getOffset returns it without recomputing.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.services.extensions.ISharedSettingsRequest;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Position;

public abstract class AbstractRNCRequest implements ISharedSettingsRequest {

	private final RNCDocument rncDocument;

	private final int offset;

	private final TextDocument textDocument;

	private final SharedSettings sharedSettings;

	/**
	 * The text document must be assigned before the offset is computed from it. offsetAt throws
	 * BadLocationException for a position outside the text, so no request is built for such a
	 * position.
	 */
	public AbstractRNCRequest(RNCDocument rncDocument, Position position, SharedSettings sharedSettings) throws BadLocationException {
		this.rncDocument = rncDocument;
		this.sharedSettings = sharedSettings;
		this.textDocument = rncDocument.getTextDocument();
		this.offset = textDocument.offsetAt(position);
	}

	public RNCDocument getRNCDocument() {
		return rncDocument;
	}

	public int getOffset() {
		return offset;
	}

	public CharSequence getText() {
		return textDocument.getTextSequence();
	}

	public TextDocument getTextDocument() {
		return textDocument;
	}

	public boolean isSnippetsSupported() {
		return sharedSettings.getCompletionSettings().isCompletionSnippetsSupported();
	}

	@Override
	public SharedSettings getSharedSettings() {
		return sharedSettings;
	}
}
