/*
 * Builds quick fixes that replace the element at a diagnostic with each other name from a fixed
 * candidate array supplied by subclasses. doCodeAction finds the element at the diagnostic start
 * and works out which namespace prefix to reuse. For every candidate other than the current local
 * name, it asks buildReplacement for new markup that replaces the whole element. Whether the
 * client supports snippet edits decides whether that markup holds tab stops or empty attribute
 * values.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * RELAX NG quickfix to replace an element with another element.
 * <p>
 * Offers each element of the given element set except the one found,
 * e.g. when "text", "data" and "value" are in the set and "text" is found,
 * CodeActions "Replace with 'data'" and "Replace with 'value'" are created.
 * Subclasses provide the element set.
 */
public class RNGReplaceElementCodeAction implements ICodeActionParticipant {

    /**
     * Candidate local names, in the order the actions are offered; the entry equal to the current
     * element's local name is skipped.
     */
    private final String[] elements;

    public RNGReplaceElementCodeAction(String[] elements) {
        this.elements = elements;
    }

    @Override
    public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
        Diagnostic diagnostic = request.getDiagnostic();
        DOMDocument document = request.getDocument();
        Range diagnosticRange = diagnostic.getRange();
        try {
            int offset = document.offsetAt(diagnosticRange.getStart());
            DOMNode node = document.findNodeAt(offset);
            // Anything other than an element at the diagnostic start, including no node at all,
            // produces no actions.
            if (node == null || !node.isElement()) {
                return;
            }
            DOMElement element = (DOMElement) node;
            String tagName = element.getLocalName();
            if (tagName == null) {
                return;
            }
            String prefix = element.getPrefix();
            // An unprefixed element borrows its parent's prefix, so a bare text inside rng:choice
            // is replaced by rng:data, for example; if the parent has no prefix either, names stay
            // bare.
            if (prefix == null) {
                DOMElement parentElement = element.getParentElement();
                if (parentElement != null) {
                    prefix = parentElement.getPrefix();
                }
            }
            boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
            // The edit spans the element from its start offset to its end offset, so any children
            // are replaced along with it.
            Range elementRange = new Range(
                    document.positionAt(element.getStart()),
                    document.positionAt(element.getEnd()));
            for (String replacementElement : elements) {
                if (replacementElement.equals(tagName)) {
                    continue;
                }
                String replacement = buildReplacement(replacementElement, snippetSupport, prefix);
                CodeAction replaceAction = CodeActionFactory.replace(
                        "Replace with '" + replacementElement + "'",
                        elementRange,
                        replacement,
                        document.getTextDocument(),
                        diagnostic,
                        snippetSupport);
                codeActions.add(replaceAction);
            }
        } catch (BadLocationException e) {
            // do nothing
        }
    }

    /**
     * Produces the new markup for one candidate, qualified with the prefix. With snippet support,
     * $1 marks the first tab stop for the required attribute and $0 the final cursor; without it,
     * attributes are left empty. For example, ref with prefix rng yields <rng:ref name="$1" /> or
     * <rng:ref name="" />.
     */
    private static String buildReplacement(String el, boolean snippetSupport, String prefix) {
        String qn = qualify(el, prefix);
        // These three names are emitted as self-closing elements with no attributes in both modes.
        if (("empty".equals(el)) || ("text".equals(el)) || ("notAllowed".equals(el))) {
            return "<" + qn + " />";
        } else if ("nsName".equals(el)) {
            return snippetSupport ? "<" + qn + " ns=\"$1\" />" : "<" + qn + " ns=\"\" />";
        } else if ("name".equals(el)) {
            return snippetSupport ? "<" + qn + ">$1</" + qn + ">" : "<" + qn + "></" + qn + ">";
        } else if ("externalRef".equals(el)) {
            return snippetSupport? "<" + qn + " href=\"$1\" />" : "<" + qn + " href=\"\" />";
        } else if ("ref".equals(el) || "parentRef".equals(el)) {
            return snippetSupport ? "<" + qn + " name=\"$1\" />" : "<" + qn + " name=\"\" />";
        } else if ("element".equals(el) || "attribute".equals(el)) {
            // With snippets on, element and attribute put the cursor on its own line between the
            // tags; without snippets they stay on one line.
            return snippetSupport ? "<" + qn + " name=\"$1\">\n$0\n</" + qn + ">" : "<" + qn + " name=\"\"></" + qn + ">";
        } else if ("value".equals(el)) {
            return snippetSupport ? "<" + qn + " type=\"$1\">$0</" + qn + ">" : "<" + qn + " type=\"\"></" + qn + ">";
        } else if ("data".equals(el)) {
            return snippetSupport ? "<" + qn + " type=\"$1\" />" : "<" + qn + " type=\"\" />";
        } else if ("define".equals(el)) {
            return snippetSupport ? "<" + qn + " name=\"$1\">\n$0\n</" + qn + ">" : "<" + qn + " name=\"\"></" + qn + ">";
        } else if ("start".equals(el)) {
            return snippetSupport ? "<" + qn + ">\n$0\n</" + qn + ">" : "<" + qn + "></" + qn + ">";
        } else if ("include".equals(el)) {
            return snippetSupport ? "<" + qn + " href=\"$1\" />" : "<" + qn + " href=\"\" />";
        }
        // Any name not listed above gets an open and a close tag, with the cursor placed between
        // them.
        return snippetSupport ? "<" + qn + ">$0</" + qn + ">" : "<" + qn + "></" + qn + ">";
    }

    /**
     * A null prefix leaves the local name as it is; otherwise the result is prefix:localName.
     */
    private static String qualify(String localName, String prefix) {
        return prefix != null ? prefix + ":" + localName : localName;
    }
}
