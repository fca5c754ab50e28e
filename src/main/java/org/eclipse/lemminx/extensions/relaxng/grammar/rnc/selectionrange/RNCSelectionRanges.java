package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.selectionrange;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAttribute;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCElement;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNodeType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectionRange;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * RNC Selection Ranges implementation.
 */
public class RNCSelectionRanges {

	private static final Logger LOGGER = Logger.getLogger(RNCSelectionRanges.class.getName());

	/**
	 * One entry per position, in the same order; a position that fails yields a null entry, so
	 * indexes stay aligned with the request.
	 */
	public List<SelectionRange> getSelectionRanges(RNCDocument rncDocument, List<Position> positions,
			CancelChecker cancelChecker) {
		List<SelectionRange> result = new ArrayList<>();
		TextDocument textDocument = rncDocument.getTextDocument();
		for (Position position : positions) {
			try {
				int offset = textDocument.offsetAt(position);
				RNCNode node = rncDocument.findNodeAt(offset);
				result.add(buildChain(node, offset, textDocument));
			} catch (BadLocationException e) {
				LOGGER.log(Level.SEVERE, "Unable to compute selection range for position " + position, e);
				result.add(null);
			}
			// Cancellation is checked after each position, so a cancel throws before the remaining
			// positions are processed.
			cancelChecker.checkCanceled();
		}
		return result;
	}

	// ------------------------------------------------------------------ //
	// Chain building
	// ------------------------------------------------------------------ //

	private SelectionRange buildChain(RNCNode node, int offset, TextDocument textDocument) {
		// Leaf: placeholder range, only its parent chain is returned
		SelectionRange leaf = new SelectionRange();
		// An empty Range never equals a real range, so the first addRange always links a new level
		// above the leaf.
		leaf.setRange(new Range());
		SelectionRange current = leaf;

		// Word range at cursor (e.g. "string", "1", "foo")
		Range wordRange = RNCPositionUtils.getWordRange(textDocument, offset, null);
		// The word is added first so it becomes the innermost level of the chain.
		if (wordRange != null) {
			current = addRange(current, wordRange);
		}

		RNCNode curr = node;
		while (curr != null) {
			current = addNodeRanges(current, curr, offset, textDocument);

			RNCNode parent = curr.getParent();
			// If we're about to go up from a top-level element/attribute to the
			// document, find the enclosing declaration (define/start) and add
			// it (plus trailing blank lines) as a range level in between.
			if (parent instanceof RNCDocument && isTopLevelPattern(curr)) {
				RNCNode enclosing = findEnclosingDeclaration((RNCDocument) parent, curr);
				if (enclosing != null) {
					int logicalEnd = computeLogicalEnd(enclosing);
					current = addRange(current,
							RNCPositionUtils.createRange(textDocument, enclosing.getStart(), logicalEnd));
				}
			}

			curr = parent;
		}

		// Null when no range was added, for example when there is no word and no node at the
		// offset.
		return leaf.getParent();
	}

	private SelectionRange addNodeRanges(SelectionRange current, RNCNode node, int offset, TextDocument textDocument) {
		// Sub-ranges: name, body content
		switch (node.getNodeType()) {
			case Define:
				RNCDefine define = (RNCDefine) node;
				int nameStart = define.getNameStart();
				int nameEnd = define.getNameEnd();
				// A nameStart of -1 means there is no name span; both bounds are inclusive, so a
				// cursor just after the name still selects it.
				if (nameStart != -1 && offset >= nameStart && offset <= nameEnd) {
					current = addRange(current, RNCPositionUtils.createRange(textDocument, nameStart, nameEnd));
				}
				break;

			case Element:
				RNCElement element = (RNCElement) node;
				current = addBodyContentRange(current, element.getBodyOpenOffset(), element.getBodyCloseOffset(), offset,
						textDocument);
				break;

			case Attribute:
				RNCAttribute attr = (RNCAttribute) node;
				current = addBodyContentRange(current, attr.getBodyOpenOffset(), attr.getBodyCloseOffset(), offset,
						textDocument);
				break;

			default:
				break;
		}

		// Declarations use their logical end (covering trailing blank lines
		// up to the next declaration). All other nodes use their content end.
		int end = isDeclaration(node) ? computeLogicalEnd(node) : node.getEnd();
		return addRange(current, RNCPositionUtils.createRange(textDocument, node.getStart(), end));
	}

	private SelectionRange addBodyContentRange(SelectionRange current, int bodyOpen, int bodyClose, int offset,
			TextDocument textDocument) {
		// The bounds are strict, so a cursor on either brace skips the body level; the range
		// excludes both braces, for example open 10 and close 20 give 11..20.
		if (bodyOpen != -1 && bodyClose != -1 && offset > bodyOpen && offset < bodyClose) {
			current = addRange(current, RNCPositionUtils.createRange(textDocument, bodyOpen + 1, bodyClose));
		}
		return current;
	}

	private SelectionRange addRange(SelectionRange current, Range range) {
		// Null ranges and ranges equal to the current level are skipped, so nested nodes with the
		// same span add no duplicate level.
		if (range != null && !range.equals(current.getRange())) {
			SelectionRange parent = new SelectionRange();
			parent.setRange(range);
			current.setParent(parent);
			return parent;
		}
		return current;
	}

	// ------------------------------------------------------------------ //
	// Declaration logic
	// ------------------------------------------------------------------ //

	private static boolean isDeclaration(RNCNode node) {
		RNCNodeType t = node.getNodeType();
		return t == RNCNodeType.Define || t == RNCNodeType.Start;
	}

	private static boolean isTopLevelPattern(RNCNode node) {
		RNCNodeType t = node.getNodeType();
		return t == RNCNodeType.Element || t == RNCNodeType.Attribute;
	}

	/**
	 * Find the enclosing declaration (define/start) for a top-level pattern
	 * (element/attribute) within the document model.
	 */
	private static RNCNode findEnclosingDeclaration(RNCDocument doc, RNCNode node) {
		List<RNCNode> children = doc.getChildren();
		// A node that is not a direct child of the document has no enclosing declaration.
		int idx = children.indexOf(node);
		if (idx < 0) {
			return null;
		}
		// Walk backwards through siblings, skipping top-level patterns,
		// and return the first Define or Start found.
		for (int i = idx - 1; i >= 0; i--) {
			RNCNode sibling = children.get(i);
			RNCNodeType t = sibling.getNodeType();
			if (t == RNCNodeType.Define || t == RNCNodeType.Start) {
				return sibling;
			}
			if (t != RNCNodeType.Element && t != RNCNodeType.Attribute) {
				break; // hit a non-pattern sibling – stop
			}
		}
		return null;
	}

	/**
	 * Compute the logical end of a declaration: the start of the next sibling that
	 * is not an element/attribute, minus trailing whitespace. If no such sibling
	 * exists, use document.getSource().length() instead of the node's own end
	 */
	private static int computeLogicalEnd(RNCNode node) {
		RNCNode parent = node.getParent();
		if (!(parent instanceof RNCDocument)) {
			return node.getEnd();
		}

		RNCDocument doc = (RNCDocument) parent;
		CharSequence source = doc.getSource();
		List<RNCNode> siblings = doc.getChildren();
		int myIndex = siblings.indexOf(node);
		if (myIndex < 0) {
			return node.getEnd();
		}

		// With no later non-pattern sibling, the declaration extends to the end of the source.
		int logicalEnd = source.length();
		for (int i = myIndex + 1; i < siblings.size(); i++) {
			RNCNode sibling = siblings.get(i);
			RNCNodeType t = sibling.getNodeType();
			// Element and attribute siblings count as part of the preceding declaration, so they
			// do not end it.
			if (t == RNCNodeType.Element || t == RNCNodeType.Attribute) {
				continue;
			}
			// Use the sibling's start offset
			logicalEnd = sibling.getStart();
			break;
		}

		// Trailing whitespace is trimmed but never past the node start; for example, a next
		// sibling at 50 preceded by whitespace at 47..49 gives 47.
		while (logicalEnd > node.getStart() && logicalEnd > 0 //
				&& Character.isWhitespace(source.charAt(logicalEnd - 1))) {
			logicalEnd--;
		}
		return logicalEnd;
	}

}
