package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.List;

import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.commons.SnippetsBuilder;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCKeywords;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;
import org.eclipse.lemminx.utils.StringUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * 'undefined pattern' code action: offers to rename to a similar visible
 * define, fix builtin pattern typos, or create a new define.
 *
 * <p>Generates the following quick-fixes:
 * <ul>
 *   <li>Did you mean X? — typo correction for visible defines</li>
 *   <li>Did you mean X? — typo correction for builtin patterns</li>
 *   <li>Create define &lt;name&gt; as element / attribute / pattern — new define</li>
 * </ul>
 */
public class undefined_patternCodeAction implements IRNCCodeActionParticipant {

	@Override
	public void doCodeAction(RNCDocument rncDocument, Diagnostic diagnostic, TextDocumentItem document,
			boolean snippetSupported, List<CodeAction> codeActions, IRNCDocumentProvider documentProvider,
			CancelChecker cancelChecker) {
		// Without a name in the diagnostic, neither a suggestion nor a define can be built.
		String name = RNCErrorCode.extractName(diagnostic);
		if (name == null) {
			return;
		}
		Range diagnosticRange = diagnostic.getRange();

		// Typo: Did you mean <actual>?
		if (rncDocument != null) {
			// Passing null with the provider collects defines visible across included documents
			// too.
			for (RNCDefine define : rncDocument.getAllVisibleDefines(null, documentProvider)) {
				String defineName = define.getName();
				// An exact match is skipped because it is the name already reported as undefined.
				if (defineName != null && !defineName.equals(name) && StringUtils.isSimilar(defineName, name)) {
					codeActions.add(CodeActionFactory.replace("Did you mean '" + defineName + "'?", diagnosticRange,
							defineName, document, diagnostic));
				}
			}
		}

		// Typo: Did you mean <builtin pattern>?
		for (String builtin : RNCKeywords.BUILTIN_PATTERNS) {
			if (!builtin.equals(name) && StringUtils.isSimilar(builtin, name)) {
				codeActions.add(CodeActionFactory.replace("Did you mean '" + builtin + "'?", diagnosticRange, builtin,
						document, diagnostic));
			}
		}

		// Quick-fix: create a missing define for the undefined pattern.
		if (rncDocument == null || (rncDocument.hasTopLevelPattern() && rncDocument.getStartDecl() == null)) {
			return;
		}
		CharSequence source = rncDocument.getSource();
		Position endPos = RNCPositionUtils.getEndOfDocumentPosition(source);
		// A newline is prepended only when the source does not already end with one, so each
		// define starts on its own line.
		String lastChar = RNCPositionUtils.endsWithNewline(source) ? "" : "\n";
		String lineSeparator = RNCPositionUtils.getLineSeparator(rncDocument.getTextDocument());

		// Create define: <name> = element <name> { ... }
		StringBuilder sb = new StringBuilder(lastChar);
		// The define name and the element name are both the undefined name. For "foo" this gives
		// "foo = element foo {", an indented body line, then "}".
		sb.append(name).append(" = element ").append(name).append(" {").append(lineSeparator).append("  ");
		if (snippetSupported) {
			SnippetsBuilder.tabstops(0, sb);
		}
		sb.append(lineSeparator).append("}").append(lineSeparator);
		codeActions.add(CodeActionFactory.insert("Create define '" + name + "' as element", endPos, sb.toString(),
				document, diagnostic, snippetSupported));

		// Create define: <name> = attribute <name> { text }
		sb.setLength(0);
		sb.append(lastChar).append(name).append(" = attribute ").append(name).append(" { ");
		if (snippetSupported) {
			// ${1:text} is offered as the default attribute content.
			SnippetsBuilder.placeholders(1, "text", sb);
		} else {
			sb.append("text");
		}
		sb.append(" }").append(lineSeparator);
		codeActions.add(CodeActionFactory.insert("Create define '" + name + "' as attribute", endPos, sb.toString(),
				document, diagnostic, snippetSupported));

		// Create define: <name> = <pattern>
		sb.setLength(0);
		sb.append(lastChar).append(name).append(" = ");
		if (snippetSupported) {
			// Without snippets, only "name = " is inserted, leaving the pattern to be typed.
			SnippetsBuilder.placeholders(1, "pattern", sb);
		}
		sb.append(lineSeparator);
		codeActions.add(CodeActionFactory.insert("Create define '" + name + "'", endPos, sb.toString(), document,
				diagnostic, snippetSupported));
	}
}
