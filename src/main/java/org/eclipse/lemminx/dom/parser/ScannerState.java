/*
 * The current state chooses which rules split the next characters into tokens.
 */
package org.eclipse.lemminx.dom.parser;

/**
 * Where the XML scanner stands between two tokens.
 */
public enum ScannerState {
	WithinContent, AfterOpeningStartTag, WithinTag, BeforeAttributeValue, AfterOpeningEndTag, WithinEndTag,
	AfterOpeningPI, WithinPI, WithinComment, WithinCDATA, WithinDoctype, WithinDTDContent, WithinDTDDecl
}
