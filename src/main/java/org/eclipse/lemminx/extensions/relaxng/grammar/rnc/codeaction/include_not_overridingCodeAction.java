package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.List;

import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;
import org.eclipse.lemminx.utils.StringUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * For a name in an include body that the included grammar does not declare, offers 'start' and the
 * included grammar's define names as replacements.
 */
public class include_not_overridingCodeAction implements IRNCCodeActionParticipant {

    @Override
    public void doCodeAction(RNCDocument rncDocument, Diagnostic diagnostic, TextDocumentItem document,
            boolean snippetSupported, List<CodeAction> codeActions, IRNCDocumentProvider documentProvider,
            CancelChecker cancelChecker) {
        String name = RNCErrorCode.extractName(diagnostic);
        if (name == null || rncDocument == null) {
            return;
        }

        Range diagnosticRange = diagnostic.getRange();

        for (RNCInclude include : rncDocument.getIncludes()) {
            // Only the include whose body defines the name is the one the diagnostic refers to.
            if (!include.hasBody() || !include.getOverriddenNames().contains(name)) {
                continue;
            }
            // The included grammar is resolved against this document's URI; an include the
            // provider has no document for is skipped.
            String resolvedUri = RNCIncludeUtils.resolveUri(include, rncDocument.getUri());
            RNCDocument includedDoc = documentProvider.getDocument(resolvedUri);
            if (includedDoc == null) {
                continue;
            }

            RNCStart startDecl = includedDoc.getStartDecl();

            // "Did you mean 'start'?"
            if (startDecl != null && !"start".equals(name) && StringUtils.isSimilar("start", name)) {
                codeActions.add(CodeActionFactory.replace("Did you mean 'start'?", diagnosticRange, "start", document,
                        diagnostic));
            }

            // "Did you mean 'element'?" - check defines for similar names
            for (RNCDefine def : includedDoc.getDefines()) {
                String defineName = def.getName();
                if (defineName != null && !defineName.equals(name) && StringUtils.isSimilar(defineName, name)) {
                    codeActions.add(CodeActionFactory.replace("Did you mean '" + defineName + "'?", diagnosticRange,
                            defineName, document, diagnostic));
                }
            }

            // "Replace with 'start'" if the included grammar declares it
            if (startDecl != null && !"start".equals(name) && !StringUtils.isSimilar("start", name)) {
                codeActions.add(CodeActionFactory.replace("Replace with 'start'", diagnosticRange, "start", document,
                        diagnostic));
            }

            // "Replace with 'element'" for each define
            for (RNCDefine def : includedDoc.getDefines()) {
                String defineName = def.getName();
                // Skip if already added as "Did you mean"
                if (defineName != null && !defineName.equals(name) && !StringUtils.isSimilar(defineName, name)) {
                    codeActions.add(CodeActionFactory.replace("Replace with '" + defineName + "'", diagnosticRange,
                            defineName, document, diagnostic));
                }
            }

            // Only the first include whose body defines the name and whose grammar is loaded
            // contributes.
            return; // stop after the first included grammar
        }
    }
}
