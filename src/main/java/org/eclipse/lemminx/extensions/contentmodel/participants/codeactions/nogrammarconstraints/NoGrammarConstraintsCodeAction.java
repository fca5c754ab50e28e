/*
 * Builds one-insertion edits that bind a grammar-less XML document to a schema or DTD. The public
 * factories build the text to insert and hand it to one of two placement helpers.
 * createRootAttributesEdit places attributes after those of the root start tag, and
 * createBeforeRootEdit places a line just before the root element. Both end in createInsertEdit,
 * which turns the offset into an empty range and tags the edit with the document's current
 * version. Every path reads the document element, so a root element must exist.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.nogrammarconstraints;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Edits that bind an XML document without grammar to a grammar file: xsi attributes on the root
 * element, one per line indented as the formatting settings say, or a DOCTYPE or an
 * {@code xml-model} processing instruction before the root element.
 */
public class NoGrammarConstraintsCodeAction {

	/**
	 * Added only when the root has no xmlns:xsi attribute, so that the xsi prefix of the inserted
	 * attribute is bound.
	 */
	private static final String XSI_DECLARATION = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

	private NoGrammarConstraintsCodeAction() {
	}

	public static TextDocumentEdit createXSINoNamespaceSchemaLocationEdit(String schemaURI, DOMDocument document,
			SharedSettings sharedSettings) throws BadLocationException {
		// For schemaURI a.xsd this produces xsi:noNamespaceSchemaLocation="a.xsd".
		return createRootAttributesEdit("xsi:noNamespaceSchemaLocation=\"" + schemaURI + "\"", document,
				sharedSettings);
	}

	public static TextDocumentEdit createXSISchemaLocationEdit(String schemaURI, String targetNamespace,
			DOMDocument document, SharedSettings sharedSettings) throws BadLocationException {
		// The namespace comes first, then one space, then the location: namespace urn:x and x.xsd
		// give xsi:schemaLocation="urn:x x.xsd".
		return createRootAttributesEdit("xsi:schemaLocation=\"" + targetNamespace + " " + schemaURI + "\"", document,
				sharedSettings);
	}

	public static TextDocumentEdit createDocTypeEdit(String dtdURI, DOMDocument document,
			SharedSettings sharedSettings) throws BadLocationException {
		DOMElement root = document.getDocumentElement();
		// The DOCTYPE repeats the root's tag name: for root note and note.dtd the text is
		// <!DOCTYPE note SYSTEM "note.dtd">.
		return createBeforeRootEdit("<!DOCTYPE " + root.getTagName() + " SYSTEM \"" + dtdURI + "\">", document);
	}

	/**
	 * The target namespace (null or empty when the root has none) is not written: the processing
	 * instruction gives the grammar by its location only, whose extension tells its kind.
	 */
	public static TextDocumentEdit createXmlModelEdit(String grammarURI, String targetNamespace,
			DOMDocument document, SharedSettings sharedSettings) throws BadLocationException {
		return createBeforeRootEdit("<?xml-model href=\"" + grammarURI + "\"?>", document);
	}

	/**
	 * Inserts the xsi namespace declaration, when the root lacks it, and the attribute after the
	 * last attribute (or the tag name) of the root start tag.
	 */
	private static TextDocumentEdit createRootAttributesEdit(String attribute, DOMDocument document,
			SharedSettings sharedSettings) throws BadLocationException {
		DOMElement root = document.getDocumentElement();
		// The insertion point is just after the last attribute, or after the tag name when there
		// are none, so it comes before the closing > or />.
		int offset = root.getOffsetAfterAttributes();
		// Uses the delimiter of the line holding the insertion point, then the configured
		// indentation, so each inserted attribute starts its own indented line.
		String newLine = document.lineDelimiter(document.positionAt(offset).getLine())
				+ sharedSettings.getFormattingSettings().getIndentation();
		// For a root without xmlns:xsi the text is two indented lines: the xsi declaration, then
		// the attribute. When xmlns:xsi is already present, only the attribute line is added.
		String text = (root.hasAttribute("xmlns:xsi") ? "" : newLine + XSI_DECLARATION) + newLine + attribute;
		return createInsertEdit(offset, text, document);
	}

	private static TextDocumentEdit createBeforeRootEdit(String text, DOMDocument document)
			throws BadLocationException {
		// The root's start offset is its '<', so the text lands after any prolog or comments that
		// come before the root.
		int offset = document.getDocumentElement().getStart();
		String lineDelimiter = document.lineDelimiter(document.positionAt(offset).getLine());
		// The delimiter goes after the text so that the root start tag moves down to the next line
		// unchanged.
		return createInsertEdit(offset, text + lineDelimiter, document);
	}

	private static TextDocumentEdit createInsertEdit(int offset, String text, DOMDocument document)
			throws BadLocationException {
		// Start and end share one position, so the edit inserts and replaces nothing.
		Position position = document.positionAt(offset);
		// The edit carries the version it was computed against, together with the URI.
		VersionedTextDocumentIdentifier identifier = new VersionedTextDocumentIdentifier(document.getDocumentURI(),
				document.getTextDocument().getVersion());
		return new TextDocumentEdit(identifier,
				List.of(Either.forLeft(new TextEdit(new Range(position, position), text))));
	}
}
