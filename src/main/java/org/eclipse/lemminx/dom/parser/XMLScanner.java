/*
 * Tokenizes XML or DTD text on demand: scan calls internalScan, which dispatches on the current
 * state, advances position over one token and sets the state for the next call. Each token spans
 * tokenOffset to position, so the getters describe only the last token. A null from a handler
 * means it only switched state, and scan retries at the same offset. Comments, PIs and CDATA
 * return to DTD content or element content through afterMarkup, which reads inDTD.
 */
package org.eclipse.lemminx.dom.parser;

/**
 * Hand-written XML scanner. It never fails: a tag, declaration or DOCTYPE that is not closed ends
 * where the next markup begins, and characters that fit nowhere are reported as
 * {@link TokenType#Unknown}.
 */
public class XMLScanner implements Scanner {

	/**
	 * Characters that end a tag name, attribute name or unquoted word in a tag, besides
	 * whitespace.
	 */
	private static final String TAG_NAME_STOPS = "<>/=\"'";
	/**
	 * Stops for DOCTYPE words, so '[' opens the internal subset and quotes start literals.
	 */
	private static final String DOCTYPE_WORD_STOPS = "<>[]\"'";
	/**
	 * Stops for declaration words; '(' starts a group that scanGroup reads whole.
	 */
	private static final String DECL_WORD_STOPS = "<>()[]\"'";

	private final CharSequence text;
	private final int length;
	/** A DTD file has no DOCTYPE around its declarations, so ']' and start tags do not end them. */
	private final boolean dtdFile;
	/**
	 * Offset of the next unread character, which is also the end of the last token.
	 */
	private int position;
	private ScannerState state;
	/** True inside an internal subset or a DTD file, where comments and PIs go back to. */
	private boolean inDTD;
	/**
	 * Whether the first unquoted word of the current DOCTYPE has been taken as its name; reset at
	 * each '<!DOCTYPE'.
	 */
	private boolean doctypeNameSeen;
	/** Literals still expected after PUBLIC (two, the first public) or SYSTEM (one) in a DOCTYPE. */
	private int doctypeIds;
	/**
	 * Set by PUBLIC so the next literal is the public id; cleared after that literal, so a second
	 * literal is a system id.
	 */
	private boolean doctypePublic;

	/**
	 * Start of the last token; scan sets it before each attempt.
	 */
	private int tokenOffset;

	/**
	 * Starting in WithinDTDContent alone marks the text as a DTD file; any other state scans an
	 * XML document.
	 */
	private XMLScanner(CharSequence text, int initialOffset, ScannerState initialState) {
		this.text = text;
		this.length = text.length();
		this.position = initialOffset;
		this.tokenOffset = initialOffset;
		this.state = initialState;
		this.dtdFile = initialState == ScannerState.WithinDTDContent;
		this.inDTD = dtdFile;
	}

	/**
	 * Scans an XML document from the given offset, starting in element content.
	 */
	public static Scanner createScanner(CharSequence text, int initialOffset) {
		return createScanner(text, initialOffset, ScannerState.WithinContent);
	}

	/**
	 * Creates a scanner starting in the given state; {@link ScannerState#WithinDTDContent} scans the
	 * text as a DTD file.
	 */
	public static Scanner createScanner(CharSequence text, int initialOffset, ScannerState initialState) {
		return new XMLScanner(text, initialOffset, initialState);
	}

	@Override
	public TokenType scan() {
		TokenType type;
		do {
			// Set on each attempt, so after a null result the token still starts where the retry
			// begins.
			tokenOffset = position;
			// At the end of the text every call returns EOS with an empty token.
			if (position >= length) {
				return TokenType.EOS;
			}
			// null: the state changed without consuming anything, the next state consumes
			type = internalScan();
		} while (type == null);
		return type;
	}

	@Override
	public int getTokenOffset() {
		return tokenOffset;
	}

	@Override
	public int getTokenEnd() {
		return position;
	}

	@Override
	public String getTokenText() {
		return text.subSequence(tokenOffset, position).toString();
	}

	/**
	 * The current character is read first; scan guarantees position is below length here.
	 */
	private TokenType internalScan() {
		char c = text.charAt(position);
		switch (state) {
		case WithinContent:
			return scanContent(c);
		case AfterOpeningStartTag:
			// scanContent enters this state only before a letter, '_' or ':', none of them a stop,
			// so the name always has at least one character.
			scanWord(TAG_NAME_STOPS);
			state = ScannerState.WithinTag;
			return TokenType.StartTag;
		case WithinTag:
			return scanTag(c);
		case BeforeAttributeValue:
			if (skipWhitespace()) {
				return TokenType.Whitespace;
			}
			// No value follows the '=': the tag rules then take the '<', '>' or '/>'.
			if (c == '<' || c == '>' || startsWith("/>")) {
				state = ScannerState.WithinTag;
				return null;
			}
			state = ScannerState.WithinTag;
			if (isQuote(c)) {
				scanQuoted();
			} else {
				// An unquoted value runs to whitespace, '<', '>' or '/>', so in a=b/> the value is
				// b.
				while (position < length && !Character.isWhitespace(text.charAt(position))
						&& text.charAt(position) != '<' && text.charAt(position) != '>' && !startsWith("/>")) {
					position++;
				}
			}
			return TokenType.AttributeValue;
		case AfterOpeningEndTag:
			state = ScannerState.WithinEndTag;
			// With no name, as in '</>', null lets WithinEndTag take the '>' at once.
			return scanWord(TAG_NAME_STOPS) ? TokenType.EndTag : null;
		case WithinEndTag:
			if (skipWhitespace()) {
				return TokenType.Whitespace;
			}
			if (c == '>') {
				position++;
				state = ScannerState.WithinContent;
				return TokenType.EndTagClose;
			}
			if (c == '<') {
				state = ScannerState.WithinContent;
				return null;
			}
			// Any other word in an end tag, such as the b of '</a b>', is Unknown.
			return unknown(TAG_NAME_STOPS);
		case AfterOpeningPI:
			state = ScannerState.WithinPI;
			// The target stops at '?', '<' or '>'; with no target, null passes straight to the PI
			// content rules.
			return scanWord("?<>") ? TokenType.PIName : null;
		case WithinPI:
			return scanPI();
		case WithinComment:
			// Comment and CDATA content run to their closing delimiter, or to the end of the text
			// when it never comes.
			return scanUntilEnd("-->", TokenType.Comment, TokenType.EndCommentTag);
		case WithinCDATA:
			return scanUntilEnd("]]>", TokenType.CDATAContent, TokenType.CDATATagClose);
		case WithinDoctype:
			return scanDoctype(c);
		case WithinDTDContent:
			return scanDTDContent(c);
		case WithinDTDDecl:
			return scanDTDDecl(c);
		}
		return null;
	}

	private TokenType scanContent(char c) {
		if (c == '<') {
			// Each advanceIf consumes only on a match, so the '<' forms are tried one after
			// another from the same offset.
			if (advanceIf("<!--")) {
				state = ScannerState.WithinComment;
				return TokenType.StartCommentTag;
			}
			if (advanceIf("<![CDATA[")) {
				state = ScannerState.WithinCDATA;
				return TokenType.CDATATagOpen;
			}
			if (advanceIf("<!DOCTYPE")) {
				state = ScannerState.WithinDoctype;
				doctypeNameSeen = false;
				doctypeIds = 0;
				return TokenType.DTDStartDoctypeTag;
			}
			if (advanceIf("<?")) {
				state = ScannerState.AfterOpeningPI;
				return TokenType.StartPI;
			}
			if (advanceIf("</")) {
				state = ScannerState.AfterOpeningEndTag;
				return TokenType.EndTagOpen;
			}
			// A '<' starts a tag only before a letter, '_' or ':'; '< a' and '<1' fall through to
			// text.
			if (position + 1 < length && isNameStart(text.charAt(position + 1))) {
				position++;
				state = ScannerState.AfterOpeningStartTag;
				return TokenType.StartTagOpen;
			}
		}
		// text, with a '<' that opens no markup taken as text
		position = indexOf("<", position + 1);
		// Searching from position + 1 makes even a lone '<' consume one character, so content
		// always advances.
		if (position == -1) {
			position = length;
		}
		return TokenType.Content;
	}

	private TokenType scanTag(char c) {
		if (skipWhitespace()) {
			return TokenType.Whitespace;
		}
		// '/>' is tested before the single characters; a '/' without '>' falls to the end as
		// Unknown.
		if (advanceIf("/>")) {
			state = ScannerState.WithinContent;
			return TokenType.StartTagSelfClose;
		}
		if (c == '>') {
			position++;
			state = ScannerState.WithinContent;
			return TokenType.StartTagClose;
		}
		if (c == '<') {
			// a start tag that is not closed ends where the next markup begins
			state = ScannerState.WithinContent;
			return null;
		}
		if (c == '=') {
			position++;
			state = ScannerState.BeforeAttributeValue;
			return TokenType.DelimiterAssign;
		}
		// A quoted value with no '=' before it is still reported as AttributeValue.
		if (isQuote(c)) {
			scanQuoted();
			return TokenType.AttributeValue;
		}
		// Only a '/' not followed by '>' fails scanWord here, and unknown consumes that one
		// character.
		return scanWord(TAG_NAME_STOPS) ? TokenType.AttributeName : unknown(TAG_NAME_STOPS);
	}

	/**
	 * PI content runs to '?>'; without one it ends before the next '<' or at the end of the text,
	 * and the state already leaves the PI.
	 */
	private TokenType scanPI() {
		if (advanceIf("?>")) {
			state = afterMarkup();
			return TokenType.PIEnd;
		}
		int end = indexOf("?>", position);
		if (end == -1) {
			// not closed: ends before the next markup
			end = indexOf("<", position);
			end = end == -1 ? length : end;
			state = afterMarkup();
		}
		// Only an unclosed PI at a '<' gets here; its state has changed, so null lets that markup
		// be scanned.
		if (end == position) {
			return null;
		}
		position = end;
		return TokenType.PIContent;
	}

	/**
	 * Content up to the delimiter, then the delimiter as its own token; content is never empty
	 * because a delimiter at the position matches first.
	 */
	private TokenType scanUntilEnd(String end, TokenType content, TokenType endToken) {
		if (advanceIf(end)) {
			state = afterMarkup();
			return endToken;
		}
		int index = indexOf(end, position);
		position = index == -1 ? length : index;
		return content;
	}

	private TokenType scanDoctype(char c) {
		if (skipWhitespace()) {
			return TokenType.Whitespace;
		}
		switch (c) {
		case '>':
			position++;
			state = ScannerState.WithinContent;
			return TokenType.DTDEndDoctypeTag;
		case '[':
			position++;
			state = ScannerState.WithinDTDContent;
			inDTD = true;
			return TokenType.DTDStartInternalSubset;
		case '<':
			state = ScannerState.WithinContent;
			return null;
		}
		boolean quoted = isQuote(c);
		if (quoted) {
			scanQuoted();
		} else if (!scanWord(DOCTYPE_WORD_STOPS)) {
			// Only ']' gets here without a word, and it is taken alone as Unknown.
			position++;
			return TokenType.Unknown;
		}
		// The first unquoted word is always the name, whatever it spells.
		if (!quoted && !doctypeNameSeen) {
			doctypeNameSeen = true;
			return TokenType.DTDDoctypeName;
		}
		String word = getTokenText();
		// For PUBLIC "p" "s", doctypeIds becomes 2 and doctypePublic true, so "p" is the public id
		// and "s" a system id; SYSTEM "s" sets 1.
		if (!quoted && ("PUBLIC".equals(word) || "SYSTEM".equals(word))) {
			doctypePublic = "PUBLIC".equals(word);
			doctypeIds = doctypePublic ? 2 : 1;
			return TokenType.DTDDoctypeExternalId;
		}
		if (doctypeIds > 0) {
			doctypeIds--;
			boolean publicId = doctypePublic;
			doctypePublic = false;
			return publicId ? TokenType.DTDDoctypePublicId : TokenType.DTDDoctypeSystemId;
		}
		// Words and literals past the expected ids, or a literal before the name, are Unknown.
		return TokenType.Unknown;
	}

	private TokenType scanDTDContent(char c) {
		if (skipWhitespace()) {
			return TokenType.Whitespace;
		}
		// In a DTD file ']' is not special and is reported by unknown below.
		if (c == ']' && !dtdFile) {
			position++;
			state = ScannerState.WithinDoctype;
			inDTD = false;
			return TokenType.DTDEndInternalSubset;
		}
		// Text outside markup is Unknown up to whitespace, '<' or ']'.
		if (c != '<') {
			return unknown("<]");
		}
		if (advanceIf("<!--")) {
			state = ScannerState.WithinComment;
			return TokenType.StartCommentTag;
		}
		if (advanceIf("<?")) {
			state = ScannerState.AfterOpeningPI;
			return TokenType.StartPI;
		}
		// The four keywords share the WithinDTDDecl rules; only the returned token tells which
		// began.
		TokenType decl = advanceIf("<!ELEMENT") ? TokenType.DTDStartElement
				: advanceIf("<!ATTLIST") ? TokenType.DTDStartAttlist
						: advanceIf("<!ENTITY") ? TokenType.DTDStartEntity
								: advanceIf("<!NOTATION") ? TokenType.DTDStartNotation : null;
		if (decl != null) {
			state = ScannerState.WithinDTDDecl;
			return decl;
		}
		// At the end of the text next is the char 0, which matches neither test below.
		char next = position + 1 < length ? text.charAt(position + 1) : 0;
		if (!dtdFile && (next == '/' || isNameStart(next))) {
			// the internal subset was left open before the elements
			state = ScannerState.WithinContent;
			inDTD = false;
			return null;
		}
		// unknown markup, up to its '>' or the next '<'
		position++;
		// Consumes through the first '>' or stops before the next '<', so '<!FOO x>' is one
		// Unknown token.
		while (position < length && text.charAt(position) != '<') {
			if (text.charAt(position++) == '>') {
				break;
			}
		}
		return TokenType.Unknown;
	}

	private TokenType scanDTDDecl(char c) {
		if (skipWhitespace()) {
			return TokenType.Whitespace;
		}
		if (c == '>') {
			position++;
			state = ScannerState.WithinDTDContent;
			return TokenType.DTDEndTag;
		}
		// Also in a DTD file, where the ']' then becomes Unknown in WithinDTDContent.
		if (c == '<' || c == ']') {
			// a declaration that is not closed ends where the next markup begins
			state = ScannerState.WithinDTDContent;
			return null;
		}
		if (c == '(') {
			scanGroup();
		} else if (isQuote(c)) {
			scanQuoted();
		} else if (!scanWord(DECL_WORD_STOPS)) {
			// Only a stray ')' or '[' fails scanWord here, and it becomes a one-character
			// parameter.
			position++;
		}
		return TokenType.DTDDeclParameter;
	}

	/**
	 * Scans a parenthesized group with nested groups and the occurrence indicator after it. A
	 * group that is not closed ends after its last non-whitespace character before '<', '>' or
	 * ']'.
	 */
	private void scanGroup() {
		// For '(a|(b,c))*>' depth goes 1, 2, 1, 0, so end takes the last ')' and the '*'; for '(a,
		// b >' no ')' closes it and end stays after b.
		int depth = 0;
		int end = position;
		for (int i = position; i < length; i++) {
			char c = text.charAt(i);
			if (c == '<' || c == '>' || c == ']') {
				break;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				end = i + 1;
				if (end < length && "?*+".indexOf(text.charAt(end)) != -1) {
					end++;
				}
				break;
			}
			if (!Character.isWhitespace(c)) {
				end = i + 1;
			}
		}
		// The opening '(' is not whitespace, so the position always moves at least one character.
		position = end;
	}

	/**
	 * Scans a quoted literal up to its closing quote; one without a closing quote ends before the
	 * next '<' or '>'.
	 */
	private void scanQuoted() {
		// The closing quote must match the opening one, and the search crosses '<' and '>', so a
		// closing quote anywhere ahead ends the literal.
		int close = indexOf(String.valueOf(text.charAt(position)), position + 1);
		if (close != -1) {
			position = close + 1;
			return;
		}
		// No closing quote: takes the quote and everything up to '<', '>' or the end of the text.
		position++;
		while (position < length && text.charAt(position) != '<' && text.charAt(position) != '>') {
			position++;
		}
	}

	private ScannerState afterMarkup() {
		return inDTD ? ScannerState.WithinDTDContent : ScannerState.WithinContent;
	}

	/**
	 * Consumes a word, or a single character when the position is on a stop, so scanning never
	 * stalls.
	 */
	private TokenType unknown(String stops) {
		if (!scanWord(stops)) {
			position++;
		}
		return TokenType.Unknown;
	}

	/**
	 * Advances over the characters that are neither whitespace nor one of the stops; returns
	 * false when there is none.
	 */
	private boolean scanWord(String stops) {
		int start = position;
		while (position < length && !Character.isWhitespace(text.charAt(position))
				&& stops.indexOf(text.charAt(position)) == -1) {
			position++;
		}
		return position > start;
	}

	/**
	 * Returns whether whitespace was consumed; the handlers then return a Whitespace token.
	 */
	private boolean skipWhitespace() {
		int start = position;
		while (position < length && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		return position > start;
	}

	private boolean advanceIf(String s) {
		if (startsWith(s)) {
			position += s.length();
			return true;
		}
		return false;
	}

	private boolean startsWith(String s) {
		return regionMatches(position, s);
	}

	/**
	 * Forward search over the CharSequence; -1 when the string does not occur at or after from.
	 */
	private int indexOf(String s, int from) {
		for (int i = from; i + s.length() <= length; i++) {
			if (regionMatches(i, s)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A match that would run past the end returns false instead of reading out of range.
	 */
	private boolean regionMatches(int offset, String s) {
		if (offset + s.length() > length) {
			return false;
		}
		for (int j = 0; j < s.length(); j++) {
			if (text.charAt(offset + j) != s.charAt(j)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isQuote(char c) {
		return c == '"' || c == '\'';
	}

	/**
	 * Used to tell a start tag from a '<' that is text or, in a subset, to detect element markup.
	 */
	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == ':';
	}
}
