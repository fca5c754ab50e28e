/*
 * Splits RNC grammar text into tokens, one per scan() call: each call starts at the shared
 * position, classifies the next run of characters as whitespace, a comment, a quoted literal, an
 * identifier or keyword, or an operator, and moves position past it. The token's start and type
 * are recorded as it is finished. Its end, length and text are all derived from tokenOffset and
 * position, so callers must read them through the accessors before the next scan() overwrites
 * them. After the last character, every further call returns EOS.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import java.util.function.Predicate;

import org.eclipse.lemminx.utils.StringUtils;

/**
 * Hand-written RNC scanner.
 * Uses a methods-based character loop rather than a regex-based lexer.
 */
public class RNCScanner {

	/**
	 * Start and part tests work on whole code points, and digits, '-' and '.' may only follow the
	 * first character, so "a-b.c" is one identifier while "-a" scans as Minus then Identifier.
	 */
	private static final Predicate<Integer> IDENTIFIER_START_PREDICATE = (
			ch) -> ch == '_' || Character.isLetter(ch);
	private static final Predicate<Integer> IDENTIFIER_PART_PREDICATE = (
			ch) -> ch == '_' || ch == '-' || ch == '.' || Character.isLetterOrDigit(ch);
	/**
	 * Same five characters that isWhitespace checks; used to extend a whitespace token over a
	 * whole run.
	 */
	private static final Predicate<Integer> WHITESPACE_PREDICATE = (ch) -> ch == ' ' || ch == '\t' || ch == '\n'
			|| ch == '\r' || ch == '\f';

	/**
	 * Index in UTF-16 units where the next scan begins; between calls it is also the exclusive end
	 * of the current token.
	 */
	private final CharSequence source;
	private final int len;
	private int position;
	private RNCScannerState state;

	// state exposed to clients
	private int tokenOffset;
	private RNCTokenType tokenType;
	private String tokenError;

	/**
	 * initialOffset lets scanning begin part-way into the text; both position and tokenOffset
	 * start there.
	 */
	public RNCScanner(CharSequence input, int initialOffset) {
		this.source = input;
		this.len = input.length();
		this.position = initialOffset;
		this.state = RNCScannerState.WithinContent;
		this.tokenOffset = initialOffset;
		this.tokenType = RNCTokenType.Unknown;
	}

	/**
	 * Factory method.
	 */
	public static RNCScanner createScanner(CharSequence input) {
		return new RNCScanner(input, 0);
	}

	public static RNCScanner createScanner(CharSequence input, int initialOffset) {
		return new RNCScanner(input, initialOffset);
	}

	/**
	 * Scan and return the next token.
	 * Safety net: if no character was consumed, advance one and report Unknown.
	 */
	public RNCTokenType scan() {
		// When position has reached len, the token is EOS at offset len, so repeated calls keep
		// returning EOS and a loop can stop on it.
		if (position >= len) {
			tokenOffset = len;
			return finishToken(len, RNCTokenType.EOS);
		}

		int beforePosition = position;
		RNCTokenType type = internalScan();

		// If internalScan consumed nothing, the token is rewritten as a one-character Unknown
		// starting at beforePosition, so scan() always makes progress.
		if (type != RNCTokenType.EOS && beforePosition == position) {
			// safety: advance at least one character to avoid infinite loop
			position++;
			return finishToken(beforePosition, RNCTokenType.Unknown);
		}
		return type;
	}

	private RNCTokenType internalScan() {
		// Set before branching so every branch can finish its token from the same start offset.
		tokenOffset = position;
		int ch = peekChar();

		if (isWhitespace(ch)) {
			advanceWhileChar(WHITESPACE_PREDICATE);
			return finishToken(tokenOffset, RNCTokenType.Whitespace);
		}

		// Comments
		if (ch == '#') {
			// A second '#' makes a documentation comment; both kinds run up to but not including
			// the line break, so "## doc\n" gives DocumentationComment "## doc" and then
			// Whitespace "\n".
			advance(1);
			if (peekChar() == '#') {
				// documentation comment
				advance(1);
				advanceUntilEOL();
				return finishToken(tokenOffset, RNCTokenType.DocumentationComment);
			}
			// regular comment
			advanceUntilEOL();
			return finishToken(tokenOffset, RNCTokenType.Comment);
		}

		// string literals
		if (ch == '"' || ch == '\'') {
			return scanLiteral(ch);
		}

		// backslash-escaped identifiers
		if (ch == '\\') {
			// A backslash directly before an identifier start is kept in an Identifier token
			// without keyword lookup, so "\element" is Identifier, not KeywordElement; a lone
			// backslash is a one-character Backslash token.
			advance(1);
			if (position < len && IDENTIFIER_START_PREDICATE.test(peekChar())) {
				advance(Character.charCount(peekChar()));
				advanceWhileChar(IDENTIFIER_PART_PREDICATE);
				return finishToken(tokenOffset, RNCTokenType.Identifier);
			}
			return finishToken(tokenOffset, RNCTokenType.Backslash);
		}

		// identifiers and keywords
		if (IDENTIFIER_START_PREDICATE.test(ch)) {
			advance(Character.charCount(ch));
			advanceWhileChar(IDENTIFIER_PART_PREDICATE);
			// Keyword matching is exact and case-sensitive, so "Element" stays an Identifier.
			String word = getText(tokenOffset, position);
			return finishToken(tokenOffset, resolveKeyword(word));
		}

		// operators and punctuation
		switch (ch) {
			case '=':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Assign);
			// One character of lookahead makes "|=" and "&=" single tokens; "| =" with a space
			// scans as Pipe, Whitespace, Assign.
			case '|':
				advance(1);
				if (peekChar() == '=') {
					advance(1);
					return finishToken(tokenOffset, RNCTokenType.AssignChoice);
				}
				return finishToken(tokenOffset, RNCTokenType.Pipe);
			case '&':
				advance(1);
				if (peekChar() == '=') {
					advance(1);
					return finishToken(tokenOffset, RNCTokenType.AssignInterleave);
				}
				return finishToken(tokenOffset, RNCTokenType.Ampersand);
			case ',':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Comma);
			case '?':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.QuestionMark);
			case '*':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Star);
			case '+':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Plus);
			case '-':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Minus);
			case '~':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Tilde);
			case '{':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.BraceOpen);
			case '}':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.BraceClose);
			case '(':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.ParenOpen);
			case ')':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.ParenClose);
			case '[':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.BracketOpen);
			case ']':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.BracketClose);
			case ':':
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Colon);
		}

		// unknown character
		advance(1);
		return finishToken(tokenOffset, RNCTokenType.Unknown);
	}

	/**
	 * tokenOffset is already on the opening quote. Two more matching quotes start a triple-quoted
	 * literal that may span lines and ends after three matching quotes; '""' followed by anything
	 * else falls through and closes at the second quote as an empty literal of length 2.
	 */
	private RNCTokenType scanLiteral(int quoteChar) {
		advance(1); // consume opening quote
		// check for triple-quoted string
		if (peekChar() == quoteChar && peekChar(1) == quoteChar) {
			advance(2);
			// scan until triple-quote
			while (position < len) {
				int c = peekChar();
				if (c == quoteChar && peekChar(1) == quoteChar && peekChar(2) == quoteChar) {
					advance(3);
					return finishToken(tokenOffset, RNCTokenType.Literal);
				}
				advance(1);
			}
			return finishToken(tokenOffset, RNCTokenType.Literal);
		}
		// single-delimited string
		while (position < len) {
			int c = peekChar();
			if (c == quoteChar) {
				advance(1);
				return finishToken(tokenOffset, RNCTokenType.Literal);
			}
			// A line break ends an unterminated literal without consuming the break, so it still
			// becomes the next Whitespace token.
			if (c == '\n' || c == '\r') {
				// unterminated string
				return finishToken(tokenOffset, RNCTokenType.Literal);
			}
			advance(1);
		}
		return finishToken(tokenOffset, RNCTokenType.Literal);
	}

	private static RNCTokenType resolveKeyword(String word) {
		switch (word) {
			case "namespace":
				return RNCTokenType.KeywordNamespace;
			case "default":
				return RNCTokenType.KeywordDefault;
			case "datatypes":
				return RNCTokenType.KeywordDatatypes;
			case "element":
				return RNCTokenType.KeywordElement;
			case "attribute":
				return RNCTokenType.KeywordAttribute;
			case "list":
				return RNCTokenType.KeywordList;
			case "mixed":
				return RNCTokenType.KeywordMixed;
			case "text":
				return RNCTokenType.KeywordText;
			case "empty":
				return RNCTokenType.KeywordEmpty;
			case "notAllowed":
				return RNCTokenType.KeywordNotAllowed;
			case "external":
				return RNCTokenType.KeywordExternal;
			case "grammar":
				return RNCTokenType.KeywordGrammar;
			case "start":
				return RNCTokenType.KeywordStart;
			case "include":
				return RNCTokenType.KeywordInclude;
			case "div":
				return RNCTokenType.KeywordDiv;
			case "parent":
				return RNCTokenType.KeywordParent;
			case "inherit":
				return RNCTokenType.KeywordInherit;
			case "string":
				return RNCTokenType.KeywordString;
			case "token":
				return RNCTokenType.KeywordToken;
			default:
				return RNCTokenType.Identifier;
		}
	}

	// Navigation helpers

	private int peekChar() {
		return peekChar(0);
	}

	/**
	 * Returns -1 past the end, which no quote, operator or predicate matches, and combines a
	 * surrogate pair into one code point.
	 */
	private int peekChar(int offset) {
		int pos = position + offset;
		if (pos >= len) {
			return -1;
		}
		return Character.codePointAt(source, pos);
	}

	private void advance(int n) {
		position += n;
	}

	private void advanceWhileChar(Predicate<Integer> condition) {
		while (position < len && condition.test(peekChar())) {
			// Steps by the code point's char count so a surrogate pair is never split inside a
			// run.
			position += Character.charCount(peekChar());
		}
	}

	/**
	 * Stops before '\n' or '\r' and leaves the break for the next token.
	 */
	private void advanceUntilEOL() {
		while (position < len) {
			int c = peekChar();
			if (c == '\n' || c == '\r') {
				return;
			}
			position++;
		}
	}

	private static boolean isWhitespace(int ch) {
		return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
	}

	private String getText(int start, int end) {
		return StringUtils.getString(source, start, end);
	}

	/**
	 * Only type and start are stored; the end is always read from position.
	 */
	private RNCTokenType finishToken(int offset, RNCTokenType type) {
		this.tokenType = type;
		this.tokenOffset = offset;
		return type;
	}

	// accessors

	public RNCTokenType getTokenType() {
		return tokenType;
	}

	public int getTokenOffset() {
		return tokenOffset;
	}

	/**
	 * Exclusive end of the last token, valid only until the next scan().
	 */
	public int getTokenEnd() {
		return position;
	}

	public int getTokenLength() {
		return position - tokenOffset;
	}

	public String getTokenText() {
		return getText(tokenOffset, position);
	}

	public String getTokenError() {
		return tokenError;
	}

	public RNCScannerState getScannerState() {
		return state;
	}
}
