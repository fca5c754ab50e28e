/*
 * Builds LSP symbols for a RELAX NG compact-syntax document from the top-level declarations of its
 * AST. There are two outputs: a tree of DocumentSymbol and a flat list of SymbolInformation. Both
 * walk the same filtered declaration list. A define or start takes in the unbroken run of element
 * and attribute declarations that follows it. Each top-level range runs from the declaration's
 * start to the start of the next declaration that was not taken in, with trailing whitespace
 * trimmed. The tree output nests the taken declarations and each element's own element and
 * attribute children, while the flat output reports only the top-level entries.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.symbols;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAttribute;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypesDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCElement;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNamespaceDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Provides document symbols for RELAX NG Compact Syntax files.
 *
 * <p>Symbol ranges are computed from the boundaries of RNC AST nodes:</p>
 * <ul>
 *   <li>Top-level declarations extend up to the start of the next declaration,
 *       without the whitespace that precedes it.</li>
 *   <li>{@code define} and {@code start} symbols contain nested child symbols
 *       for every element and attribute declaration that directly follows
 *       them at the same level (the RNC flat syntax).</li>
 *   <li>Other element and attribute declarations at the top level are their
 *       own top-level symbols.</li>
 * </ul>
 */
public class RNCSymbols {

	/**
	 * Returns hierarchical document symbols for the given RNC document.
	 *
	 * @param rncDocument the RNC document AST
	 * @param cancelChecker cancellation checker
	 * @return the document symbols
	 */
	public List<DocumentSymbol> findDocumentSymbols(RNCDocument rncDocument, CancelChecker cancelChecker) {
		// A null document gives Collections.emptyList(), which is immutable, so callers must not
		// add to the result.
		if (rncDocument == null) {
			return Collections.emptyList();
		}
		TextDocument textDocument = rncDocument.getTextDocument();
		CharSequence text = textDocument.getTextSequence();
		// The list keeps document-child order, and the range and grouping logic below depend on
		// that order.
		List<RNCNode> declarations = collectDeclarations(rncDocument);
		List<DocumentSymbol> symbols = new ArrayList<>();

		for (int i = 0; i < declarations.size(); i++) {
			// This is polled once per declaration, so a cancelled request stops the walk by
			// throwing rather than returning a partial list.
			cancelChecker.checkCanceled();
			RNCNode decl = declarations.get(i);

			// Collect nested element/attribute children for define/start.
			// In RNC flat syntax, element/attribute declarations at the same
			// level as a define become children of that define.
			int consumed = 0;
			if (decl instanceof RNCDefine || decl instanceof RNCStart) {
				// Worked example: for [define A, element x, attribute y, define B] at i = 0, j
				// stops at 3, so consumed = 3 - 0 - 1 = 2.
				int j = i + 1;
				while (j < declarations.size() &&
						(declarations.get(j) instanceof RNCElement ||
								declarations.get(j) instanceof RNCAttribute)) {
					j++;
				}
				consumed = j - i - 1;
			}

			// Determine range end by checking the next unconsumed declaration
			int afterIndex = i + 1 + consumed;
			int rangeEnd;
			if (afterIndex < declarations.size()) {
				rangeEnd = trimTrailingWhitespace(text, declarations.get(afterIndex).getStart());
			} else {
				// The last remaining declaration reaches the end of the text, less any trailing
				// whitespace.
				rangeEnd = trimTrailingWhitespace(text, text.length());
			}

			Range range = RNCPositionUtils.createRange(textDocument, decl.getStart(), rangeEnd);
			// Declarations whose range cannot be built are skipped entirely, with their children.
			if (range == null) {
				i += consumed;
				continue;
			}

			DocumentSymbol symbol = null;
			if (decl instanceof RNCNamespaceDecl) {
				symbol = createNamespaceSymbol(textDocument, (RNCNamespaceDecl) decl, range);
			} else if (decl instanceof RNCDatatypesDecl) {
				symbol = createDatatypesSymbol(textDocument, (RNCDatatypesDecl) decl, range);
			} else if (decl instanceof RNCStart) {
				// The selection is a fixed five characters from the node start, matching the
				// length of the "start" label.
				Range selectionRange = RNCPositionUtils.createRange(textDocument, decl.getStart(),
						decl.getStart() + 5);
				if (selectionRange != null) {
					symbol = new DocumentSymbol("start", SymbolKind.Event, range, selectionRange);
					// Exactly the taken declarations i+1 through i+consumed become children, in
					// order. If the selection range is null, the symbol stays null and these
					// children are dropped as well.
					for (int j = i + 1; j <= i + consumed; j++) {
						addElementOrAttributeChild(textDocument, declarations.get(j), symbol);
					}
				}
			} else if (decl instanceof RNCDefine) {
				RNCDefine define = (RNCDefine) decl;
				String name = define.getName();
				// A define without a name is dropped together with the declarations it took in,
				// just as when its range cannot be built.
				if (name == null) {
					i += consumed;
					continue;
				}
				Range selectionRange = RNCPositionUtils.createRange(textDocument,
						define.getNameStart(), define.getNameEnd());
				if (selectionRange != null) {
					symbol = new DocumentSymbol(name, SymbolKind.Variable, range, selectionRange);
					for (int j = i + 1; j <= i + consumed; j++) {
						addElementOrAttributeChild(textDocument, declarations.get(j), symbol);
					}
				}
			} else if (decl instanceof RNCInclude) {
				symbol = createIncludeSymbol(textDocument, (RNCInclude) decl, range);
			} else if (decl instanceof RNCElement) {
				// Top-level elements and attributes that follow no define or start use their own
				// node bounds, not the computed range, so whitespace-trimmed gaps do not apply to
				// them here.
				symbol = createElementSymbol(textDocument, (RNCElement) decl);
			} else if (decl instanceof RNCAttribute) {
				symbol = createAttributeSymbol(textDocument, (RNCAttribute) decl);
			}

			// Together with the loop's i++, this lands the next iteration on afterIndex, so taken
			// declarations are never visited again as top-level symbols.
			i += consumed;

			// Symbols that could not be built, because of a missing name or an unbuildable range,
			// are left out without affecting the others.
			if (symbol != null) {
				symbols.add(symbol);
			}
		}

		return symbols;
	}

	/**
	 * Appends one element or attribute symbol to the parent and creates the children list lazily,
	 * so a parent with no valid child keeps a null list. Nodes of other types are ignored.
	 */
	private void addElementOrAttributeChild(TextDocument textDocument, RNCNode node,
			DocumentSymbol parentSymbol) {
		DocumentSymbol childSymbol = null;
		if (node instanceof RNCElement) {
			childSymbol = createElementSymbol(textDocument, (RNCElement) node);
		} else if (node instanceof RNCAttribute) {
			childSymbol = createAttributeSymbol(textDocument, (RNCAttribute) node);
		}
		if (childSymbol != null) {
			List<DocumentSymbol> children = parentSymbol.getChildren();
			if (children == null) {
				children = new ArrayList<>();
				parentSymbol.setChildren(children);
			}
			children.add(childSymbol);
		}
	}

	/**
	 * Returns null when the name or either range is missing. Otherwise the range spans the whole
	 * node and the selection spans just the name. collectChildSymbols then recurses, so elements
	 * nested inside elements form a deeper tree.
	 */
	private DocumentSymbol createElementSymbol(TextDocument textDocument, RNCElement element) {
		String name = element.getName();
		if (name == null) {
			return null;
		}
		Range range = RNCPositionUtils.createRange(textDocument, element.getStart(), element.getEnd());
		Range selectionRange = RNCPositionUtils.createRange(textDocument,
				element.getNameStart(), element.getNameEnd());
		if (range == null || selectionRange == null) {
			return null;
		}
		DocumentSymbol symbol = new DocumentSymbol("element " + name, SymbolKind.Field, range,
				selectionRange);
		collectChildSymbols(textDocument, element, symbol);
		return symbol;
	}

	/**
	 * Built like an element symbol but with no recursion, so attribute symbols never get children.
	 */
	private DocumentSymbol createAttributeSymbol(TextDocument textDocument, RNCAttribute attribute) {
		String name = attribute.getName();
		if (name == null) {
			return null;
		}
		Range range = RNCPositionUtils.createRange(textDocument, attribute.getStart(), attribute.getEnd());
		Range selectionRange = RNCPositionUtils.createRange(textDocument,
				attribute.getNameStart(), attribute.getNameEnd());
		if (range == null || selectionRange == null) {
			return null;
		}
		return new DocumentSymbol("attribute " + name, SymbolKind.Property, range, selectionRange);
	}

	/**
	 * Only direct children that are elements or attributes are turned into symbols. Children of
	 * any other kind are passed over together with everything beneath them. Depth comes from
	 * createElementSymbol calling back into this method.
	 */
	private void collectChildSymbols(TextDocument textDocument, RNCNode parent,
			DocumentSymbol parentSymbol) {
		List<DocumentSymbol> children = parentSymbol.getChildren();

		for (RNCNode child : parent.getChildren()) {
			DocumentSymbol childSymbol = null;

			if (child instanceof RNCElement) {
				childSymbol = createElementSymbol(textDocument, (RNCElement) child);
			} else if (child instanceof RNCAttribute) {
				childSymbol = createAttributeSymbol(textDocument, (RNCAttribute) child);
			}

			if (childSymbol != null) {
				if (children == null) {
					children = new ArrayList<>();
					parentSymbol.setChildren(children);
				}
				children.add(childSymbol);
			}
		}
	}

	/**
	 * Returns flat symbol information for the given RNC document.
	 *
	 * @param rncDocument the RNC document AST
	 * @param cancelChecker cancellation checker
	 * @return the symbol information
	 */
	public List<SymbolInformation> findSymbolInformations(RNCDocument rncDocument,
			CancelChecker cancelChecker) {
		if (rncDocument == null) {
			return Collections.emptyList();
		}
		String uri = rncDocument.getUri();
		List<SymbolInformation> symbols = new ArrayList<>();
		// The callback closes over the document URI and the result list, and wraps each reported
		// name, kind and range in a SymbolInformation located at that URI.
		collectFlatSymbols(rncDocument, cancelChecker, (name, kind, range) -> {
			Location location = new Location(uri, range);
			symbols.add(new SymbolInformation(name, kind, location));
		});
		return symbols;
	}

	/**
	 * Callback for collecting flat symbol information.
	 */
	@FunctionalInterface
	private interface FlatSymbolCollector {
		void accept(String name, SymbolKind kind, Range range);
	}

	/**
	 * Repeats the grouping and range computation of findDocumentSymbols, but taken element and
	 * attribute declarations are reported nowhere. Top-level elements and attributes get the
	 * computed declaration range rather than their node bounds.
	 */
	private void collectFlatSymbols(RNCDocument rncDocument, CancelChecker cancelChecker,
			FlatSymbolCollector collector) {
		TextDocument textDocument = rncDocument.getTextDocument();
		CharSequence text = textDocument.getTextSequence();
		List<RNCNode> declarations = collectDeclarations(rncDocument);

		for (int i = 0; i < declarations.size(); i++) {
			cancelChecker.checkCanceled();
			RNCNode decl = declarations.get(i);

			// Skip over element/attribute declarations that follow a define/start
			int consumed = 0;
			if (decl instanceof RNCDefine || decl instanceof RNCStart) {
				int j = i + 1;
				while (j < declarations.size() &&
						(declarations.get(j) instanceof RNCElement ||
								declarations.get(j) instanceof RNCAttribute)) {
					j++;
				}
				consumed = j - i - 1;
			}

			// Determine range end by checking the next unconsumed declaration
			int afterIndex = i + 1 + consumed;
			int rangeEnd;
			if (afterIndex < declarations.size()) {
				rangeEnd = trimTrailingWhitespace(text, declarations.get(afterIndex).getStart());
			} else {
				rangeEnd = trimTrailingWhitespace(text, text.length());
			}

			Range range = RNCPositionUtils.createRange(textDocument, decl.getStart(), rangeEnd);
			if (range == null) {
				i += consumed;
				continue;
			}

			if (decl instanceof RNCNamespaceDecl) {
				RNCNamespaceDecl ns = (RNCNamespaceDecl) decl;
				String name = ns.isDefault() ? "default namespace" : "namespace " + ns.getPrefix();
				collector.accept(name, SymbolKind.Namespace, range);
			} else if (decl instanceof RNCDatatypesDecl) {
				RNCDatatypesDecl dt = (RNCDatatypesDecl) decl;
				String prefix = dt.getPrefix();
				String name = "datatypes " + (prefix != null ? prefix : "");
				collector.accept(name, SymbolKind.Namespace, range);
			} else if (decl instanceof RNCStart) {
				collector.accept("start", SymbolKind.Event, range);
			} else if (decl instanceof RNCDefine) {
				RNCDefine define = (RNCDefine) decl;
				String name = define.getName();
				if (name != null) {
					collector.accept(name, SymbolKind.Variable, range);
				}
			} else if (decl instanceof RNCInclude) {
				RNCInclude include = (RNCInclude) decl;
				String uri = include.getUri();
				// A null or empty include URI falls back to the label "include", the same rule
				// createIncludeSymbol uses.
				String name = uri != null && !uri.isEmpty() ? uri : "include";
				collector.accept(name, SymbolKind.Module, range);
			} else if (decl instanceof RNCElement) {
				RNCElement element = (RNCElement) decl;
				String name = element.getName();
				if (name != null) {
					collector.accept("element " + name, SymbolKind.Field, range);
				}
			} else if (decl instanceof RNCAttribute) {
				RNCAttribute attribute = (RNCAttribute) decl;
				String name = attribute.getName();
				if (name != null) {
					collector.accept("attribute " + name, SymbolKind.Property, range);
				}
			}

			// Skips the taken declarations, as in the hierarchical walk.
			i += consumed;
		}
	}

	/**
	 * Collects all top-level declaration nodes from the document.
	 */
	private static List<RNCNode> collectDeclarations(RNCDocument rncDocument) {
		List<RNCNode> declarations = new ArrayList<>();
		for (RNCNode child : rncDocument.getChildren()) {
			if (child instanceof RNCStart || child instanceof RNCDefine ||
					child instanceof RNCNamespaceDecl || child instanceof RNCDatatypesDecl ||
					child instanceof RNCInclude || child instanceof RNCElement ||
					child instanceof RNCAttribute) {
				declarations.add(child);
			}
		}
		return declarations;
	}

	private DocumentSymbol createNamespaceSymbol(TextDocument textDocument, RNCNamespaceDecl ns,
			Range range) {
		String name = ns.isDefault() ? "default namespace" : "namespace " + ns.getPrefix();
		Range selectionRange;
		// A prefix start of -1 means no prefix position is known. The selection then falls back to
		// a fixed 17 characters from the node start.
		if (ns.getPrefixStart() != -1) {
			selectionRange = RNCPositionUtils.createRange(textDocument, ns.getPrefixStart(),
					ns.getPrefixEnd());
		} else {
			selectionRange = RNCPositionUtils.createRange(textDocument, ns.getStart(),
					ns.getStart() + 17);
		}
		if (selectionRange == null) {
			return null;
		}
		DocumentSymbol symbol = new DocumentSymbol(name, SymbolKind.Namespace, range,
				selectionRange);
		// The namespace URI, when present, is shown as the symbol's detail text.
		if (ns.getUri() != null) {
			symbol.setDetail(ns.getUri());
		}
		return symbol;
	}

	private DocumentSymbol createDatatypesSymbol(TextDocument textDocument, RNCDatatypesDecl dt,
			Range range) {
		String prefix = dt.getPrefix();
		String name = "datatypes " + (prefix != null ? prefix : "");
		Range selectionRange;
		if (dt.getPrefixStart() != -1) {
			selectionRange = RNCPositionUtils.createRange(textDocument, dt.getPrefixStart(),
					dt.getPrefixEnd());
		} else {
			// The caller has already rejected a null range, so this fallback is never null. The
			// null check below can only trip when the prefix range fails.
			selectionRange = range;
		}
		if (selectionRange == null) {
			return null;
		}
		DocumentSymbol symbol = new DocumentSymbol(name, SymbolKind.Namespace, range,
				selectionRange);
		if (dt.getUri() != null) {
			symbol.setDetail(dt.getUri());
		}
		return symbol;
	}

	private DocumentSymbol createIncludeSymbol(TextDocument textDocument, RNCInclude include,
			Range range) {
		String uri = include.getUri();
		String name = uri != null && !uri.isEmpty() ? uri : "include";
		Range selectionRange;
		// A URI start of -1 means no URI position is known, so the whole declaration range serves
		// as the selection.
		if (include.getUriStart() != -1) {
			selectionRange = RNCPositionUtils.createRange(textDocument, include.getUriStart(),
					include.getUriEnd());
		} else {
			selectionRange = range;
		}
		if (selectionRange == null) {
			return null;
		}
		return new DocumentSymbol(name, SymbolKind.Module, range, selectionRange);
	}

	/**
	 * Scans backward from {@code offset} past whitespace characters to find the
	 * end of the actual declaration content. Stops at non-whitespace or position
	 * 0.
	 */
	private static int trimTrailingWhitespace(CharSequence text, int offset) {
		// Only space, tab, CR and LF count as whitespace. For example, in "a = x\n\nb = y" with
		// offset 7, the newlines at 6 and 5 are stepped over and 5 is returned. An offset already
		// following a non-whitespace character is returned unchanged, and the result never goes
		// below 0.
		for (; offset > 0; offset--) {
			char ch = text.charAt(offset - 1);
			if (ch != '\n' && ch != '\r' && ch != ' ' && ch != '\t') {
				break;
			}
		}
		return offset;
	}
}
