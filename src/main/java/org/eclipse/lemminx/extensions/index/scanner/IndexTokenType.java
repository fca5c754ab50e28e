package org.eclipse.lemminx.extensions.index.scanner;

/**
 * Token kinds emitted by {@link IndexScanner}.
 *
 * <p>Names mirror XML syntactic elements only.</p>
 *
 * <p><b>PI sections:</b> a {@code <?name ...?>} processing instruction
 * is emitted as two tokens — {@code PI_NAME} (the target only) and
 * {@code PI_CONTENT} (everything up to {@code ?>}).</p>
 *
 * <p><b>EOS:</b> emitted by {@link IndexScanner#next()} when the
 * scan completes (input exhausted or size cap reached). Callers should
 * stop reading once {@code EOS} is returned.</p>
 */
public enum IndexTokenType {
	/** PI target name, no surrounding {@code <?} or whitespace. */
	PI_NAME,
	/** PI body from after the target name to the matching {@code ?>}. */
	PI_CONTENT,
	/** Element start-tag name; value is the local part (after the last
	 * {@code :} if prefixed). */
	START_TAG,
	/** An attribute name, followed by its value token when the value
	 * is quoted. */
	ATTRIBUTE_NAME,
	/** The attribute's value, matching the preceding
	 * {@link #ATTRIBUTE_NAME}. */
	ATTRIBUTE_VALUE,
	/** The {@code SYSTEM "..."} identifier of a {@code <!DOCTYPE>},
	 * without the surrounding quotes. */
	DOCTYPE_SYSTEM_ID,
	/** The {@code PUBLIC "..." "..."} identifier of a
	 * {@code <!DOCTYPE>}; if the doctype has both pid and sid, two
	 * tokens are emitted (pid first, then sid). */
	DOCTYPE_PUBLIC_ID,
	/** Scan complete; caller should stop reading. */
	EOS
}
