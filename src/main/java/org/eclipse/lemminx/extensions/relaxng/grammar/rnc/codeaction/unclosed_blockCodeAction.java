package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypesDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNamespaceDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * 'unclosed block' code action: offers to add a missing closing brace (`}`),
 * either before the first declaration found inside the unclosed block or at
 * the end of the document.
 */
public class unclosed_blockCodeAction implements IRNCCodeActionParticipant {

	@Override
	public void doCodeAction(RNCDocument rncDocument, Diagnostic diagnostic, TextDocumentItem document,
			boolean snippetSupported, List<CodeAction> codeActions, IRNCDocumentProvider documentProvider,
			CancelChecker cancelChecker) {
		TextDocument textDocument = rncDocument.getTextDocument();
		CharSequence text = textDocument.getTextSequence();
		int len = text.length();
		try {
			String lineSeparator = textDocument.lineDelimiter(0);
			int diagnosticOffset = textDocument.offsetAt(diagnostic.getRange().getStart());
			// The node at the diagnostic start is taken as the unclosed block whose children are
			// searched. An anonymous block ('grammar {') is no node: the document is found, whose
			// children are not inside the block.
			RNCNode unclosedNode = rncDocument.findNodeAt(diagnosticOffset);
			int insertOffset = -1;
			// The brace goes before the first declaration inside the block. Only defines, start
			// and namespace/datatypes declarations count, since those cannot appear inside a
			// pattern.
			List<RNCNode> children = unclosedNode != rncDocument ? unclosedNode.getChildren() : List.of();
			for (RNCNode child : children) {
				if (child instanceof RNCDefine || child instanceof RNCStart || child instanceof RNCNamespaceDecl
						|| child instanceof RNCDatatypesDecl) {
					insertOffset = child.getStart();
					break;
				}
			}
			if (insertOffset != -1) {
				Position insertPos = textDocument.positionAt(insertOffset);
				// The separator pushes the declaration onto its own line after the new '}'.
				String insertText = "}" + lineSeparator;
				codeActions.add(CodeActionFactory.insert("Add closing '}'", insertPos, insertText, document, diagnostic,
						snippetSupported));
				return;
			}
			// Fallback: append to end of file, no trailing newline added.
			boolean endsWithNewline = len > 0 && text.charAt(len - 1) == '\n';
			String insertText = endsWithNewline ? "}" : lineSeparator + "}";
			Position insertPos = textDocument.positionAt(len);
			codeActions.add(CodeActionFactory.insert("Add closing '}'", insertPos, insertText, document, diagnostic,
					snippetSupported));
		} catch (BadLocationException e) {
			// Ignore if offsets are out of range.
		}
	}
}
