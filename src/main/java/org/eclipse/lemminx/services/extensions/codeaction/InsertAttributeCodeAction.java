/*
 * Builds a quick fix that adds every required attribute the element at the diagnostic still lacks.
 * It finds the element at the diagnostic's start, asks the ContentModelManager for the element's
 * declaration, collects the missing required attributes and writes them as one insertion after the
 * existing attributes. Example with snippets, where id has default "a" and type has no default and
 * no enumeration: the text is  id="${1:a}" type="${2:}"  and the title is "Insert 'id', 'type'".
 */
package org.eclipse.lemminx.services.extensions.codeaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Inserts, in one action, the required attributes that the declaration of the element at the
 * diagnostic's start has and the element lacks, after its last attribute (or its name). Each value
 * is the declared default, else the first enumerated value, else empty; with snippets, each value
 * is a tab stop.
 */
public class InsertAttributeCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
		DOMDocument document = request.getDocument();
		try {
			// Uses the diagnostic's start offset, so the diagnostic must begin inside the element
			// it is about.
			DOMNode node = document.findNodeAt(document.offsetAt(diagnostic.getRange().getStart()));
			// Leaves out text nodes and an element that has no tag name yet, such as a bare "<",
			// because neither has a declaration or a place to insert attributes.
			if (node == null || !node.isElement() || ((DOMElement) node).getTagName() == null) {
				return;
			}
			DOMElement element = (DOMElement) node;
			// The ContentModelManager comes from the registry through the request; the missing
			// list is empty when no grammar declares the element.
			List<CMAttributeDeclaration> attributes = getMissingRequiredAttributes(element,
					request.getComponent(ContentModelManager.class));
			if (attributes.isEmpty()) {
				return;
			}
			boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
			StringBuilder text = new StringBuilder();
			// Snippet tab stops are numbered from 1, in declaration order, so the first inserted
			// value is where the cursor lands first.
			int tabStop = 1;
			for (CMAttributeDeclaration attribute : attributes) {
				String value = attribute.getDefaultValue();
				if (value == null) {
					// Falls back to the first enumerated value, and to an empty string when there
					// are none, so every attribute gets a value.
					value = attribute.getEnumerationValues(element).stream().findFirst().orElse("");
				}
				if (snippetSupport) {
					// The value is escaped so that characters such as $ or } in a default stay
					// literal text and do not become snippet syntax.
					value = "${" + tabStop++ + ":" + CodeActionFactory.escapeSnippetText(value) + "}";
				}
				// Each attribute starts with a space, so the text can go straight after the last
				// attribute or the tag name.
				text.append(' ').append(getName(attribute, element)).append("=\"").append(value).append('"');
			}
			// A single action with a single insertion for all the attributes, placed at the offset
			// just after the element's attributes.
			codeActions.add(CodeActionFactory.insert(getCodeActionTitle(attributes),
					document.positionAt(element.getOffsetAfterAttributes()), text.toString(),
					document.getTextDocument(), diagnostic, snippetSupport));
		} catch (BadLocationException e) {
			// no action
		}
	}

	/**
	 * Returns the required attributes of the element's declaration, in the first grammar that
	 * declares the element, that the element does not have.
	 */
	private static List<CMAttributeDeclaration> getMissingRequiredAttributes(DOMElement element,
			ContentModelManager manager) {
		List<CMAttributeDeclaration> missing = new ArrayList<>();
		// Returns null when no grammar bound to the document declares the element, and then the
		// list stays empty.
		CMElementDeclaration declaration = manager.findCMElement(element);
		if (declaration != null) {
			for (CMAttributeDeclaration attribute : declaration.getAttributes()) {
				// The check uses the same prefixed name that is inserted, so an attribute that is
				// already written with its prefix counts as present.
				if (attribute.isRequired() && !element.hasAttribute(getName(attribute, element))) {
					missing.add(attribute);
				}
			}
		}
		return missing;
	}

	/**
	 * Returns the attribute's name with the prefix bound to its namespace where the element stands.
	 */
	private static String getName(CMAttributeDeclaration attribute, DOMElement element) {
		// The prefix is the one the element has in scope for the attribute's namespace.
		return attribute.getName(element.getPrefix(attribute.getNamespace()));
	}

	protected String getCodeActionTitle(Collection<CMAttributeDeclaration> attributes) {
		// The title uses local names without prefixes, joined by ", ", for example "Insert 'id',
		// 'type'".
		return "Insert " + attributes.stream().map(a -> "'" + a.getLocalName() + "'").collect(Collectors.joining(", "));
	}
}
