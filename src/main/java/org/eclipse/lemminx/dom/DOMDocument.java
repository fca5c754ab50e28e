/*
 * Root of the tree that DOMParser builds, spanning the whole text. Position and line queries
 * forward to the wrapped TextDocument. The find methods descend through children to map an offset
 * onto the innermost node or attribute holding it. Its children are the top-level nodes in
 * document order, including a DOCTYPE, comments and processing instructions.
 */
package org.eclipse.lemminx.dom;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.Position;

/**
 * The DOM of an XML document or of a DTD file, over its text document.
 */
public class DOMDocument extends DOMNode {

	private final TextDocument textDocument;

	DOMDocument(TextDocument textDocument) {
		// The span is fixed from the text length at construction; later edits to the text do not
		// move it.
		super(0, textDocument.getText().length());
		this.textDocument = textDocument;
	}

	public TextDocument getTextDocument() {
		return textDocument;
	}

	public String getDocumentURI() {
		return textDocument.getUri();
	}

	public String getText() {
		return textDocument.getText();
	}

	public CharSequence getTextSequence() {
		return textDocument.getTextSequence();
	}

	public int offsetAt(Position position) throws BadLocationException {
		return textDocument.offsetAt(position);
	}

	public Position positionAt(int offset) throws BadLocationException {
		return textDocument.positionAt(offset);
	}

	public String lineText(int line) throws BadLocationException {
		return textDocument.lineText(line);
	}

	public String lineDelimiter(int line) throws BadLocationException {
		return textDocument.lineDelimiter(line);
	}

	/**
	 * Returns the first element at the top level, or null.
	 */
	public DOMElement getDocumentElement() {
		// A DOCTYPE, comment or processing instruction before the root element is skipped, since
		// only element nodes match.
		for (DOMNode child : getChildren()) {
			if (child.isElement()) {
				return (DOMElement) child;
			}
		}
		return null;
	}

	/**
	 * Returns the DOCTYPE at the top level, or for a DTD file the node that holds its
	 * declarations; null when there is none.
	 */
	public DOMDocumentType getDoctype() {
		for (DOMNode child : getChildren()) {
			if (child instanceof DOMDocumentType) {
				return (DOMDocumentType) child;
			}
		}
		return null;
	}

	/**
	 * Returns the deepest node whose span holds the offset, both ends included, or this document.
	 * Text nodes are passed over: in text, the node around it is returned. Where one node ends and
	 * the next begins, the first one is returned. In an {@code <!ATTLIST>}, the internal child that
	 * holds the offset is returned.
	 */
	public DOMNode findNodeAt(int offset) {
		DOMNode node = this;
		DOMNode child;
		// Descends one level per pass until no child holds the offset; an ATTLIST is searched
		// through its internal children, because its later definitions are not ordinary children.
		while ((child = findChildAt(node instanceof DTDAttlistDecl ? ((DTDAttlistDecl) node).getInternalChildren()
				: node.getChildren(), offset)) != null) {
			node = child;
		}
		return node;
	}

	private static DOMNode findChildAt(List<? extends DOMNode> children, int offset) {
		for (DOMNode child : children) {
			// Because both ends count, in "<a><b/></a>" offset 7 lies in b (3 to 7) as well as at
			// the start of the end tag, and b, the deeper node, is returned.
			if (!(child instanceof DOMText) && child.start <= offset && offset <= child.end) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the attribute whose span (name to value) holds the offset, both ends included, or
	 * null.
	 */
	public DOMAttr findAttrAt(int offset) {
		DOMNode node = findNodeAt(offset);
		if (node.isElement()) {
			// Attributes are not children, so findNodeAt stops at their element and its attribute
			// list is scanned here; an offset in the element's content matches no attribute span.
			for (DOMAttr attr : ((DOMElement) node).getAttributeNodes()) {
				if (attr.start <= offset && offset <= attr.end) {
					return attr;
				}
			}
		}
		return null;
	}
}
