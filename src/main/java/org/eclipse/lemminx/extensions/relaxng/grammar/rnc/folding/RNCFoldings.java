package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.folding;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAttribute;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypesDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDiv;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCElement;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNamespaceDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeKind;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * RNC folding support.
 * <p>
 * Calculates folding ranges for:
 * <ul>
 * <li>Comments (consecutive lines starting with {@code #})</li>
 * <li>{@code RNCStart} / {@code RNCDefine} bodies and named-element or
 * attribute declarations</li>
 * <li>Consecutive namespace and datatypes declarations</li>
 * </ul>
 */
public class RNCFoldings {

	/**
	 * Computes all folding ranges for the given RNC document.
	 *
	 * @param rncDocument   the RNC document
	 * @param cancelChecker checker for cancellation requests
	 * @return the list of folding ranges
	 */
	public List<FoldingRange> getFoldingRanges(RNCDocument rncDocument, CancelChecker cancelChecker) {
		List<FoldingRange> ranges = new ArrayList<>();
		TextDocument textDocument = rncDocument.getTextDocument();
		CharSequence text = textDocument.getTextSequence();

		// Declarations
		List<RNCNode> declarations = collectDeclarations(rncDocument);

		// -1 means no namespace/datatypes group is open.
		int declGroupStartLine = -1;
		int declGroupEndLine = -1;

		for (int i = 0; i < declarations.size(); i++) {
			cancelChecker.checkCanceled();
			RNCNode decl = declarations.get(i);

			// Consecutive namespace/datatypes declarations form one region. Any other declaration
			// closes the group.
			if (decl instanceof RNCNamespaceDecl || decl instanceof RNCDatatypesDecl) {
				// Accumulate namespace/datatypes declarations
				try {
					int line = textDocument.positionAt(decl.getStart()).getLine();
					if (declGroupStartLine == -1) {
						declGroupStartLine = line;
					}
					declGroupEndLine = line;
				} catch (BadLocationException e) {
					// Ignore
				}
			} else {
				// Flush pending declaration group
				flushDeclGroup(declGroupStartLine, declGroupEndLine, ranges);
				declGroupStartLine = -1;
				declGroupEndLine = -1;

				// For Define/Start, collect following sibling elements/attributes
				int consumed = 0;
				// Elements and attributes directly after a define or start fold with it. For
				// example, define, element, element, include at indexes 0 to 3 gives consumed = 2,
				// and the region ends before the include.
				if (decl instanceof RNCDefine || decl instanceof RNCStart) {
					int j = i + 1;
					while (j < declarations.size()) {
						RNCNode next = declarations.get(j);
						if (next instanceof RNCElement || next instanceof RNCAttribute) {
							j++;
						} else {
							break;
						}
					}
					consumed = j - i - 1;
				}

				// Determine range end
				int afterIndex = i + 1 + consumed;
				int rangeEnd;
				if (afterIndex < declarations.size()) {
					// The region ends where the next declaration starts, minus trailing
					// whitespace, so blank lines before the next declaration stay outside the
					// fold.
					rangeEnd = trimTrailingWhitespace(text, declarations.get(afterIndex).getStart());
				} else {
					rangeEnd = trimTrailingWhitespace(text, text.length());
				}

				try {
					int startLine = textDocument.positionAt(decl.getStart()).getLine();
					// rangeEnd is exclusive, so -1 gives the line of the last character. Math.max
					// keeps the offset at 0 when rangeEnd is 0.
					int endLine = textDocument.positionAt(Math.max(0, rangeEnd - 1)).getLine();
					// Single-line declarations produce no range.
					if (endLine > startLine) {
						FoldingRange range = new FoldingRange(startLine, endLine);
						range.setKind(FoldingRangeKind.Region);
						ranges.add(range);
					}
				} catch (BadLocationException e) {
					// Ignore
				}

				// Collect nested folding ranges for declarations in this group
				for (int j = i; j <= i + consumed; j++) {
					// Nested ranges are collected for the declaration and for every sibling it
					// consumed.
					collectNestedFoldingRanges(declarations.get(j), textDocument, ranges);
				}

				// Together with the loop's own increment, this moves i to the first declaration
				// not folded into this one.
				i += consumed; // skip consumed siblings in outer loop
			}
		}
		// Flush last declaration group
		flushDeclGroup(declGroupStartLine, declGroupEndLine, ranges);

		// Consecutive comments
		addCommentFoldingRanges(text, ranges, cancelChecker);

		return ranges;
	}

	/**
	 * Emits a folding range for a group of consecutive declarations if it spans
	 * more than one line.
	 */
	private static void flushDeclGroup(int startLine, int endLine, List<FoldingRange> ranges) {
		if (startLine != -1 && endLine > startLine) {
			FoldingRange range = new FoldingRange(startLine, endLine);
			range.setKind(FoldingRangeKind.Region);
			ranges.add(range);
		}
	}

	/**
	 * Recursively walks the children of the given node and emits folding ranges for
	 * any {@link RNCElement} or {@link RNCAttribute} children that span multiple
	 * lines.
	 */
	private static void collectNestedFoldingRanges(RNCNode parent, TextDocument textDocument,
			List<FoldingRange> ranges) {
		for (RNCNode child : parent.getChildren()) {
			if (child instanceof RNCElement || child instanceof RNCAttribute) {
				try {
					int startLine = textDocument.positionAt(child.getStart()).getLine();
					// The end is exclusive, so the last character's line is used. This keeps a
					// trailing newline from adding a line.
					int endLine = textDocument.positionAt(Math.max(0, child.getEnd() - 1)).getLine();
					if (endLine > startLine) {
						FoldingRange range = new FoldingRange(startLine, endLine);
						range.setKind(FoldingRangeKind.Region);
						ranges.add(range);
					}
				} catch (BadLocationException e) {
					// Ignore
				}
				// Recurse into children
				collectNestedFoldingRanges(child, textDocument, ranges);
			}
		}
	}

	/**
	 * Collects top-level declaration nodes (start, define, namespace, datatypes,
	 * include, element, attribute and div) from the document.
	 */
	private static List<RNCNode> collectDeclarations(RNCDocument rncDocument) {
		List<RNCNode> declarations = new ArrayList<>();
		for (RNCNode child : rncDocument.getChildren()) {
			if (child instanceof RNCStart || child instanceof RNCDefine || child instanceof RNCNamespaceDecl
					|| child instanceof RNCDatatypesDecl || child instanceof RNCInclude || child instanceof RNCElement
					|| child instanceof RNCAttribute || child instanceof RNCDiv) {
				declarations.add(child);
			}
		}
		return declarations;
	}

	/**
	 * Returns the offset after stripping trailing whitespace (spaces, tabs,
	 * newlines, carriage returns) from the given offset in the text.
	 */
	private static int trimTrailingWhitespace(CharSequence text, int offset) {
		// Walks backwards from the offset and never below 0.
		while (offset > 0) {
			char ch = text.charAt(offset - 1);
			if (ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t') {
				offset--;
			} else {
				break;
			}
		}
		return offset;
	}

	/**
	 * Scans the text line by line for consecutive comment lines and creates a
	 * folding range for each group that spans multiple lines.
	 */
	private static void addCommentFoldingRanges(CharSequence text, List<FoldingRange> ranges,
			CancelChecker cancelChecker) {
		int commentStartLine = -1;
		int commentEndLine = -1;
		int line = 0;
		int len = text.length();
		int i = 0;
		while (i < len) {
			cancelChecker.checkCanceled();
			int lineStart = i;
			// Lines are split on \n only. A \r stays on the line and counts as blank in
			// isBlankLine.
			while (i < len && text.charAt(i) != '\n') {
				i++;
			}

			boolean isComment = false;
			// Find first non-whitespace char
			for (int j = lineStart; j < i; j++) {
				char ch = text.charAt(j);
				if (ch == ' ' || ch == '\t') {
					continue;
				}
				// Only a '#' as the first non-space, non-tab character makes the line a comment;
				// '#' after other text does not.
				if (ch == '#') {
					isComment = true;
				}
				break;
			}

			if (isComment) {
				if (commentStartLine == -1) {
					commentStartLine = line;
				}
				commentEndLine = line;
			} else {
				// Blank lines should not interrupt a comment block
				boolean isBlank = (i == lineStart) || isBlankLine(text, lineStart, i);
				if (!isBlank) {
					// A lone comment line produces no range.
					if (commentStartLine != -1 && commentEndLine > commentStartLine) {
						FoldingRange range = new FoldingRange(commentStartLine, commentEndLine);
						range.setKind(FoldingRangeKind.Comment);
						ranges.add(range);
					}
					commentStartLine = -1;
					commentEndLine = -1;
				}
			}
			// The last line may have no trailing \n.
			if (i < len) {
				i++; // skip \n
			}
			line++;
		}
		// A comment block that reaches the end of the text is flushed here.
		if (commentStartLine != -1 && commentEndLine > commentStartLine) {
			FoldingRange range = new FoldingRange(commentStartLine, commentEndLine);
			range.setKind(FoldingRangeKind.Comment);
			ranges.add(range);
		}
	}

	/**
	 * Returns {@code true} if the text range {@code [start, end)} contains only
	 * spaces, tabs or carriage returns.
	 */
	private static boolean isBlankLine(CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			char ch = text.charAt(i);
			if (ch != ' ' && ch != '\t' && ch != '\r') {
				return false;
			}
		}
		return true;
	}

}
