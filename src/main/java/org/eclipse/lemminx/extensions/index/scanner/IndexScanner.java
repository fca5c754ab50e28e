package org.eclipse.lemminx.extensions.index.scanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Single-pass XML scanner producing flat tokens for schemaLocation /
 * doctype extraction.
 * <p>
 * Element content, comments and CDATA sections are skipped without
 * being collected. Element names, attribute names, quoted attribute
 * values, PI sections and DOCTYPE identifiers are returned as tokens.
 *
 * <p><b>Calling convention:</b> the scanner is single-consumption.
 * Call {@link #next()} repeatedly until it returns
 * {@link IndexTokenType#EOS}. Once it does (the input was exhausted or
 * the {@code maxChars} cap was reached, see {@link #isPartial()}) the
 * scanner is finished. Create a new instance to read another stream.</p>
 *
 * <p><b>PI sections:</b> {@code <?name ...?>} is emitted as
 * <em>two</em> tokens — {@link IndexTokenType#PI_NAME} (just the
 * PI's target name) then {@link IndexTokenType#PI_CONTENT} (the rest
 * up to {@code ?>}).</p>
 *
 * <p><b>Stop conditions:</b></p>
 * <ul>
 *   <li>Input exhausted.</li>
 *   <li>Total characters read reach {@code maxChars}. Sets
 *       {@link #isPartial()} to {@code true}.</li>
 * </ul>
 *
 * <p><b>Trailing content:</b> on partial scans, the last
 * element/attribute body tokens may be truncated mid-stream. Consumers
 * should treat the <em>last</em> emitted attribute value as suspect.</p>
 */
public final class IndexScanner implements AutoCloseable {

	// States.
	private static final int S_DOCUMENT  = 0; // looking for `<`
	/**
	 * Each state names what the next call to next() will do; only S_DONE ends the scan, and once
	 * set, every later call returns EOS.
	 */
	private static final int S_PI_AFTER  = 1; // PI_NAME emitted; waiting for PI_CONTENT
	private static final int S_IN_TAG    = 2; // just after `<element`; expect `>`, `/>` or attr name
	private static final int S_ATTR_VAL  = 3; // ATTRIBUTE_NAME emitted; pendingValue stashed
	private static final int S_DOCTYPE   = 4; // inside <!DOCTYPE>
	private static final int S_DONE      = 5; // sticky terminal

	/** Pushback capacity — large enough for the keyword matchers
	 * ({@code "OCTYPE"}, {@code "CDATA["}) plus one extra char. */
	private static final int PUSHBACK_SIZE = 16;

	// Construction-time state.
	private final PushbackReader reader;
	/**
	 * Hard cap on consumed characters. read() answers -1 once offset reaches it, even when
	 * pushed-back characters are still buffered.
	 */
	private final int maxChars;
	private boolean reachedLimit = false;

	// Reader state.
	private int state = S_DOCUMENT;
	/**
	 * Counts consumed characters; unread() lowers it again, so it always equals the offset of the
	 * next character.
	 */
	private int offset = 0; // chars-read counter
	private int line = 0;   // 0-based line
	private int col = 0;    // 0-based col within `line`

	// Current-token state.
	private int tokenOffset;
	/**
	 * Token positions: tokenStartChar and tokenEndChar are columns on tokenLine. Except for
	 * PI_CONTENT, the end is computed as start plus value length.
	 */
	private int tokenLine;
	private int tokenStartChar;
	private int tokenEndChar;

	// Accessors' backing field.
	private String value = "";

	// Stashed value between ATTRIBUTE_NAME and ATTRIBUTE_VALUE.
	private String pendingValue;
	/**
	 * The value and its position are stashed so the ATTRIBUTE_NAME token's own value and position
	 * stay readable until next() is called again.
	 */
	private int pendingOffset;
	private int pendingLine;
	private int pendingStartChar;
	private int pendingEndChar;

	// Reusable scratch builder for name/value scans.
	private final StringBuilder sb = new StringBuilder(128);

	/**
	 * No cap: the scan runs until the input ends.
	 */
	public IndexScanner(Reader reader) {
		this(reader, Integer.MAX_VALUE);
	}

	public IndexScanner(Reader reader, int maxChars) {
		// Wrap a plain (unbuffered) Reader for bulk stream reads.
		Reader br = (reader instanceof BufferedReader) ? reader
				: new BufferedReader(reader, 8192);
		// Up to seven characters may be pushed back at once: a six-letter keyword remainder plus
		// the `D` or `[` before it. This fits within 16.
		this.reader = new PushbackReader(br, PUSHBACK_SIZE);
		this.maxChars = maxChars;
	}

	/** Returns the next token, or {@link IndexTokenType#EOS} when the scan completes. */
	public IndexTokenType next() throws IOException {
		// A handler returning null has changed state without producing a token, so dispatch again
		// on the new state.
		while (true) {
			switch (state) {
				case S_DOCUMENT: {
					IndexTokenType t = nextDocument();
					if (t != null) {
						return t;
					}
					continue;
				}
				// Always emits PI_CONTENT after PI_NAME, even when the content is empty.
				case S_PI_AFTER:
					return nextPIContent();
				case S_IN_TAG: {
					IndexTokenType t = nextTagAttr();
					if (t != null) {
						return t;
					}
					continue;
				}
				case S_ATTR_VAL:
					return nextAttrValue();
				case S_DOCTYPE: {
					IndexTokenType t = nextDoctype();
					if (t != null) {
						return t;
					}
					continue;
				}
				default:
					return IndexTokenType.EOS;
			}
		}
	}

	public String getValue() {
		return value;
	}

	public int getOffset() {
		return tokenOffset;
	}

	public int getLine() {
		return tokenLine;
	}

	public int getStartChar() {
		return tokenStartChar;
	}

	public int getEndChar() {
		return tokenEndChar;
	}

	/** True if scan stopped because the {@code maxChars} cap was
	 * reached, rather than the input ending normally. */
	public boolean isPartial() {
		return reachedLimit;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	// ===== Document state =====

	private IndexTokenType nextDocument() throws IOException {
		// Text between tags is skipped one character at a time; end tags are skipped up to their
		// `>`.
		int c;
		while ((c = read()) != -1) {
			if (c != '<') {
				continue;
			}
			int d = read();
			if (d == '?') {
				return scanPIName();
			}
			if (d == '!') {
				handleBang();
				if (state == S_DOCTYPE) {
					// Returning null lets next() dispatch straight into nextDoctype().
					return null;
				}
				continue;
			}
			if (d == '/') {
				skipTo('>');
				continue;
			}
			// Start-tag of any prefix/local.
			if (d != -1 && isNameStart(d)) {
				unread(d);
				return scanStartTag();
			}
			// A `<` followed by a non-name character: push that character back so it is examined
			// again, for example a second `<`.
			if (d != -1) {
				unread(d);
			}
		}
		state = S_DONE;
		return null;
	}

	private IndexTokenType scanPIName() throws IOException {
		sb.setLength(0);
		// Whitespace after `<?` is dropped, so `<? xml` still yields the name "xml".
		skipWhitespace();
		captureStart();
		int c;
		while ((c = read()) != -1 && !Character.isWhitespace(c)
				&& c != '?' && c != '>') {
			sb.append((char) c);
		}
		// The terminator is pushed back so nextPIContent() sees it. For `<?x?>`, the content reads
		// `?>` at once and comes out empty.
		if (c != -1) {
			unread(c);
		}
		captureValue();
		state = S_PI_AFTER;
		return IndexTokenType.PI_NAME;
	}

	private IndexTokenType nextPIContent() throws IOException {
		sb.setLength(0);
		skipWhitespace();
		captureStart();
		int c;
		while ((c = read()) != -1) {
			if (c != '?') {
				sb.append((char) c);
				continue;
			}
			// A `?` not followed by `>` is kept in the content, together with the character read
			// after it.
			int d = read();
			if (d == '>') {
				break;
			}
			sb.append((char) c);
			if (d != -1) {
				sb.append((char) d);
			}
		}
		value = sb.toString();
		// Unlike other tokens, the end is the column just past `?>`.
		tokenEndChar = col;
		state = S_DOCUMENT;
		return IndexTokenType.PI_CONTENT;
	}

	private IndexTokenType scanStartTag() throws IOException {
		sb.setLength(0);
		captureStart();
		int c;
		while ((c = read()) != -1 && isNameChar(c)) {
			sb.append((char) c);
		}
		if (c != -1) {
			unread(c);
		}
		String full = sb.toString();
		int colon = full.lastIndexOf(':');
		// The value is the local part: `xs:schema` gives "schema". A trailing colon, as in `a:`,
		// keeps the full text. The end column still spans the whole prefixed name (start + 9 for
		// `xs:schema`).
		value = (colon >= 0 && colon < full.length() - 1)
				? full.substring(colon + 1)
				: full;
		tokenEndChar = tokenStartChar + full.length();
		state = S_IN_TAG;
		return IndexTokenType.START_TAG;
	}

	// ===== In-tag state =====

	private IndexTokenType nextTagAttr() throws IOException {
		while (true) {
			skipWhitespace();
			int c = read();
			// End of input or `>` closes the tag. The scan returns to document text without
			// emitting a token.
			if (c == -1 || c == '>') {
				state = S_DOCUMENT;
				return null;
			}
			// A `/` ends the tag whether or not `>` follows; a non-`>` character is pushed back.
			if (c == '/') {
				int d = read();
				if (d != '>' && d != -1) {
					unread(d);
				}
				state = S_DOCUMENT;
				return null;
			}
			if (isNameStart(c)) {
				unread(c);
				return scanAttrNameAndValue();
			}
			// Any other char: skip and loop.
		}
	}

	private IndexTokenType scanAttrNameAndValue() throws IOException {
		sb.setLength(0);
		captureStart();
		int c;
		// Attribute names accept any character except whitespace, `=`, `>`, `/`, `<` and quotes.
		// This is looser than isNameChar.
		while ((c = read()) != -1 && isAttrNameChar(c)) {
			sb.append((char) c);
		}
		if (c != -1) {
			unread(c);
		}
		// The name becomes the current token before the value is looked for, so the ATTRIBUTE_NAME
		// token carries the name.
		captureValue();
		skipWhitespace();
		int eq = read();
		if (eq == '=') {
			skipWhitespace();
			int q = read();
			// Only a quoted value leads to ATTRIBUTE_VALUE. Otherwise the state stays S_IN_TAG and
			// the next call goes on scanning the tag.
			if (q == '"' || q == '\'') {
				pendingOffset = offset;
				pendingLine = line;
				// Captured after the opening quote, so the value's columns exclude the quotes.
				pendingStartChar = col;
				sb.setLength(0);
				// An unclosed quote runs to end of input or the cap. This is why the last value of
				// a partial scan is suspect.
				while ((c = read()) != -1 && c != q) {
					sb.append((char) c);
				}
				pendingValue = sb.toString();
				pendingEndChar = pendingStartChar + pendingValue.length();
				state = S_ATTR_VAL;
			} else {
				// Pushed back, so a `>` or `/` right after `=` still ends the tag.
				unread(q);
			}
		} else if (eq != -1) {
			unread(eq);
		}
		return IndexTokenType.ATTRIBUTE_NAME;
	}

	private IndexTokenType nextAttrValue() {
		// Promote the stashed value to the current-token slots.
		this.value = pendingValue;
		this.tokenOffset = pendingOffset;
		this.tokenLine = pendingLine;
		this.tokenStartChar = pendingStartChar;
		this.tokenEndChar = pendingEndChar;
		pendingValue = null;
		state = S_IN_TAG;
		return IndexTokenType.ATTRIBUTE_VALUE;
	}

	// ===== `<!...` dispatcher =====

	private void handleBang() throws IOException {
		// Called just after `<!` has been consumed.
		int c = read();
		if (c == '-') {
			int d = read();
			if (d == '-') {
				skipComment();
				return;
			}
			if (d != -1) {
				unread(d);
			}
			// Both characters are pushed back in reverse order, so skipTo() starts again at the
			// `-`.
			unread(c);
			skipTo('>');
		}
		else if (c == 'D') {
			// `<!DOCTYPE...`. We've consumed `<!D`; match the rest.
			if (matchLiteralTracked("OCTYPE")) {
				state = S_DOCTYPE;
			} else {
				// False-positive `<!D...`; recover.
				unread(c);
				skipTo('>');
			}
		}
		else if (c == '[') {
			if (matchLiteralTracked("CDATA[")) {
				skipCDATA();
			} else {
				unread(c);
				skipTo('>');
			}
		}
		else {
			if (c != -1) {
				unread(c);
			}
			skipTo('>');
		}
	}

	// ===== DOCTYPE state =====

	private IndexTokenType nextDoctype() throws IOException {
		int c;
		// The root name and other words are skipped; only `>`, `[`, quotes, `S` and `P` trigger
		// actions.
		while ((c = read()) != -1) {
			if (c == '>') {
				state = S_DOCUMENT;
				return null;
			}
			if (c == '[') {
				skipInternalSubset();
				continue;
			}
			// A bare quoted literal is reported as a system id. This is how the second literal
			// after PUBLIC becomes DOCTYPE_SYSTEM_ID.
			if (c == '"' || c == '\'') {
				unread(c);
				return readQuotedId(IndexTokenType.DOCTYPE_SYSTEM_ID);
			}
			if (c == 'S') {
				// "SYSTEM"
				if (matchLiteralTracked("YSTEM")) {
					skipWhitespace();
					// readQuotedId() may return null when no quote follows. next() then keeps
					// scanning in S_DOCTYPE.
					return readQuotedId(IndexTokenType.DOCTYPE_SYSTEM_ID);
				}
				continue;
			}
			if (c == 'P') {
				// "PUBLIC"
				if (matchLiteralTracked("UBLIC")) {
					skipWhitespace();
					return readQuotedId(IndexTokenType.DOCTYPE_PUBLIC_ID);
				}
				continue;
			}
		}
		state = S_DONE;
		return null;
	}

	/**
	 * Returns null without consuming anything when the next character is not a quote.
	 */
	private IndexTokenType readQuotedId(IndexTokenType type) throws IOException {
		int q = read();
		if (q != '"' && q != '\'') {
			if (q != -1) {
				unread(q);
			}
			return null;
		}
		sb.setLength(0);
		captureStart();
		int c;
		while ((c = read()) != -1 && c != q) {
			sb.append((char) c);
		}
		// An unclosed literal runs to end of input or the cap.
		captureValue();
		return type;
	}

	// ===== Token-position helpers =====

	private void captureStart() {
		tokenOffset = offset;
		tokenLine = line;
		tokenStartChar = col;
	}

	private void captureValue() {
		value = sb.toString();
		tokenEndChar = tokenStartChar + value.length();
	}

	// ===== Low-level read helpers =====

	private int read() throws IOException {
		// The cap is checked before reading, so reachedLimit is set only when a read beyond the
		// cap is attempted.
		if (offset >= maxChars) {
			reachedLimit = true;
			return -1;
		}
		int c = reader.read();
		if (c == -1) {
			return -1;
		}
		offset++;
		if (c == '\n') {
			line++;
			col = 0;
		} else {
			col++;
		}
		return c;
	}

	private void unread(int c) throws IOException {
		if (c == -1) {
			return;
		}
		reader.unread(c);
		offset--;
		if (c == '\n') {
			// The previous line's column cannot be recovered, so col becomes 0.
			line = Math.max(0, line - 1);
			col = 0;
		} else {
			col = Math.max(0, col - 1);
		}
	}

	private void skipWhitespace() throws IOException {
		int c;
		while ((c = read()) != -1 && Character.isWhitespace(c)) {
			// continue
		}
		if (c != -1) {
			unread(c);
		}
	}

	private void skipTo(int end) throws IOException {
		int c;
		while ((c = read()) != -1 && c != end) {
			// continue
		}
	}

	/**
	 * Consumes up to and including `-->`; an unclosed comment runs to end of input.
	 */
	private void skipComment() throws IOException {
		int c;
		while ((c = read()) != -1) {
			if (c == '-') {
				int d = read();
				if (d == '-') {
					int e = read();
					if (e == '>') {
						return;
					}
					if (e != -1) {
						unread(e);
						// The second dash is read again, as it may start the end in "--->".
						unread(d);
					}
				} else if (d != -1) {
					unread(d);
				}
			}
		}
	}

	private void skipCDATA() throws IOException {
		int c;
		while ((c = read()) != -1) {
			if (c == ']') {
				int d = read();
				if (d == ']') {
					int e = read();
					if (e == '>') {
						return;
					}
					if (e != -1) {
						unread(e);
						// The second bracket is read again, as it may start the end in "]]]>".
						unread(d);
					}
				} else if (d != -1) {
					unread(d);
				}
			}
		}
	}

	/**
	 * Brackets nest: each `[` must be matched by a `]` before the subset ends.
	 */
	private void skipInternalSubset() throws IOException {
		int depth = 1;
		int c;
		while ((c = read()) != -1) {
			if (c == '[') {
				depth++;
			} else if (c == ']' && --depth == 0) {
				return;
			}
		}
	}

	/** Match {@code s} as a literal sequence at the current position;
	 * push all consumed chars back in reverse order on mismatch.
	 * Returns true if the full literal matched. */
	private boolean matchLiteralTracked(String s) throws IOException {
		// Keeps the consumed characters so they can be pushed back on a mismatch.
		char[] buf = new char[s.length()];
		int count = 0;
		boolean match = true;
		for (int i = 0; i < s.length(); i++) {
			int c = read();
			if (c == -1) {
				match = false;
				break;
			}
			buf[count++] = (char) c;
			if (c != s.charAt(i)) {
				match = false;
				break;
			}
		}
		if (!match) {
			// Push back in reverse order so unread works correctly.
			for (int i = count - 1; i >= 0; i--) {
				reader.unread(buf[i]);
				offset--;
				if (buf[i] == '\n') {
					line = Math.max(0, line - 1);
					col = 0;
				} else {
					col = Math.max(0, col - 1);
				}
			}
		}
		return match && count == s.length();
	}

	// ===== Character classification =====

	private static boolean isNameStart(int c) {
		// Digits, `-` and `.` may continue a name but not start one.
		return c == '_' || c == ':' || Character.isLetter(c);
	}

	private static boolean isNameChar(int c) {
		return c == '_' || c == ':' || c == '-' || c == '.'
				|| Character.isLetterOrDigit(c);
	}

	private static boolean isAttrNameChar(int c) {
		return c != -1 && !Character.isWhitespace(c)
				&& c != '=' && c != '>' && c != '/'
				&& c != '<' && c != '"' && c != '\'';
	}
}
