package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.AbstractRNCRequest;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Completion request for RNC (Compact Syntax) documents.
 *
 */
public class RNCCompletionRequest extends AbstractRNCRequest {

	private final int offset;
	private final String lineSeparator;
	private final Range replaceRange;

	public RNCCompletionRequest(RNCDocument rncDocument, Position position, SharedSettings sharedSettings)
			throws BadLocationException {
		super(rncDocument, position, sharedSettings);
		TextDocument textDocument = getTextDocument();
		// Must be set before computeReplaceRange, which reads this field.
		this.offset = textDocument.offsetAt(position);
		// The first line's delimiter is used for the whole document.
		this.lineSeparator = textDocument.lineDelimiter(0);
		this.replaceRange = computeReplaceRange();
	}

	@Override
	public int getOffset() {
		return offset;
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	public Range getReplaceRange() {
		return replaceRange;
	}

	@Override
	public boolean isSnippetsSupported() {
		return getSharedSettings().getCompletionSettings().isCompletionSnippetsSupported();
	}

	public boolean isTriggerSuggestSupported() {
		return getSharedSettings().isTriggerSuggestCommandSupport();
	}

	@Override
	public boolean canSupportMarkupKind(String kind) {
		return getSharedSettings().getCompletionSettings().canSupportMarkupKind(kind);
	}

	/**
	 * Compute the replacement range: the RNC identifier characters immediately
	 * before the cursor.
	 * For example if text is "hello wor" and cursor is after "r", the replace range
	 * is the "wor" part (identifier chars).
	 */
	private Range computeReplaceRange() throws BadLocationException {
		CharSequence text = getText();
		int start = offset;
		// Walk backwards through identifier characters
		while (start > 0 && RNCPositionUtils.isIdentifierChar(text.charAt(start - 1))) {
			start--;
		}
		TextDocument textDocument = getTextDocument();
		Position startPos = textDocument.positionAt(start);
		Position endPos = textDocument.positionAt(offset);
		// When the character before the cursor is not an identifier character, the range is empty
		// and items are inserted at the cursor.
		return new Range(startPos, endPos);
	}
}
