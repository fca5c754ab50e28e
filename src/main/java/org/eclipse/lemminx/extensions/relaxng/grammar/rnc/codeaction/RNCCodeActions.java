/*
 * Builds the code actions for an RNC document. Each diagnostic with a string code goes to the
 * participant registered for that code. When the request carries no diagnostics, the
 * extract-define refactoring is tried on the selection instead. The participants are created once
 * per instance and kept in a map keyed by error code, so each code has at most one participant,
 * and a later put for the same code replaces the earlier one.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

public class RNCCodeActions {

	private final Map<String, IRNCCodeActionParticipant> codeActionParticipants;
	private final extract_defineCodeAction extractDefine;
	private final IRNCDocumentProvider documentProvider;

	public RNCCodeActions(IRNCDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
		this.codeActionParticipants = new HashMap<>();
		registerCodeActionParticipants(codeActionParticipants);
		this.extractDefine = new extract_defineCodeAction();
	}

	/**
	 * Keys are the string codes of the validator's error codes. A diagnostic whose code matches
	 * none of them gets no quick fix.
	 */
	private static void registerCodeActionParticipants(Map<String, IRNCCodeActionParticipant> codeActions) {
		codeActions.put(RNCErrorCode.UnclosedBlock.getCode(), new unclosed_blockCodeAction());
		codeActions.put(RNCErrorCode.MissingOpenBrace.getCode(), new missing_open_braceCodeAction());
		codeActions.put(RNCErrorCode.MissingAssign.getCode(), new missing_assignCodeAction());
		codeActions.put(RNCErrorCode.MissingUri.getCode(), new missing_uriCodeAction());
		codeActions.put(RNCErrorCode.MissingName.getCode(), new missing_nameCodeAction());
		codeActions.put(RNCErrorCode.UndefinedPattern.getCode(), new undefined_patternCodeAction());
		codeActions.put(RNCErrorCode.MissingPattern.getCode(), new missing_patternCodeAction());
		codeActions.put(RNCErrorCode.MissingStartElement.getCode(), new missing_start_elementCodeAction());
		codeActions.put(RNCErrorCode.IncludeNotOverriding.getCode(), new include_not_overridingCodeAction());
	}

	public List<CodeAction> doCodeActions(RNCDocument rncDocument, Range range, CodeActionContext context,
			boolean snippetSupported, boolean resolveSupported, CancelChecker cancelChecker) {
		List<CodeAction> actions = new ArrayList<>();

		if (context.getDiagnostics() != null) {
			// Only the URI and version come from the real document; every participant gets empty
			// text here.
			TextDocumentItem document = new TextDocumentItem(rncDocument.getTextDocument().getUri(), "rnc",
					rncDocument.getTextDocument().getVersion(), "");
			for (Diagnostic diag : context.getDiagnostics()) {
				// Codes sent as numbers (the right side of the Either) are skipped, because the
				// map is keyed only by strings.
				if (diag.getCode() != null && diag.getCode().isLeft()) {
					IRNCCodeActionParticipant participant = codeActionParticipants.get(diag.getCode().getLeft());
					if (participant != null) {
						participant.doCodeAction(rncDocument, diag, document, snippetSupported, actions,
								documentProvider, cancelChecker);
					}
				}
			}
		}

		// extract_define is offered for selection (when no diagnostic is present)
		if (context.getDiagnostics() == null || context.getDiagnostics().isEmpty()) {
			// A null list and an empty list both count as no diagnostics. With one or more
			// diagnostics, extract-define is not offered, even when none of them matched a
			// participant.
			extractDefine.doCodeAction(rncDocument, range, snippetSupported, resolveSupported, actions);
		}

		return actions;
	}

	/**
	 * Every resolve request is passed to extract-define, whichever action it came from.
	 */
	public CodeAction resolveCodeAction(RNCDocument rncDocument, CodeAction unresolved, boolean snippetSupported) {
		return extractDefine.resolveCodeAction(rncDocument, unresolved, snippetSupported);
	}
}
