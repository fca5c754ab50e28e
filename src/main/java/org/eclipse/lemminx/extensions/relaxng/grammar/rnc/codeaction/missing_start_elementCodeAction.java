/*
 * Offers one quick-fix per distinct define name, each inserting a start declaration that points at
 * that define. Every fix inserts at column 0 of the diagnostic's start line, so the existing text
 * on that line moves down below the new declaration.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * 'missing start element' code action: offers to add
 * 'start = &lt;decl_name&gt;' for each define found.
 */
public class missing_start_elementCodeAction implements IRNCCodeActionParticipant {

	@Override
	public void doCodeAction(RNCDocument rncDocument, Diagnostic diagnostic, TextDocumentItem document,
			boolean snippetSupported, List<CodeAction> codeActions, IRNCDocumentProvider documentProvider,
			CancelChecker cancelChecker) {
		// Without a parsed document there are no defines to offer, so no actions are added.
		if (rncDocument == null)
			return;

		String lineSeparator = RNCPositionUtils.getLineSeparator(rncDocument.getTextDocument());
		List<RNCDefine> defines = rncDocument.getDefines();
		Set<String> seen = new HashSet<>();
		for (RNCDefine define : defines) {
			String defineName = define.getName();
			// HashSet.add returns false for a name already seen, so two defines both named "foo"
			// give only one action; null names are skipped before reaching the set.
			if (defineName != null && seen.add(defineName)) {
				// Two separators leave a blank line after the declaration, e.g. "start = foo\n\n"
				// ahead of the moved text.
				String insertText = "start = " + defineName + lineSeparator + lineSeparator;
				// Insert at the start of the diagnostic's line
				Position insertPos = new Position(
						diagnostic.getRange().getStart().getLine(), 0);
				codeActions.add(CodeActionFactory.insert("Add 'start = " + defineName + "'", insertPos, insertText,
						document, diagnostic));
			}
		}
	}
}
