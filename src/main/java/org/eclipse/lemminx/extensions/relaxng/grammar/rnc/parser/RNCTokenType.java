/*
 * Token kinds returned by RNCScanner. Keyword values come only from an unescaped word that exactly
 * matches a reserved name. Each operator value stands for the characters in its comment.
 * Whitespace, comments and Unknown are returned as tokens rather than skipped, so callers filter
 * them; EOS marks exhausted input.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

/**
 * RNC token types — one per token in the RNC grammar.
 */
public enum RNCTokenType {

	// special tokens
	EOS,
	/**
	 * Also produced for backslash-escaped names such as "\element".
	 */
	Identifier,
	Literal,
	Comment,
	DocumentationComment,

	// keywords
	KeywordNamespace,
	KeywordDefault,
	KeywordDatatypes,
	KeywordElement,
	KeywordAttribute,
	KeywordList,
	KeywordMixed,
	KeywordText,
	KeywordEmpty,
	KeywordNotAllowed,
	KeywordExternal,
	KeywordGrammar,
	KeywordStart,
	KeywordInclude,
	KeywordDiv,
	KeywordParent,
	KeywordInherit,
	KeywordString,
	KeywordToken,

	// operators / punctuation
	Assign,             // =
	AssignChoice,       // |=
	AssignInterleave,   // &=
	Pipe,               // |
	Ampersand,          // &
	Comma,              // ,
	QuestionMark,       // ?
	Star,               // *
	Plus,               // +
	Minus,              // -
	Tilde,              // ~
	BraceOpen,          // {
	BraceClose,         // }
	ParenOpen,          // (
	ParenClose,         // )
	BracketOpen,        // [
	BracketClose,       // ]
	Colon,              // :
	Backslash,          // \

	Whitespace,
	Unknown,
}
