package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.hover;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.AbstractRNCRequest;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.Position;

/**
 * Data for a hover request in an RNC document.
 */
public class RNCHoverRequest extends AbstractRNCRequest {

	private final int offset;
	private final String word;

	/**
	 * @param rncDocument the RNC document
	 * @param position the hover position
	 * @param sharedSettings provides client capabilities including preferred content format
	 * @throws BadLocationException if position is invalid
	 */
	public RNCHoverRequest(RNCDocument rncDocument, Position position,
			SharedSettings sharedSettings) throws BadLocationException {
		super(rncDocument, position, sharedSettings);

		TextDocument textDocument = getTextDocument();
		// Throws BadLocationException for an invalid position; doHover catches it and returns
		// null.
		this.offset = textDocument.offsetAt(position);
		// Computed once here and possibly null; doHover checks for null or empty before using it.
		this.word = RNCPositionUtils.getWordAt(textDocument.getTextSequence(), offset);
	}

	/**
	 * Returns the position offset.
	 *
	 * @return the position offset
	 */
	@Override
	public int getOffset() {
		return offset;
	}

	/**
	 * Returns the word at the cursor position, or {@code null} if none.
	 *
	 * @return the word at the cursor
	 */
	public String getWord() {
		return word;
	}

	/**
	 * Returns true if the client supports markdown in hover content.
	 *
	 * @return true if the client supports markdown
	 */
	public boolean canSupportMarkdown() {
		return canSupportMarkupKind(MarkupKind.MARKDOWN);
	}

	@Override
	public boolean canSupportMarkupKind(String kind) {
		// Markup support is taken from the client's hover settings specifically.
		return getSharedSettings().getHoverSettings().canSupportMarkupKind(kind);
	}
}
