package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAttribute;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCElement;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.services.data.DataEntryField;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SnippetTextEdit;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Moves the nearest enclosing element or attribute pattern into a new define at the end of the
 * file and puts a reference to it in its place.
 */
public class extract_defineCodeAction {

	public static final String PARTICIPANT_ID = extract_defineCodeAction.class.getName();

	private static final String DATA_OFFSET_FIELD = "offset";

	public void doCodeAction(RNCDocument rncDocument, Range range, boolean snippetSupported, boolean resolveSupported,
			List<CodeAction> codeActions) {
		try {
			// Only the start of the selection is used; its end plays no part.
			int offset = rncDocument.getTextDocument().offsetAt(range.getStart());
			RNCNode target = findExtractableNode(rncDocument.findNodeAt(offset));
			if (target == null) {
				return;
			}

			String name = getNodeName(target);
			if (name == null || name.isEmpty()) {
				return;
			}

			name = uniqueDefineName(rncDocument, name);
			String title = "Extract define '" + name + "'";

			// Only the offset is stored in the data; resolveCodeAction finds the node and name
			// again from the document it is given, so the resolved name can differ from the title
			// if defines changed in between.
			if (resolveSupported) {
				// defer edit computation to resolveCodeAction
				CodeAction codeAction = new CodeAction(title);
				codeAction.setKind(CodeActionKind.RefactorExtract);
				JsonObject data = DataEntryField.createData(rncDocument.getTextDocument().getUri(), PARTICIPANT_ID);
				data.addProperty(DATA_OFFSET_FIELD, offset);
				codeAction.setData(data);
				codeActions.add(codeAction);
			} else {
				// client doesn't support lazy code actions
				WorkspaceEdit edit = computeEdit(rncDocument, target, name, snippetSupported);
				if (edit != null) {
					CodeAction codeAction = new CodeAction(title);
					codeAction.setKind(CodeActionKind.RefactorExtract);
					codeAction.setEdit(edit);
					codeActions.add(codeAction);
				}
			}
		} catch (BadLocationException e) {
			// ignore
		}
	}

	public CodeAction resolveCodeAction(RNCDocument rncDocument, CodeAction unresolved, boolean snippetSupported) {
		JsonObject data = (JsonObject) unresolved.getData();
		// The data must be what doCodeAction stored; a missing offset field throws here.
		int offset = data.get(DATA_OFFSET_FIELD).getAsInt();
		RNCNode target = findExtractableNode(rncDocument.findNodeAt(offset));
		if (target != null) {
			String name = getNodeName(target);
			if (name != null && !name.isEmpty()) {
				name = uniqueDefineName(rncDocument, name);
				WorkspaceEdit edit = computeEdit(rncDocument, target, name, snippetSupported);
				// If no extractable node is found any more, the action comes back with no edit.
				unresolved.setEdit(edit);
			}
		}
		return unresolved;
	}

	private WorkspaceEdit computeEdit(RNCDocument rncDocument, RNCNode target, String name, boolean snippetSupported) {
		CharSequence source = rncDocument.getSource();
		String patternText = source.subSequence(target.getStart(), target.getEnd()).toString();
		patternText = RNCPositionUtils.dedent(patternText);
		Range replaceRange = RNCPositionUtils.createRange(rncDocument.getTextDocument(), target.getStart(),
				target.getEnd());
		if (replaceRange == null) {
			return null;
		}

		String lineSeparator = RNCPositionUtils.getLineSeparator(rncDocument.getTextDocument());
		Position endPos = RNCPositionUtils.getEndOfDocumentPosition(source);
		// If the file does not end with a newline one is added first, so the define always starts
		// on a new line after a blank one.
		String prefix = RNCPositionUtils.endsWithNewline(source) ? "" : lineSeparator;
		String replacement = name;

		// If the target is a top-level pattern outside any define or start and no start
		// declaration exists, convert the reference to a full 'start = name' declaration.
		if (target.getParent() instanceof RNCDocument && findDeclaration(target, false) == null
				&& rncDocument.getStartDecl() == null) {
			// Such a pattern would become a bare name, so it becomes the start declaration
			// instead when the grammar has none.
			replacement = "start = " + name;
		}
		TextDocumentItem document = new TextDocumentItem(rncDocument.getTextDocument().getUri(), "rnc",
				rncDocument.getTextDocument().getVersion(), "");
		VersionedTextDocumentIdentifier versionedId = new VersionedTextDocumentIdentifier(document.getUri(),
				document.getVersion());
		// Both edits use ranges of the unedited document: one replaces the target, the other
		// inserts at the end, after the target, so they never overlap.
		List<Either<TextEdit, SnippetTextEdit>> edits;
		if (snippetSupported) {
			// Tab stop 0 leaves the cursor on the new name, selected; only the define's name is in
			// the snippet, so typing over it does not change the reference; the pattern is escaped so a
			// '$' in it stays text.
			String snippetName = "${0:" + name + "}";
			String defineText = prefix + lineSeparator + snippetName + " = "
					+ CodeActionFactory.escapeSnippetText(patternText) + lineSeparator;
			edits = List.of(Either.forLeft(new TextEdit(replaceRange, replacement)), Either.forRight(
					new SnippetTextEdit(new Range(endPos, endPos), new StringValue("snippet", defineText))));
		} else {
			String defineText = prefix + lineSeparator + name + " = " + patternText + lineSeparator;
			edits = List.of(Either.forLeft(new TextEdit(replaceRange, replacement)),
					Either.forLeft(new TextEdit(new Range(endPos, endPos), defineText)));
		}
		TextDocumentEdit textDocumentEdit = new TextDocumentEdit(versionedId, edits);
		return new WorkspaceEdit(Collections.singletonList(Either.forLeft(textDocumentEdit)));
	}

	/**
	 * For example, with defines 'foo' and 'foo1' present, 'foo' gives 'foo2'.
	 */
	private static String uniqueDefineName(RNCDocument rncDocument, String baseName) {
		if (rncDocument.findDefine(baseName) == null) {
			return baseName;
		}
		int i = 1;
		while (true) {
			String candidate = baseName + i;
			if (rncDocument.findDefine(candidate) == null) {
				return candidate;
			}
			i++;
		}
	}

	/**
	 * Walks up from the node at the offset; a pattern right after a define or start, its body, is
	 * skipped for an ancestor, since extracting it would only rename that define.
	 */
	private RNCNode findExtractableNode(RNCNode node) {
		while (node != null) {
			if (node instanceof RNCElement || node instanceof RNCAttribute) {
				RNCNode parent = node.getParent();
				if (parent != null && findDeclaration(node, true) == null) {
					return node;
				}
			}
			node = node.getParent();
		}
		return null;
	}

	/**
	 * The parser puts the pattern of a define or start beside it, not under it. Returns the define
	 * or start whose body holds the node, walking back over element and attribute siblings as
	 * selection ranges do; with direct, only the previous sibling counts.
	 */
	private static RNCNode findDeclaration(RNCNode node, boolean direct) {
		List<RNCNode> siblings = node.getParent().getChildren();
		for (int i = siblings.indexOf(node) - 1; i >= 0; i--) {
			RNCNode sibling = siblings.get(i);
			if (sibling instanceof RNCDefine || sibling instanceof RNCStart) {
				return sibling;
			}
			if (direct || !(sibling instanceof RNCElement || sibling instanceof RNCAttribute)) {
				break;
			}
		}
		return null;
	}

	private String getNodeName(RNCNode node) {
		if (node instanceof RNCElement) {
			return ((RNCElement) node).getName();
		} else if (node instanceof RNCAttribute) {
			return ((RNCAttribute) node).getName();
		}
		return null;
	}
}
