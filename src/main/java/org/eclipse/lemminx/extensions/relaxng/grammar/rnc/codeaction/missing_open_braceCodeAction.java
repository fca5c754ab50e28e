/*
 * Quick fix for a missing opening brace that inserts text at the end of the diagnostic range. The
 * whole source is scanned for a '}' that no '{' opens from the insertion point onward. If there is
 * one, only an opening brace is inserted, so that stray '}' closes the new block. Otherwise a
 * complete empty block ' { }' is inserted.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

public class missing_open_braceCodeAction implements IRNCCodeActionParticipant {

    @Override
    public void doCodeAction(RNCDocument rncDocument, Diagnostic diagnostic, TextDocumentItem document,
            boolean snippetSupported, List<CodeAction> codeActions, IRNCDocumentProvider documentProvider,
            CancelChecker cancelChecker) {
        Position insertPos = diagnostic.getRange().getEnd();
        String text = computeInsertText(rncDocument, insertPos);
        codeActions.add(CodeActionFactory.insert("Add '{ }'", insertPos, text, document, diagnostic, snippetSupported));
    }

    private static String computeInsertText(RNCDocument rncDocument, Position pos) {
        try {
            CharSequence source = rncDocument.getSource();
            int offset = rncDocument.getTextDocument().offsetAt(pos);

            if (!hasUnmatchedClosingBrace(source, offset)) {
                return " { }";
            }

            // For "element a }" with the insertion point after 'a', the next character is a space,
            // so ' {' is inserted, giving "element a { }". Without that space, ' { ' would be
            // inserted so the brace stays apart from the '}'.
            boolean hasSpaceAfter = offset < source.length() && source.charAt(offset) == ' ';
            return hasSpaceAfter ? " {" : " { ";
        } catch (BadLocationException e) {
            // If the position cannot be mapped to an offset, the full empty block is used.
            return " { }";
        }
    }

    /**
     * Checks whether source contains a `}` without a preceding unmatched `{`
     * starting from the given offset.
     */
    private static boolean hasUnmatchedClosingBrace(CharSequence source, int offset) {
        // depth starts at the blocks still open at the offset, whose '}' is not stray; a '}' at
        // depth 0 closes nothing. "{ } }" returns true at the third brace.
        int depth = 0;
        for (int i = 0; i < offset; i++) {
            char ch = source.charAt(i);
            // Counts the blocks still open at the offset. A '}' that would take depth below zero
            // is ignored, so stray closers before the offset cannot cancel out an opener.
            depth += ch == '{' ? 1 : ch == '}' && depth > 0 ? -1 : 0;
        }
        for (int i = offset; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                // At depth 0 this '}' closes no block opened earlier, so it is the brace the
                // inserted '{' will pair with.
                if (depth == 0) {
                    return true;
                }
                depth--;
            }
        }
        return false;
    }
}
