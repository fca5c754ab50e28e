package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;

/**
 * Token-based completion context detection for RNC documents.
 *
 * Unlike the XML completion request which uses the DOM tree, RNC is flat and
 * declaration-based. This class tracks lexical state as it scans through RNC
 * tokens to determine what kind of completion is appropriate at any given
 * offset.
 *
 */
public class RNCCompletionContext {

	/**
	 * The completion context type, indicating what kind of completion items should
	 * be offered at a given position.
	 */
	public enum CompletionContextType {
		/** At the top level: declaration keywords (datatypes, namespace, grammar, start, define, div, include, external) */
		TOP_LEVEL,
		/** After a general assignment operator (= | | &amp;) inside start or define */
		AFTER_ASSIGN,
		/** After a start definition (= ... inside grammar { start = ... }) */
		AFTER_START_ASSIGN,
		/** Inside a define body: pattern completions (elements, data types, etc.) */
		IN_PATTERN,
		/** After namespace ... = */
		AFTER_NAMESPACE_ASSIGN,
		/** After datatypes ... = */
		AFTER_DATATYPES_ASSIGN,
		/** After include keyword */
		AFTER_INCLUDE,
		/** Inside an include literal string (for file path completion) */
		IN_INCLUDE_LITERAL,
		/** After external keyword */
		AFTER_EXTERNAL,
		/** Inside an external literal string (for file path completion) */
		IN_EXTERNAL_LITERAL,
		/** After element keyword */
		AFTER_ELEMENT_KEYWORD,
		/** After attribute keyword */
		AFTER_ATTRIBUTE_KEYWORD,
		/** Inside a comment */
		IN_COMMENT,
		/** Unknown/no context */
		UNKNOWN
	}

	/**
	 * Determine the completion context at the given offset by scanning tokens from
	 * the beginning of the document.
	 *
	 * @param text   the RNC document text
	 * @param offset the cursor offset
	 * @return the completion context type
	 */
	public static CompletionContextType getCompletionContext(CharSequence text, int offset) {
		RNCScanner scanner = RNCScanner.createScanner(text);

		// State tracking
		RNCTokenType lastMeaningful = null;
		RNCTokenType prevMeaningful = null;
		int lastMeaningfulStart = -1;
		int lastMeaningfulEnd = -1;
		boolean inNamespaceDecl = false;
		boolean inDatatypesDecl = false;
		RNCTokenType afterFileRefKeyword = null; // Include or External if we just saw one
		int braceDepth = 0;
		int declarationBraceDepth = 0; // Depth where grammar/div pattern bodies start
		RNCTokenType beforeAssign = null;

		RNCTokenType token = scanner.scan();
		// Only tokens that start before the offset are consumed. With the cursor just before a
		// token, the state is the one before that token.
		while (token != RNCTokenType.EOS && scanner.getTokenOffset() < offset) {
			// Comments before offset
			if (token == RNCTokenType.Comment || token == RNCTokenType.DocumentationComment) {
				int tokenEnd = scanner.getTokenOffset() + scanner.getTokenLength();
				// Uses <= so that a cursor at the very end of a comment, such as the end of a line
				// comment, still counts as inside it.
				if (offset <= tokenEnd) {
					// Offset is within this comment
					return CompletionContextType.IN_COMMENT;
				}
			}

			// Track meaningful tokens (skip whitespace and comments)
			if (token == RNCTokenType.Whitespace || token == RNCTokenType.Comment
					|| token == RNCTokenType.DocumentationComment) {
				token = scanner.scan();
				continue;
			}

			// prevMeaningful is the token before the current one. The brace and assignment cases
			// below rely on it.
			prevMeaningful = lastMeaningful;
			lastMeaningful = token;
			lastMeaningfulStart = scanner.getTokenOffset();
			lastMeaningfulEnd = scanner.getTokenOffset() + scanner.getTokenLength();

			// Update state based on token type
			switch (token) {
				// The namespace and datatypes flags stay set through identifiers and '='. This
				// lets "namespace x =" still reach AFTER_NAMESPACE_ASSIGN.
				case KeywordNamespace:
					inNamespaceDecl = true;
					inDatatypesDecl = false;
					afterFileRefKeyword = null;
					break;
				case KeywordDatatypes:
					inDatatypesDecl = true;
					inNamespaceDecl = false;
					afterFileRefKeyword = null;
					break;
				case KeywordInclude:
				case KeywordExternal:
					afterFileRefKeyword = token;
					inNamespaceDecl = false;
					inDatatypesDecl = false;
					break;
				case Literal:
					// A literal ends a namespace/datatypes declaration; afterFileRefKeyword is
					// kept so a literal after include/external can still be detected.
					inNamespaceDecl = false;
					inDatatypesDecl = false;
					break;
				case BraceOpen:
					braceDepth++;
					// If the previous meaningful token was 'div' or 'grammar', this is a
					// declaration body — content inside should be treated as top-level.
					if (prevMeaningful == RNCTokenType.KeywordDiv
							|| prevMeaningful == RNCTokenType.KeywordGrammar) {
						declarationBraceDepth++;
					}
					inNamespaceDecl = false;
					inDatatypesDecl = false;
					afterFileRefKeyword = null;
					break;
				case BraceClose:
					// If we're closing a declaration body, decrement its depth
					if (declarationBraceDepth >= braceDepth) {
						declarationBraceDepth--;
					}
					braceDepth--;
					afterFileRefKeyword = null;
					break;
				case Assign:
				case AssignChoice:
				case AssignInterleave:
					// Keeps the token before the operator, so "start =" can be told apart from
					// "name =".
					beforeAssign = prevMeaningful;
					afterFileRefKeyword = null;
					break;
				default:
					// After a complete declaration or structural token, clear
					// the adjacent-literal tracking since the keyword has been consumed.
					afterFileRefKeyword = null;
					break;
			}

			token = scanner.scan();
		}

		// Now determine the completion context based on the state just before offset
		if (lastMeaningful == null) {
			return CompletionContextType.TOP_LEVEL;
		}

		// If an identifier token was just consumed, check if it's being TYPED at the
		// cursor (token ends at/past offset). If so, it's a partial identifier —
		// use the PREVIOUS token's context, not the identifier's own context.
		if (lastMeaningful == RNCTokenType.Identifier
				&& lastMeaningfulEnd >= offset
				&& prevMeaningful != null) {
			lastMeaningful = prevMeaningful;
			// Note: afterFileRefKeyword is still valid for adjacent literal detection
		}

		// Adjacent literal after include/external keyword. A cursor right after its closing quote
		// is outside it.
		if (afterFileRefKeyword != null && lastMeaningful == RNCTokenType.Literal && (lastMeaningfulEnd > offset
				|| (lastMeaningfulEnd == offset && !isClosedLiteral(text, lastMeaningfulStart, offset)))) {
			return afterFileRefKeyword == RNCTokenType.KeywordExternal
					? CompletionContextType.IN_EXTERNAL_LITERAL
					: CompletionContextType.IN_INCLUDE_LITERAL;
		}

		// After namespace/datatypes assignment
		if (inNamespaceDecl && lastMeaningful == RNCTokenType.Assign) {
			return CompletionContextType.AFTER_NAMESPACE_ASSIGN;
		}
		if (inDatatypesDecl && lastMeaningful == RNCTokenType.Assign) {
			return CompletionContextType.AFTER_DATATYPES_ASSIGN;
		}

		// After keywords at top level
		if (lastMeaningful == RNCTokenType.KeywordInclude) {
			return CompletionContextType.AFTER_INCLUDE;
		}
		if (lastMeaningful == RNCTokenType.KeywordExternal) {
			return CompletionContextType.AFTER_EXTERNAL;
		}

		// After element/attribute keywords
		if (lastMeaningful == RNCTokenType.KeywordElement) {
			return CompletionContextType.AFTER_ELEMENT_KEYWORD;
		}
		if (lastMeaningful == RNCTokenType.KeywordAttribute) {
			return CompletionContextType.AFTER_ATTRIBUTE_KEYWORD;
		}

		// After assignment operators
		if (lastMeaningful == RNCTokenType.Assign
				|| lastMeaningful == RNCTokenType.AssignChoice
				|| lastMeaningful == RNCTokenType.AssignInterleave) {
			if (beforeAssign == RNCTokenType.KeywordStart) {
				return CompletionContextType.AFTER_START_ASSIGN;
			}
			return CompletionContextType.AFTER_ASSIGN;
		}

		// Inside a declaration body ({ after grammar/div) — treat as top level
		if (braceDepth > 0 && declarationBraceDepth >= braceDepth) {
			return CompletionContextType.TOP_LEVEL;
		}

		// Check if we're at the top level (braceDepth == 0). A colon is inside a prefixed name such
		// as a datatype (xsd:string): the identifier step back above can land on it.
		if (braceDepth <= 0 && lastMeaningful != RNCTokenType.Colon
				&& lastMeaningful != RNCTokenType.Comma && lastMeaningful != RNCTokenType.Pipe
				&& lastMeaningful != RNCTokenType.Ampersand
				&& lastMeaningful != RNCTokenType.BraceOpen
				&& lastMeaningful != RNCTokenType.ParenOpen) {
			// At top level after a complete declaration — suggest declaration keywords
			if (braceDepth == 0) {
				return CompletionContextType.TOP_LEVEL;
			}
			// Unbalanced closing braces
			return CompletionContextType.UNKNOWN;
		}

		// Inside a define body or after pattern operators, suggest pattern elements
		return CompletionContextType.IN_PATTERN;
	}

	/**
	 * True when the literal [start, end) has its closing delimiter: one quote, or three after an
	 * opening triple quote.
	 */
	private static boolean isClosedLiteral(CharSequence text, int start, int end) {
		String literal = text.subSequence(start, end).toString();
		String quote = literal.substring(0, 1);
		String delimiter = literal.startsWith(quote.repeat(3)) ? quote.repeat(3) : quote;
		return literal.length() >= 2 * delimiter.length() && literal.endsWith(delimiter);
	}

	/**
	 * Static-only helper; not instantiated.
	 */
	private RNCCompletionContext() {
	}
}
