/*
 * Builds the text for missing child elements: the element's declaration from the content model
 * manager gives the child list, and the element's own line gives the base indentation and the line
 * delimiter. The indentation and snippet settings are read once, at construction.
 */
package org.eclipse.lemminx.extensions.contentmodel.generator;

import java.util.Collection;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.settings.SharedSettings;

/**
 * Generates XML text from the content model of a document's grammar, indented as the formatting
 * settings say; with the client's snippet support, the text is a snippet with a tab stop in each
 * generated element.
 */
public class XMLElementGenerator {

	/**
	 * One indentation level, added after the element's own indent for each child.
	 */
	private final String indentation;

	private final boolean snippet;

	public XMLElementGenerator(SharedSettings settings) {
		this.indentation = settings.getFormattingSettings().getIndentation();
		this.snippet = settings.getWorkspaceSettings().isSnippetEditSupported();
	}

	/**
	 * Returns the content of the element that its declaration expects: every child element the
	 * model names, or only the required ones, each on its own line one level deeper than the
	 * element's line, then a line break and the element's indentation (for its end tag). A child
	 * takes the element's prefix. Returns an empty text when no grammar declares children for the
	 * element.
	 */
	public String generateMissingElements(ContentModelManager manager, DOMElement element, boolean onlyRequired)
			throws BadLocationException {
		CMElementDeclaration declaration = manager.findCMElement(element);
		if (declaration == null) {
			return "";
		}
		Collection<CMElementDeclaration> children = onlyRequired ? declaration.getRequiredElements()
				: declaration.getElements();
		if (children.isEmpty()) {
			return "";
		}
		DOMDocument document = element.getOwnerDocument();
		int line = document.positionAt(element.getStart()).getLine();
		String lineText = document.lineText(line);
		// The leading whitespace of the element's line: for '    <a>' the indent is four spaces.
		String indent = lineText.substring(0, lineText.length() - lineText.stripLeading().length());
		// The delimiter of the element's line is reused, so the text matches the document's line
		// endings.
		String delimiter = document.lineDelimiter(line);
		String prefix = element.getPrefix() != null ? element.getPrefix() + ":" : "";
		StringBuilder text = new StringBuilder();
		// Tab stops count from 1 in child order; $0 marks the final cursor position.
		int tabStop = 1;
		for (CMElementDeclaration child : children) {
			String name = prefix + child.getLocalName();
			// With no indent, a two-space level, prefix x and children b and c, the snippet is '\n
			// <x:b>$1</x:b>\n  <x:c>$2</x:c>\n$0'.
			text.append(delimiter).append(indent).append(indentation).append('<').append(name).append('>');
			if (snippet) {
				text.append('$').append(tabStop++);
			}
			text.append("</").append(name).append('>');
		}
		text.append(delimiter).append(indent);
		if (snippet) {
			text.append("$0");
		}
		return text.toString();
	}
}
