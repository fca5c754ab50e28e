package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Inlay hints for .rnc files. Currently annotates each
 * <code>include "uri"</code> declaration whose target has a top-level
 * <code>start</code> declaration with the inherited start declaration.
 *
 * <p>Hint placement: at the end of the URI span. Hint text: the start
 * declaration text, with multi-line text truncated to the first line
 * plus an ellipsis.
 *
 * <p>Suppression: includes with a body that overrides the included
 * {@code start} are skipped (the override hides whatever the
 * inherited start would have shown).
 *
 * <p>The included file is resolved and parsed on each call via
 * {@link RNCIncludeUtils#resolveAndParse}.
 */
public class RNCInlayHints {

    /**
     * The cap includes the trailing ellipsis.
     */
    private static final int MAX_LABEL_LENGTH = 60;

    public List<InlayHint> getInlayHints(RNCDocument rncDocument, Range range) {
        // If this file declares its own start, validation uses it and any
        // includes' starts are inert (per RNC/RelaxNG schema semantics).
        // Suppress start-related hints entirely.
        if (rncDocument.getStartDecl() != null) {
            return Collections.emptyList();
        }

        List<RNCInclude> includes = rncDocument.getIncludes();
        if (includes.isEmpty()) {
            return Collections.emptyList();
        }

        TextDocument textDocument = rncDocument.getTextDocument();
        if (textDocument == null) {
            return Collections.emptyList();
        }

        List<InlayHint> hints = new ArrayList<>();
        String docUri = rncDocument.getUri();

        for (RNCInclude include : includes) {
            // Skip if this include overrides start itself
            // (a define named "start", or a start decl directly inside its
            // body) — the override hides the inherited start.
            if (include.hasBody() && include.getOverriddenNames().contains("start")) {
                continue;
            }

            // Resolve the include, parse it, read its top-level
            // start text if any.
            String inheritedStart = resolveInheritedStart(docUri, include);
            // Null covers both an include that cannot be resolved or parsed and a target with no
            // top-level start.
            if (inheritedStart == null) {
                continue;
            }

            // -1 means the URI span was never set, so there is no position to attach the hint to.
            int uriEnd = include.getUriEnd();
            if (uriEnd < 0) {
                continue;
            }

            try {
                Position pos = textDocument.positionAt(uriEnd);
                String label = truncate(inheritedStart);

                InlayHint hint = new InlayHint(pos, Either.forLeft(label));
                // Padding separates the hint from the closing quote of the URI.
                hint.setKind(InlayHintKind.Type);
                hint.setPaddingLeft(true);
                hints.add(hint);
            } catch (BadLocationException e) {
                // Safety: skip hint if position invalid
            }
        }

        return hints;
    }

    /**
     * Resolves the include URI, parses the target file, and returns its
     * top-level start text or null if the file cannot be parsed or has
     * no top-level start declaration.
     */
    private static String resolveInheritedStart(String documentUri, RNCInclude include) {
        // The target is resolved and parsed afresh on every call. Nothing is cached here.
        RNCDocument includedDoc = RNCIncludeUtils.resolveAndParse(include, documentUri);
        if (includedDoc == null) {
            return null;
        }
        RNCStart startDecl = includedDoc.getStartDecl();
        if (startDecl == null) {
            return null;
        }
        return startDecl.getText();
    }

    /**
     * Keeps only the first line, trimmed of trailing whitespace, and appends " …". The length cap
     * is applied afterwards. For example, a 70-character line becomes 59 characters plus "…", 60
     * in total.
     */
    private static String truncate(String text) {
        if (text == null) {
            return null;
        }
        int nl = text.indexOf('\n');
        if (nl >= 0) {
            text = text.substring(0, nl).stripTrailing() + " \u2026";
        }
        if (text.length() > MAX_LABEL_LENGTH) {
            text = text.substring(0, MAX_LABEL_LENGTH - 1) + "\u2026";
        }
        return text;
    }
}
