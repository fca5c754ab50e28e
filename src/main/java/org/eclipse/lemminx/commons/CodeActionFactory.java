/*
 * Every overload funnels into replaceAt: insert uses an empty range at the position, replace
 * passes a single range, and remove passes an empty replacement text. replaceAt wraps the edits in
 * one TextDocumentEdit tied to the document's URI and version, attaches it to a quick-fix action
 * together with the single diagnostic, and returns that action.
 */
package org.eclipse.lemminx.commons;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Diagnostic;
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
 * Builds quick fixes: a code action of kind quickfix carrying the diagnostic it fixes and one
 * document edit. With the snippet flag the new text is a snippet ($0, ${1:name}...) sent as
 * snippet edits; without it the text is inserted as written.
 */
public class CodeActionFactory {

	private CodeActionFactory() {
	}

	public static CodeAction insert(String title, Position position, String insertText, TextDocumentItem document,
			Diagnostic diagnostic) {
		return insert(title, position, insertText, document, diagnostic, false);
	}

	public static CodeAction insert(String title, Position position, String insertText, TextDocumentItem document,
			Diagnostic diagnostic, boolean snippet) {
		return replace(title, new Range(position, position), insertText, document, diagnostic, snippet);
	}

	public static CodeAction replace(String title, Range range, String replaceText, TextDocumentItem document,
			Diagnostic diagnostic) {
		return replace(title, range, replaceText, document, diagnostic, false);
	}

	public static CodeAction replace(String title, Range range, String replaceText, TextDocumentItem document,
			Diagnostic diagnostic, boolean snippet) {
		return replaceAt(title, replaceText, document, diagnostic, Collections.singletonList(range), snippet);
	}

	/**
	 * Replaces each of the ranges with the same text, in one action.
	 */
	public static CodeAction replaceAt(String title, String replaceText, TextDocumentItem document,
			Diagnostic diagnostic, Collection<Range> ranges, boolean snippet) {
		// Each range gets its own edit with the same text, in the collection's order; with snippet
		// set they become SnippetTextEdits whose value kind is snippet, otherwise plain TextEdits.
		List<Either<TextEdit, SnippetTextEdit>> edits = ranges.stream()
				.map(range -> snippet
						? Either.<TextEdit, SnippetTextEdit>forRight(
								new SnippetTextEdit(range, new StringValue("snippet", replaceText)))
						: Either.<TextEdit, SnippetTextEdit>forLeft(new TextEdit(range, replaceText)))
				.collect(Collectors.toList());
		// The version ties the edit to the text it was computed for; under LSP the client should
		// not apply it to a document whose version has changed.
		VersionedTextDocumentIdentifier identifier = new VersionedTextDocumentIdentifier(document.getUri(),
				document.getVersion());
		TextDocumentEdit documentEdit = new TextDocumentEdit(identifier, edits);
		CodeAction codeAction = new CodeAction(title);
		codeAction.setKind(CodeActionKind.QuickFix);
		codeAction.setDiagnostics(Collections.singletonList(diagnostic));
		// The edit goes in documentChanges rather than the changes map, since only a
		// TextDocumentEdit carries a version and snippet edits.
		codeAction.setEdit(new WorkspaceEdit(Collections.singletonList(Either.forLeft(documentEdit))));
		return codeAction;
	}

	public static CodeAction remove(String title, Range range, TextDocumentItem document, Diagnostic diagnostic) {
		return replace(title, range, "", document, diagnostic);
	}

	/**
	 * Escapes the characters that have a meaning in a snippet ('\', '$' and '}'), so the text is
	 * inserted as written.
	 */
	public static String escapeSnippetText(String text) {
		// The backslash is escaped first, so the backslashes added for '$' and '}' are not
		// doubled: x\y$ becomes x\\y\$.
		return text.replace("\\", "\\\\").replace("$", "\\$").replace("}", "\\}");
	}
}
