package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.extensions.contentmodel.model.CMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lemminx.utils.StringUtils;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Quick fixes for element content that does not match the content model. It offers to remove or
 * rename children the model does not declare, to reorder when every child is declared, and to
 * insert declared children that are absent.
 */
public class MSG_CONTENT_INVALIDCodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		DOMDocument document = request.getDocument();
		Diagnostic diagnostic = request.getDiagnostic();
		try {
			Range diagnosticRange = diagnostic.getRange();
			int startOffset = document.offsetAt(diagnosticRange.getStart());
			// Looks one character past the diagnostic start, so the node found is the one the
			// range begins at rather than one that ends at that offset.
			DOMNode node = document.findNodeAt(startOffset + 1);
			if (node == null || !node.isElement()) {
				return;
			}
			DOMElement parentElement = (DOMElement) node;
			// An empty list means no content model declares children for this element, so no
			// action is offered.
			List<String> expectedOrder = collectExpectedChildOrder(parentElement, request);
			if (expectedOrder.isEmpty()) {
				return;
			}
			// A set is used for membership tests. Duplicate names in the expected order collapse
			// here.
			Set<String> expectedNames = new HashSet<>(expectedOrder);
			boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
			List<DOMElement> childElements = new ArrayList<>();
			boolean hasInvalidChild = false;
			// Pass 1: remove and replace invalid children
			for (DOMNode child : parentElement.getChildren()) {
				if (!child.isElement()) {
					continue;
				}
				DOMElement childElement = (DOMElement) child;
				String childName = childElement.getLocalName();
				// Children without a local name get no action and are left out of the reorder and
				// insert passes.
				if (childName == null) {
					continue;
				}
				childElements.add(childElement);
				if (!expectedNames.contains(childName)) {
					hasInvalidChild = true;
					addRemoveCodeAction(childElement, childName, document, diagnostic, snippetSupport, codeActions);
					addReplaceWithSimilarCodeActions(childElement, childName, expectedNames, document, diagnostic,
							snippetSupport, codeActions);
				}
			}
			// Pass 2: reorder
			if (!hasInvalidChild && childElements.size() > 1) {
				addReorderCodeAction(childElements, expectedOrder, document, diagnostic, codeActions);
			}
			// Pass 3: insert missing
			addInsertMissingCodeActions(childElements, expectedOrder, expectedNames, parentElement, document,
					diagnostic, snippetSupport, codeActions);
		} catch (BadLocationException e) {
			// nothing to do
		}
	}

	/**
	 * Collects element names from the CMElementDeclarations of the first
	 * CMDocument that yields a non-empty list.
	 */
	private List<String> collectExpectedChildOrder(DOMElement parentElement, ICodeActionRequest request) {
		ContentModelManager cmManager = request.getComponent(ContentModelManager.class);
		List<String> expectedOrder = new ArrayList<>();
		// The first content model document whose declaration of the parent lists children wins.
		// Later documents are not consulted.
		for (CMDocument cmDoc : cmManager.findCMDocument(parentElement)) {
			CMElementDeclaration cmElement = cmDoc.findCMElement(parentElement);
			if (cmElement == null) {
				continue;
			}
			for (CMElementDeclaration child : cmElement.getElements()) {
				expectedOrder.add(child.getLocalName());
			}
			// A declaration with no child elements leaves the list empty, so the next document is
			// tried.
			if (!expectedOrder.isEmpty()) {
				break;
			}
		}
		return expectedOrder;
	}

	/**
	 * Adds a "Remove element" code action that removes the entire line(s)
	 * containing the invalid element, or only the element when other content shares them.
	 */
	private void addRemoveCodeAction(DOMElement childElement, String childName, DOMDocument document,
			Diagnostic diagnostic, boolean snippetSupport, List<CodeAction> codeActions)
			throws BadLocationException {
		Position start = document.positionAt(childElement.getStart());
		Position end = document.positionAt(childElement.getEnd());
		int startLine = start.getLine();
		int endLine = end.getLine();
		// Removes whole lines, from column 0 of the start line up to column 0 of the line after
		// the end line. For example, an element on lines 3–4 gives the range (3,0)–(5,0). When
		// other content shares those lines, only the element's own text goes.
		Range removeRange = new Range(new Position(startLine, 0), new Position(endLine + 1, 0));
		if (!document.lineText(startLine).substring(0, start.getCharacter()).isBlank()
				|| !document.lineText(endLine).substring(end.getCharacter()).isBlank()) {
			removeRange = new Range(start, end);
		}
		String replaceText = snippetSupport ? "$0" : "";
		codeActions.add(CodeActionFactory.replace("Remove element '" + childName + "'", removeRange, replaceText,
				document.getTextDocument(), diagnostic, snippetSupport));
	}

	/**
	 * Adds "Did you mean 'X'?" code actions for expected names similar to the
	 * actual element name.
	 */
	private void addReplaceWithSimilarCodeActions(DOMElement childElement, String childName,
			Set<String> expectedNames, DOMDocument document, Diagnostic diagnostic, boolean snippetSupport,
			List<CodeAction> codeActions) {
		// The Collator-ordered TreeSet lists suggestions in locale order, without duplicates.
		Collection<String> similarNames = new TreeSet<>(Collator.getInstance());
		for (String expected : expectedNames) {
			if (StringUtils.isSimilar(expected, childName)) {
				similarNames.add(expected);
			}
		}
		if (similarNames.isEmpty()) {
			return;
		}
		// Build ranges pointing to the start tag name and, if present, the end tag
		// name
		List<Range> ranges = new ArrayList<>();
		Range startRange = XMLPositionUtility.selectStartTagName(childElement);
		ranges.add(startRange);
		Range endRange = XMLPositionUtility.selectEndTagName(childElement);
		// The end tag range is null when there is no end tag name; then only the start tag is
		// renamed.
		if (endRange != null) {
			ranges.add(endRange);
		}
		for (String name : similarNames) {
			// Escaped so characters with snippet meaning in the name are inserted literally.
			String replaceText = snippetSupport ? CodeActionFactory.escapeSnippetText(name) + "$0" : name;
			codeActions.add(CodeActionFactory.replaceAt("Did you mean '" + name + "'?", replaceText,
					document.getTextDocument(), diagnostic, ranges, snippetSupport));
		}
	}

	/**
	 * Adds a "Reorder child elements" code action when all child elements are valid
	 * but in the wrong order.
	 */
	private void addReorderCodeAction(List<DOMElement> childElements, List<String> expectedOrder,
			DOMDocument document, Diagnostic diagnostic, List<CodeAction> codeActions)
			throws BadLocationException {
		// Maps each name to its model index. A name listed twice keeps its last index, because put
		// overwrites.
		Map<String, Integer> orderIndex = new LinkedHashMap<>();
		for (int i = 0; i < expectedOrder.size(); i++) {
			orderIndex.put(expectedOrder.get(i), i);
		}
		List<DOMElement> sorted = new ArrayList<>(childElements);
		sorted.sort((a, b) -> {
			// Names outside the model sort after all known ones. List.sort is stable, so equal
			// keys keep document order. For example, children c,a,b with model order a,b,c become
			// a,b,c.
			int ia = orderIndex.getOrDefault(a.getLocalName(), Integer.MAX_VALUE);
			int ib = orderIndex.getOrDefault(b.getLocalName(), Integer.MAX_VALUE);
			return Integer.compare(ia, ib);
		});
		// Check if the order is actually different
		boolean needsReorder = false;
		for (int i = 0; i < childElements.size(); i++) {
			// Identity comparison works because the stable sort returns the same instances in the
			// same places when nothing moves.
			if (childElements.get(i) != sorted.get(i)) {
				needsReorder = true;
				break;
			}
		}
		if (!needsReorder) {
			return;
		}
		// Determine the indentation from the first child element's line
		DOMElement firstChild = childElements.get(0);
		DOMElement lastChild = childElements.get(childElements.size() - 1);
		int firstLine = document.positionAt(firstChild.getStart()).getLine();
		Position lastChildEnd = document.positionAt(lastChild.getEnd());
		// Extract indent from the first child's line start
		String lineDelimiter = document.lineDelimiter(firstLine);
		// Every reordered child after the first receives the indentation of the first child's line.
		String indent = extractLeadingWhitespace(document.lineText(firstLine));
		// Build the sorted text
		String text = document.getText();
		StringBuilder sb = new StringBuilder();
		// Each child's own text is copied on its own line, and what lies between two siblings (a
		// comment, say) on a line of its own at the same place. No delimiter follows the last
		// child, because the range ends at its end and what follows stays in place. The first
		// child keeps what precedes it on its line.
		for (int i = 0; i < sorted.size(); i++) {
			DOMElement child = sorted.get(i);
			if (i > 0) {
				sb.append(indent);
			}
			sb.append(text, child.getStart(), child.getEnd());
			if (i < sorted.size() - 1) {
				sb.append(lineDelimiter);
				String between = text.substring(childElements.get(i).getEnd(), childElements.get(i + 1).getStart());
				if (!between.isBlank()) {
					sb.append(indent).append(between.strip()).append(lineDelimiter);
				}
			}
		}
		// Replace from the start of the first child to the end of the last child
		Range replaceRange = new Range(document.positionAt(firstChild.getStart()), lastChildEnd);
		codeActions.add(CodeActionFactory.replace("Reorder child elements", replaceRange, sb.toString(),
				document.getTextDocument(), diagnostic));
	}

	/**
	 * Adds "Insert missing element" code actions for expected children that are not
	 * present.
	 */
	private void addInsertMissingCodeActions(List<DOMElement> childElements, List<String> expectedOrder,
			Set<String> expectedNames, DOMElement parentElement, DOMDocument document,
			Diagnostic diagnostic, boolean snippetSupport, List<CodeAction> codeActions)
			throws BadLocationException {
		Set<String> presentNames = new HashSet<>();
		for (DOMElement child : childElements) {
			String name = child.getLocalName();
			if (name != null) {
				presentNames.add(name);
			}
		}
		for (String expected : expectedOrder) {
			if (presentNames.contains(expected)) {
				continue;
			}
			// Skip if there's a similar element already present (invalid typo)
			if (hasSimilarTypoPresent(expected, presentNames, expectedNames)) {
				continue;
			}
			String lineDelimiter;
			String indent;
			Position insertPos;
			// With no element children, the new child goes on the line after the parent's start
			// tag close (on a new line right after it when the end tag is on that line too). It is
			// indented one tab deeper than the parent's line.
			if (childElements.isEmpty()) {
				// No children: insert after the parent's start tag close
				int startTagClose = parentElement.getStartTagCloseOffset();
				int lineNum = document.positionAt(startTagClose).getLine();
				lineDelimiter = document.lineDelimiter(lineNum);
				// Determine parent line indent, add one tab for the child
				String parentLineText = document.lineText(lineNum);
				indent = extractLeadingWhitespace(parentLineText) + "\t";
				insertPos = new Position(lineNum + 1, 0);
				if (document.positionAt(parentElement.getEndTagOpenOffset()).getLine() == lineNum) {
					insertPos = document.positionAt(startTagClose + 1);
					indent = lineDelimiter + indent;
					lineDelimiter += extractLeadingWhitespace(parentLineText);
				}
			} else {
				// Find the best predecessor in the expected order
				int expectedIdx = expectedOrder.indexOf(expected);
				// Inserts on a new line right after the last present child that comes earlier in the
				// model order, using that child's line's indentation.
				DOMElement insertAfter = findPredecessor(childElements, expectedOrder, expectedIdx);
				if (insertAfter != null) {
					int lineNum = document.positionAt(insertAfter.getEnd()).getLine();
					lineDelimiter = document.lineDelimiter(lineNum);
					indent = lineDelimiter + extractLeadingWhitespace(document.lineText(lineNum));
					lineDelimiter = "";
					insertPos = document.positionAt(insertAfter.getEnd());
				} else {
					// No predecessor: insert before the first child
					DOMElement firstChild = childElements.get(0);
					int lineNum = document.positionAt(firstChild.getStart()).getLine();
					lineDelimiter = document.lineDelimiter(lineNum);
					indent = extractLeadingWhitespace(document.lineText(lineNum));
					// Right before the first child, followed by a line break and that line's
					// indentation, so the new element stays inside the parent on its line.
					lineDelimiter += indent;
					indent = "";
					insertPos = document.positionAt(firstChild.getStart());
				}
			}
			// Build insertion text
			String insertText;
			// Each missing name becomes a separate action computed against the current text.
			if (snippetSupport) {
				insertText = indent + "<" + expected + ">$0</" + expected + ">" + lineDelimiter;
			} else {
				insertText = indent + "<" + expected + "></" + expected + ">" + lineDelimiter;
			}
			codeActions.add(CodeActionFactory.insert("Insert missing element '" + expected + "'", insertPos,
					insertText, document.getTextDocument(), diagnostic, snippetSupport));
		}
	}

	/**
	 * Returns true if any present element name is similar to the expected name but
	 * NOT itself a valid element (i.e., it's a typo that the invalid-element code
	 * actions will handle).
	 */
	private boolean hasSimilarTypoPresent(String expected, Set<String> presentNames,
			Set<String> expectedNames) {
		for (String present : presentNames) {
			// Only names outside the model count. A valid present name never suppresses an
			// insertion.
			if (!expectedNames.contains(present) && StringUtils.isSimilar(expected, present)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the last child element that appears before the expected index in the
	 * model order.
	 */
	private DOMElement findPredecessor(List<DOMElement> childElements, List<String> expectedOrder,
			int expectedIdx) {
		DOMElement result = null;
		for (DOMElement child : childElements) {
			String childName = child.getLocalName();
			// indexOf returns -1 for names outside the model, and those are skipped. Later
			// document children overwrite the result, so the last qualifying child is returned.
			int childIdx = expectedOrder.indexOf(childName);
			if (childIdx >= 0 && childIdx < expectedIdx) {
				result = child;
			}
		}
		return result;
	}

	/**
	 * Returns the run of leading whitespace. It stops at line breaks so a delimiter in the line
	 * text is never copied into an indent. An empty line gives "".
	 */
	private static String extractLeadingWhitespace(String line) {
		int i = 0;
		while (i < line.length() && Character.isWhitespace(line.charAt(i))
				&& line.charAt(i) != '\n' && line.charAt(i) != '\r') {
			i++;
		}
		return line.substring(0, i);
	}
}
