/*
 * Token kinds returned by scan. Most comments name the characters a token covers, and the scanner
 * emits the tokens of one construct in the order they are listed.
 */
package org.eclipse.lemminx.dom.parser;

/**
 * The kinds of tokens the XML scanner reports.
 */
public enum TokenType {
	StartTagOpen, // '<' of a start tag
	StartTag, // the tag name of a start tag
	StartTagClose, // '>'
	StartTagSelfClose, // '/>'
	EndTagOpen, // '</'
	EndTag, // the tag name of an end tag
	EndTagClose, // '>'
	AttributeName,
	DelimiterAssign, // '='
	AttributeValue, // with its quotes when quoted
	Whitespace, // whitespace inside a tag or a DTD declaration
	Content, // text between markup
	/**
	 * The opening '<!--', the text inside, and the closing '-->'.
	 */
	StartCommentTag, Comment, EndCommentTag,
	/**
	 * The opening '<![CDATA[', the content, and the closing ']]>'.
	 */
	CDATATagOpen, CDATAContent, CDATATagClose,
	StartPI, // '<?', also the one of the XML declaration
	PIName, // the target
	PIContent, // everything between the target and '?>'
	PIEnd, // '?>'
	DTDStartDoctypeTag, // '<!DOCTYPE'
	DTDDoctypeName,
	DTDDoctypeExternalId, // PUBLIC or SYSTEM
	DTDDoctypePublicId, // with its quotes when quoted
	DTDDoctypeSystemId, // with its quotes when quoted
	DTDStartInternalSubset, // '['
	DTDEndInternalSubset, // ']'
	DTDEndDoctypeTag, // '>'
	DTDStartElement, // '<!ELEMENT'
	DTDStartAttlist, // '<!ATTLIST'
	DTDStartEntity, // '<!ENTITY'
	DTDStartNotation, // '<!NOTATION'
	DTDDeclParameter, // a name, a quoted literal, a #keyword or a parenthesized group of a declaration
	DTDEndTag, // '>' of a declaration
	Unknown, // characters that fit nowhere
	/**
	 * Returned on every call once the position reaches the end of the text; the token is empty,
	 * offset equal to end.
	 */
	EOS
}
