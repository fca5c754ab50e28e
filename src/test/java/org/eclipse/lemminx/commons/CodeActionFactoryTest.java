/*
 * Checks the quick fixes CodeActionFactory builds for a small document: where each edit goes,
 * which document version it targets, and whether its text is a plain edit or a snippet edit.
 * documentEdit unwraps the single document change that every action here must hold.
 */
package org.eclipse.lemminx.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SnippetTextEdit;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;

/**
 * The quick fixes the factory builds: a plain edit, or a snippet edit when snippets are on.
 */
public class CodeActionFactoryTest {

	/**
	 * The edit's text document is expected to carry back version 3 and this URI.
	 */
	private final TextDocumentItem document = new TextDocumentItem("file:///a.rnc", "rnc", 3, "a = ");
	private final Diagnostic diagnostic = new Diagnostic(new Range(new Position(0, 0), new Position(0, 1)), "x");
	/**
	 * The end of "a = ", where the inserts go.
	 */
	private final Position end = new Position(0, 4);

	@Test
	public void plainAndSnippetEdits() {
		TextDocumentEdit plain = documentEdit(CodeActionFactory.insert("Add", end, "text", document, diagnostic));
		assertEquals(3, plain.getTextDocument().getVersion());
		assertEquals("file:///a.rnc", plain.getTextDocument().getUri());
		TextEdit edit = plain.getEdits().get(0).getLeft();
		assertEquals("text", edit.getNewText());
		// An insert replaces an empty range at the given position.
		assertEquals(new Range(end, end), edit.getRange());

		// The extra true asks for a snippet edit, so the text keeps its placeholders.
		CodeAction snippetAction = CodeActionFactory.insert("Add", end, "${1:name}$0", document, diagnostic, true);
		assertEquals(CodeActionKind.QuickFix, snippetAction.getKind());
		assertEquals(List.of(diagnostic), snippetAction.getDiagnostics());
		List<Either<TextEdit, SnippetTextEdit>> edits = documentEdit(snippetAction).getEdits();
		// The snippet comes as the right side of the Either, with the kind "snippet".
		assertTrue(edits.get(0).isRight());
		assertEquals("snippet", edits.get(0).getRight().getSnippet().getKind());
		assertEquals("${1:name}$0", edits.get(0).getRight().getSnippet().getValue());
	}

	@Test
	public void replaceAtEditsEveryRange() {
		Range other = new Range(new Position(1, 0), new Position(1, 1));
		List<Either<TextEdit, SnippetTextEdit>> edits = documentEdit(CodeActionFactory.replaceAt("Rename", "b",
				document, diagnostic, List.of(diagnostic.getRange(), other), false)).getEdits();
		assertEquals(2, edits.size());
		assertEquals(other, edits.get(1).getLeft().getRange());
		// Each $, } and backslash gets a backslash in front of it, so a$1}\ becomes a\$1\}\\.
		assertEquals("a\\$1\\}\\\\", CodeActionFactory.escapeSnippetText("a$1}\\"));
	}

	private static TextDocumentEdit documentEdit(CodeAction action) {
		// Exactly one document change is expected, and it must be a text document edit (the left
		// side) rather than a resource operation.
		assertEquals(1, action.getEdit().getDocumentChanges().size());
		return action.getEdit().getDocumentChanges().get(0).getLeft();
	}
}
