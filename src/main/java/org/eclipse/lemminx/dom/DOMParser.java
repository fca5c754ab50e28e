/*
 * Builds the DOM in a single pass over scanner tokens. build pulls tokens until EOS and routes
 * each to readToken, which keeps current on the innermost open node: start tags and DOCTYPEs
 * descend into it, while self-closing tags, end tags and the DOCTYPE's '>' climb out. closeCurrent
 * climbs out of nodes that never got their own end. A DTD declaration collects its parameter
 * tokens, and finishDecl interprets them once a token outside the declaration arrives. All
 * per-parse state lives in a fresh Builder, so the one shared instance serves every parse.
 */
package org.eclipse.lemminx.dom;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.parser.Scanner;
import org.eclipse.lemminx.dom.parser.ScannerState;
import org.eclipse.lemminx.dom.parser.TokenType;
import org.eclipse.lemminx.dom.parser.XMLScanner;
import org.eclipse.lemminx.utils.FilesUtils;

/**
 * Builds the DOM of an XML document, or of a DTD file (a URI ending in .dtd), from the tokens of
 * the XML scanner. It accepts broken text: an element that is not closed ends with its last
 * child or its start tag when an ancestor's end tag or the end of the text comes, and an end tag
 * without a start tag becomes an element without a start tag.
 */
public class DOMParser {

	/**
	 * Holds no state of its own, so one instance is shared.
	 */
	private static final DOMParser INSTANCE = new DOMParser();

	public static DOMParser getInstance() {
		return INSTANCE;
	}

	public DOMDocument parse(TextDocument document) {
		return new Builder(document).build();
	}

	/**
	 * Parses the file of the URI (or path), read as UTF-8.
	 *
	 * @throws IllegalArgumentException when the URI is not a file URI
	 */
	public DOMDocument parseFile(String uri) throws IOException {
		// The URI is kept as the document's URI, so a ".dtd" path makes the file parse as a DTD.
		return parse(new TextDocument(Files.readString(FilesUtils.getPath(uri)), uri));
	}

	/**
	 * The state of one parse.
	 */
	private static class Builder {

		private final DOMDocument document;
		private final String text;
		private final boolean dtdFile;
		private final Scanner scanner;
		/**
		 * Innermost open node; new nodes are added as its children.
		 */
		private DOMNode current;
		/** The last attribute of the start tag being read. */
		private DOMAttr attr;
		/** The comment, CDATA section or processing instruction being read. */
		private DOMNode leaf;
		/**
		 * Offset of the last "</"; readEndTag uses it, including as the start of an element made
		 * without a start tag.
		 */
		private int endTagOpenOffset;
		/** The element whose end tag is being read. */
		private DOMElement endTagElement;
		/**
		 * True between the DOCTYPE's '[' and ']'; there, comments and processing instructions
		 * belong to the DOCTYPE instead of ending it.
		 */
		private boolean inSubset;
		private DTDDeclNode decl;
		/**
		 * Parameter tokens of the current declaration, cleared when the next declaration starts.
		 */
		private final List<DTDDeclParameter> params = new ArrayList<>();

		Builder(TextDocument textDocument) {
			document = new DOMDocument(textDocument);
			text = textDocument.getText();
			String uri = textDocument.getUri();
			// The suffix test ignores case, so "a.DTD" also parses as a DTD.
			dtdFile = uri != null && uri.toLowerCase().endsWith(".dtd");
			current = document;
			if (dtdFile) {
				// In a DTD file, one DOCTYPE node covers the whole text and holds every
				// declaration, and the scanner starts in DTD content state so declarations are
				// read directly.
				current = new DOMDocumentType(0, text.length());
				document.addChild(current);
				scanner = XMLScanner.createScanner(text, 0, ScannerState.WithinDTDContent);
			} else {
				scanner = XMLScanner.createScanner(text, 0);
			}
		}

		DOMDocument build() {
			for (TokenType token = scanner.scan(); token != TokenType.EOS; token = scanner.scan()) {
				// Any other token ends the open declaration, so an unclosed "<!ELEMENT a (b)" is
				// finished before a following declaration is started.
				if (decl != null && token != TokenType.Whitespace && token != TokenType.DTDDeclParameter
						&& token != TokenType.DTDEndTag) {
					finishDecl();
				}
				// An unclosed DOCTYPE in an XML document closes when a token that cannot belong to
				// it arrives; in a DTD file this never happens.
				if (current instanceof DOMDocumentType && !dtdFile && leavesDoctype(token)) {
					closeCurrent();
				}
				readToken(token, scanner.getTokenOffset(), scanner.getTokenEnd());
			}
			if (decl != null) {
				finishDecl();
			}
			// Unclosed nodes close innermost first, each taking its last child's end when that
			// lies further on.
			while (current != document) {
				closeCurrent();
			}
			return document;
		}

		/**
		 * Returns true when the token shows that a DOCTYPE which is not closed has ended.
		 */
		private boolean leavesDoctype(TokenType token) {
			// For example, in "<!DOCTYPE a <b/>" the StartTagOpen closes the DOCTYPE first, so b
			// becomes a top-level node. A comment or processing instruction ends it only outside
			// the internal subset.
			switch (token) {
			case StartTagOpen:
			case EndTagOpen:
			case Content:
			case CDATATagOpen:
			case DTDStartDoctypeTag:
				return true;
			case StartCommentTag:
			case StartPI:
				return !inSubset;
			default:
				return false;
			}
		}

		private void readToken(TokenType token, int offset, int end) {
			switch (token) {
			case StartTagOpen:
				DOMElement element = new DOMElement(offset, end);
				element.startTagOpenOffset = offset;
				current.addChild(element);
				current = element;
				// Cleared so that value tokens of an earlier tag never reach this element's
				// attributes.
				attr = null;
				break;
			case StartTag:
				((DOMElement) current).tagName = scanner.getTokenText();
				// Each start-tag token stretches the element's end, so an unclosed start tag still
				// spans everything read of it.
				current.end = end;
				break;
			case AttributeName:
				attr = new DOMAttr(scanner.getTokenText(), offset, end, (DOMElement) current);
				((DOMElement) current).addAttribute(attr);
				current.end = end;
				break;
			case DelimiterAssign:
				if (attr != null) {
					attr.end = end;
				}
				current.end = end;
				break;
			case AttributeValue:
				// Only the first value is kept: for a='1' '2', the second token finds a value node
				// already set.
				if (attr != null && attr.getNodeAttrValue() == null) {
					attr.setValue(scanner.getTokenText(), offset, end);
				}
				current.end = end;
				break;
			case StartTagClose:
				((DOMElement) current).startTagCloseOffset = offset;
				current.end = end;
				break;
			case StartTagSelfClose:
				((DOMElement) current).startTagCloseOffset = offset + 1;
				((DOMElement) current).selfClosed = true;
				current.end = end;
				// A self-closed element has no content, so the cursor returns to its parent at
				// once.
				current = current.parent;
				break;
			case EndTagOpen:
				endTagOpenOffset = offset;
				// Cleared so that EndTagClose extends only the element that this end tag names.
				endTagElement = null;
				break;
			case EndTag:
				readEndTag(scanner.getTokenText(), end);
				break;
			case EndTagClose:
				if (endTagElement != null) {
					endTagElement.end = end;
				}
				break;
			case Content:
				DOMNode last = current.getLastChild();
				// Merging happens only when the new text starts exactly where the last text node
				// ends.
				if (last instanceof DOMText && last.end == offset) {
					// text goes on after a '<' that opens no markup
					last.end = end;
				} else {
					current.addChild(new DOMText(offset, end));
				}
				break;
			case StartCommentTag:
				addLeaf(new DOMComment(offset, end));
				break;
			case CDATATagOpen:
				addLeaf(new DOMCDATASection(offset, end));
				break;
			case StartPI:
				addLeaf(new DOMProcessingInstruction(offset, end));
				break;
			case PIName:
				((DOMProcessingInstruction) leaf).target = scanner.getTokenText();
				leaf.end = end;
				break;
			case PIContent:
				((DOMProcessingInstruction) leaf).data = scanner.getTokenText().stripLeading();
				leaf.end = end;
				break;
			case Comment:
			case EndCommentTag:
			case CDATAContent:
			case CDATATagClose:
			case PIEnd:
				// These tokens extend the comment, CDATA section or processing instruction most
				// recently opened.
				leaf.end = end;
				break;
			case DTDStartDoctypeTag:
				DOMDocumentType doctype = new DOMDocumentType(offset, end);
				current.addChild(doctype);
				current = doctype;
				inSubset = false;
				break;
			case DTDStartInternalSubset:
			case DTDEndInternalSubset:
				// The opening '[' sets the flag and the closing ']' clears it.
				inSubset = token == TokenType.DTDStartInternalSubset;
				current.end = end;
				break;
			case DTDDoctypeName:
			case DTDDoctypeExternalId:
			case DTDDoctypePublicId:
			case DTDDoctypeSystemId:
				current.end = end;
				break;
			case DTDEndDoctypeTag:
				current.end = end;
				// A closed DOCTYPE returns the cursor to the document.
				current = current.parent;
				break;
			case DTDStartElement:
				startDecl(new DTDElementDecl(offset, end));
				break;
			case DTDStartAttlist:
				startDecl(new DTDAttlistDecl(offset, end));
				break;
			case DTDStartEntity:
				startDecl(new DTDEntityDecl(offset, end));
				break;
			case DTDStartNotation:
				startDecl(new DTDDeclNode(offset, end));
				break;
			case DTDDeclParameter:
				// Each parameter token is kept, and the declaration's end follows the last one
				// read.
				params.add(new DTDDeclParameter(decl, offset, end));
				decl.end = end;
				break;
			case DTDEndTag:
				decl.end = end;
				// The '>' both ends the declaration's span and triggers its interpretation.
				finishDecl();
				break;
			default:
				break;
			}
		}

		private void addLeaf(DOMNode node) {
			current.addChild(node);
			leaf = node;
		}

		/**
		 * Closes the nearest open element of this name, with the open elements inside it, or adds
		 * an element without a start tag when none is open.
		 */
		private void readEndTag(String name, int end) {
			// Only open elements are searched, so the search stops at a DOCTYPE or the document.
			// In "<a><b></a>", b is closed with closeCurrent and then a takes the end tag.
			for (DOMNode node = current; node instanceof DOMElement; node = node.parent) {
				if (name.equals(((DOMElement) node).tagName)) {
					while (current != node) {
						closeCurrent();
					}
					endTagElement = (DOMElement) node;
					// The matched element is finished, so the cursor goes to its parent.
					current = node.parent;
					break;
				}
			}
			if (endTagElement == null) {
				// For example, a stray "</x>" at the top becomes an element x with no start tag,
				// spanning the end tag; the cursor stays where it was.
				endTagElement = new DOMElement(endTagOpenOffset, end);
				endTagElement.tagName = name;
				current.addChild(endTagElement);
			}
			endTagElement.endTagOpenOffset = endTagOpenOffset;
			// The end covers the name for now; EndTagClose later stretches it over '>'.
			endTagElement.end = end;
		}

		/**
		 * Ends the current node, which has no end of its own, with its last child, and goes up.
		 */
		private void closeCurrent() {
			DOMNode last = current.getLastChild();
			// The end only grows: an unclosed element reaches at least its start tag, and further
			// only when its last child ends later.
			if (last != null && last.end > current.end) {
				current.end = last.end;
			}
			if (current instanceof DOMDocumentType) {
				// Leaving a DOCTYPE always leaves its internal subset too.
				inSubset = false;
			}
			current = current.parent;
		}

		private void startDecl(DTDDeclNode node) {
			current.addChild(node);
			decl = node;
			// The new declaration becomes a child of the current node (a DOCTYPE), and the
			// previous declaration's parameters are dropped.
			params.clear();
		}

		/**
		 * Reads the parameters of the declaration; those it does not recognize make its
		 * unrecognized span.
		 */
		private void finishDecl() {
			int n = params.size();
			int next;
			if (decl instanceof DTDElementDecl) {
				// Parameter 0 is the name and parameter 1 the content spec when recognized: for
				// "<!ELEMENT a xxx>" the parameters are [a, xxx], so next is 1 and xxx becomes
				// unrecognized; with (b) next is 2 and nothing is left.
				next = n > 1 && isContentSpec(param(1)) ? 2 : 1;
			} else if (decl instanceof DTDAttlistDecl) {
				next = readAttributeDefinitions((DTDAttlistDecl) decl);
			} else {
				// ENTITY or NOTATION: ['%'] name, a literal or an external ID, ['NDATA' name]
				next = n > 0 && "%".equals(param(0)) ? 2 : 1;
				String keyword = next < n ? param(next) : "";
				if (isLiteral(keyword)) {
					next++;
				} else if ("SYSTEM".equals(keyword) || "PUBLIC".equals(keyword)) {
					// SYSTEM takes one literal and PUBLIC two (public and system IDs); the loop
					// stops early at a missing or unquoted literal, which is then left for the
					// unrecognized span.
					int literals = "SYSTEM".equals(keyword) ? 1 : 2;
					next++;
					while (literals-- > 0 && next < n && isLiteral(param(next))) {
						next++;
					}
				}
				if (next < n && "NDATA".equals(param(next))) {
					// NDATA takes its notation name as well; when that name is missing, next
					// passes n and the check below skips it.
					next += 2;
				}
			}
			if (next < n) {
				decl.unrecognized = span(decl, next, n - 1);
			}
			// Clearing decl marks the declaration as finished, so build never interprets it twice.
			decl = null;
		}

		/**
		 * Reads the attribute definitions that follow the element name and returns the index of
		 * the first parameter that is not part of one.
		 */
		private int readAttributeDefinitions(DTDAttlistDecl attlist) {
			// For parameters [a, x, CDATA, #IMPLIED, y, (p|q), 'p'], x gets type CDATA and default
			// #IMPLIED on the declaration itself; y becomes an internal child with type (p|q) and
			// default 'p', ending at 'p'; the method returns 7.
			int n = params.size();
			int i = 1;
			DTDAttlistDecl definition = attlist;
			// The loop stops at the first parameter that cannot be an attribute name, such as a
			// stray ")", and what follows becomes unrecognized.
			while (i < n && isName(param(i))) {
				// The first definition is stored on the declaration itself; every later one gets
				// its own node starting at its name.
				if (i > 1) {
					definition = new DTDAttlistDecl(params.get(i).start, params.get(i).end);
					attlist.addInternalChild(definition);
				}
				i++;
				// When a default follows the name directly, the type stays null.
				if (i < n && !isDefault(param(i))) {
					int typeStart = i;
					// NOTATION and its group form one type span.
					if ("NOTATION".equals(param(i)) && i + 1 < n && param(i + 1).startsWith("(")) {
						i++;
					}
					definition.attributeType = span(definition, typeStart, i++);
				}
				if (i < n && isDefault(param(i))) {
					int valueStart = i;
					// #FIXED and its literal form one default span.
					if ("#FIXED".equals(param(i)) && i + 1 < n && isLiteral(param(i + 1))) {
						i++;
					}
					definition.attributeValue = span(definition, valueStart, i++);
				}
				// The declaration keeps the end it was given while its parameters were read; an
				// internal child ends at its last parameter.
				if (definition != attlist) {
					definition.end = params.get(i - 1).end;
				}
			}
			return i;
		}

		private String param(int index) {
			DTDDeclParameter param = params.get(index);
			// Parameter text is read from the document text by the token's offsets.
			return text.substring(param.start, param.end);
		}

		private DTDDeclParameter span(DOMNode parent, int first, int last) {
			// The span runs from the first parameter's start to the last one's end, including any
			// whitespace between them.
			return new DTDDeclParameter(parent, params.get(first).start, params.get(last).end);
		}

		private static boolean isContentSpec(String param) {
			return "EMPTY".equals(param) || "ANY".equals(param) || param.startsWith("(") || param.startsWith("%");
		}

		private static boolean isLiteral(String param) {
			return param.startsWith("\"") || param.startsWith("'");
		}

		private static boolean isDefault(String param) {
			return param.startsWith("#") || isLiteral(param);
		}

		private static boolean isName(String param) {
			// Anything that is not a default, a group or a closing parenthesis counts as a name.
			return !isDefault(param) && !param.startsWith("(") && !param.startsWith(")");
		}
	}
}
