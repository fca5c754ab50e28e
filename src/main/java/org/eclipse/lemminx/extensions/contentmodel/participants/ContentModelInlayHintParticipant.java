package org.eclipse.lemminx.extensions.contentmodel.participants;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.CMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintParticipant;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintRequest;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lemminx.uriresolver.CacheResourceDownloadingException;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Content Model XML Inlay hint participant.
 *
 * <ul>
 * <li>attribute type inlay hints: {@code <customElement attr|: xs:int />}.</li>
 * <li>element type inlay hints: {@code <name|: xs:int />}</li>
 * <li>default attribute value inlay hints: {@code <customElement |attributeName="default value" />}</li>
 * </ul>
 */
public class ContentModelInlayHintParticipant implements IInlayHintParticipant {

	private static final Logger LOGGER = Logger.getLogger(ContentModelInlayHintParticipant.class.getName());

	/**
	 * The xs:string constant type which does not show as inlay hint.
	 */
	private static final String XS_STRING = "string";

	private final ContentModelManager contentModelManager;

	public ContentModelInlayHintParticipant(ContentModelManager contentModelManager) {
		this.contentModelManager = contentModelManager;
	}

	@Override
	public void doInlayHint(IInlayHintRequest request, List<InlayHint> inlayHints, CancelChecker cancelChecker) {
		XMLInlayHintSettings settings = request.getInlayHintSettings();
		DOMDocument document = request.getDocument();
		Range range = request.getRange();
		// -1 means "no range": every node in the document is visited. An unresolvable range also
		// falls back to the whole document rather than producing no hints.
		int rangeStart = -1;
		int rangeEnd = -1;
		if (range != null) {
			try {
				rangeStart = document.offsetAt(range.getStart());
				rangeEnd = document.offsetAt(range.getEnd());
			} catch (BadLocationException e) {
				rangeStart = -1;
				rangeEnd = -1;
			}
		}
		// The walk starts at the document node itself, which is not an element, so only its
		// descendants yield hints.
		findInlayHintsInNode(document, document, settings, rangeStart, rangeEnd, inlayHints, cancelChecker);
	}

	private void findInlayHintsInNode(DOMNode node, DOMDocument document, XMLInlayHintSettings settings,
			int rangeStart, int rangeEnd, List<InlayHint> inlayHints, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		if (rangeStart != -1) {
			// Overlap test: a node is kept when any part of it touches the requested range,
			// including a node that ends exactly at rangeStart. Returning here also skips the
			// node's children.
			if (node.getEnd() < rangeStart) {
				return;
			}
			if (node.getStart() > rangeEnd) {
				return;
			}
		}
		if (node.isElement()) {
			DOMElement element = (DOMElement) node;
			// Failures are caught per element, so one bad element neither aborts the request nor
			// stops the walk into its own children and later siblings.
			try {
				collectHints(element, document, settings, inlayHints);
			} catch (CacheResourceDownloadingException e) {
				// not fail inlay hint if schema is being downloaded.
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,
						"Error while computing inlay hints for element '" + element.getTagName() + "'.", e);
			}
		}
		// Recursively process child nodes
		List<DOMNode> children = node.getChildren();
		// A null child list is treated as a leaf.
		if (children != null) {
			for (DOMNode child : children) {
				findInlayHintsInNode(child, document, settings, rangeStart, rangeEnd, inlayHints, cancelChecker);
			}
		}
	}

	private void collectHints(DOMElement element, DOMDocument document, XMLInlayHintSettings settings,
			List<InlayHint> inlayHints) {
		// Without a closed start tag there is no offset for default-value hints and the attribute
		// list may be incomplete.
		if (!element.hasStartTag() || element.getOffsetBeforeCloseOfStartTag() == -1) {
			// no start tag or not closed start tag cannot compute inlay hints
			return;
		}
		Collection<CMDocument> cmDocuments = contentModelManager.findCMDocument(element);
		if (cmDocuments.isEmpty()) {
			return;
		}
		// Only the first grammar that declares the element is used. The break stops a second
		// grammar from adding duplicate hints at the same positions.
		for (CMDocument cmDocument : cmDocuments) {
			CMElementDeclaration cmElement = cmDocument.findCMElement(element);
			if (cmElement != null) {
				if (settings.isShowAttributeType()) {
					collectAttributeTypeHints(element, cmElement, document, inlayHints);
				}
				if (settings.isShowDefaultValue()) {
					collectDefaultAttributeHints(element, cmElement, document, inlayHints);
				}
				if (settings.isShowElementType()) {
					collectElementTypeHint(element, cmElement, document, inlayHints);
				}
				break;
			}
		}
	}

	/**
	 * Collects attribute type inlay hints, e.g.
	 * {@code <customElement attr|: xs:int/>}.
	 *
	 * @param element     the DOM element
	 * @param cmElement   the CM element declaration
	 * @param document    the DOM document
	 * @param inlayHints  the list to add inlay hints to
	 */
	private void collectAttributeTypeHints(DOMElement element, CMElementDeclaration cmElement, DOMDocument document,
			List<InlayHint> inlayHints) {
		List<DOMAttr> attrs = element.getAttributeNodes();
		if (attrs == null) {
			return;
		}
		for (DOMAttr attr : attrs) {
			CMAttributeDeclaration cmAttr = cmElement.findCMAttribute(attr);
			if (cmAttr == null) {
				// attribute is not found in content model
				continue;
			}
			String typeName = cmAttr.getTypeName();
			// The null check must come first, because isStringType calls endsWith on the name.
			if (typeName == null || isStringType(typeName)) {
				// skip string type or unknown type
				continue;
			}
			// Add inlay hint after the attribute name
			int offset = attr.getNodeAttrName().getEnd();
			Position position;
			try {
				position = document.positionAt(offset);
			} catch (BadLocationException e) {
				continue;
			}
			// Example: type "xs:int" gives the label ": xs:int".
			String label = ": " + typeName;
			InlayHint hint = new InlayHint(position, Either.forLeft(label));
			hint.setKind(InlayHintKind.Type);
			inlayHints.add(hint);
		}
	}

	/**
	 * Collects element type inlay hint, e.g. {@code <name|: xs:int />}.
	 *
	 * @param element     the DOM element
	 * @param cmElement   the CM element declaration
	 * @param document    the DOM document
	 * @param inlayHints  the list to add inlay hints to
	 */
	private void collectElementTypeHint(DOMElement element, CMElementDeclaration cmElement, DOMDocument document,
			List<InlayHint> inlayHints) {
		String typeName = cmElement.getTypeName();
		if (typeName == null || isStringType(typeName)) {
			// skip if type is string or unknown
			return;
		}
		// Get the position right after the tag name (after < and tag name)
		int startTagOffset = element.getStartTagOpenOffset();
		if (startTagOffset == -1) {
			return;
		}
		// Position after '<' and tag name
		// tag name end = startTagOffset + 1 (for '<') + tagName.length()
		int insertOffset = startTagOffset + 1 + element.getTagName().length();
		Position position;
		try {
			position = document.positionAt(insertOffset);
		} catch (BadLocationException e) {
			return;
		}
		String label = ": " + typeName;
		InlayHint hint = new InlayHint(position, Either.forLeft(label));
		hint.setKind(InlayHintKind.Type);
		hint.setPaddingLeft(true);
		inlayHints.add(hint);
	}

	/**
	 * Collects default value inlay hints for attributes, e.g.
	 * {@code <customElement attributeName="default value" />}.
	 *
	 * @param element     the DOM element
	 * @param cmElement   the CM element declaration
	 * @param document    the DOM document
	 * @param inlayHints  the list to add inlay hints to
	 */
	private void collectDefaultAttributeHints(DOMElement element, CMElementDeclaration cmElement,
			DOMDocument document, List<InlayHint> inlayHints) {
		Collection<CMAttributeDeclaration> attributes = cmElement.getAttributes();
		if (attributes == null || attributes.isEmpty()) {
			return;
		}
		// Calculate insertion offset once before the loop (before '>')
		int insertOffset = element.getOffsetBeforeCloseOfStartTag();
		if (insertOffset == -1) {
			return;
		}
		for (CMAttributeDeclaration cmAttr : attributes) {
			String defaultValue = cmAttr.getDefaultValue();
			if (defaultValue == null) {
				continue;
			}
			// Get the attribute name (with prefix if namespace-aware)
			String attrName = getAttributeName(cmAttr, element);
			// Check if attribute is already present
			if (element.hasAttribute(attrName)) {
				continue;
			}

			Position position;
			try {
				position = document.positionAt(insertOffset);
			} catch (BadLocationException e) {
				continue;
			}
			// Create the inlay hint with full attribute syntax
			String label = attrName + "=\"" + defaultValue + "\"";
			InlayHint hint = new InlayHint(position, Either.forLeft(label));
			hint.setKind(InlayHintKind.Parameter);
			hint.setPaddingLeft(true);
			inlayHints.add(hint);
		}
	}

	/**
	 * Returns the attribute name with appropriate prefix based on the namespace declaration.
	 * <p>
	 * This method uses the element's namespace resolution to find the appropriate prefix
	 * for namespace-bound attributes.
	 * </p>
	 *
	 * @param cmAttr the CM attribute declaration
	 * @param element the DOM element
	 * @return the attribute name with prefix if namespace-aware, otherwise the local name
	 */
	private static String getAttributeName(CMAttributeDeclaration cmAttr, DOMElement element) {
		String namespace = cmAttr.getNamespace();
		if (namespace != null && !namespace.isEmpty()) {
			// Check if the element has a prefix declared for this namespace
			String prefix = element.getPrefix(namespace);
			return cmAttr.getName(prefix);
		}
		return cmAttr.getLocalName();
	}

	/**
	 * Returns true if the given type name is a string type (xs:string or string)
	 * and false otherwise. This is used to filter out string types which
	 * do not show as inlay hints.
	 *
	 * @param typeName the type name to check
	 * @return true if the type name is a string type
	 */
	private static boolean isStringType(String typeName) {
		// Matches the bare "string" and any prefixed form such as "xs:string" or "xsd:string". A
		// name like "mystring" without a colon is not treated as a string type.
		return XS_STRING.equals(typeName) || typeName.endsWith(":string");
	}
}
