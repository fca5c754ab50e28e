/*
 * Offers quick fixes for an attribute value flagged by a diagnostic, replacing it with each other
 * value the grammar allows for that attribute. It maps the diagnostic start to the attribute
 * there, asks the content model manager for the grammars bound to the owning element, and turns
 * each enumerated value of a matching attribute declaration into a replace action on the
 * diagnostic range.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng.codeaction;

import java.util.Collection;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.CMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * RELAX NG replace datatype code action participant.
 * <p>
 * Offers to replace the wrong datatype by the allowed ones.
 */
public class RNGReplaceDatatypeCodeAction implements ICodeActionParticipant  {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		Diagnostic diagnostic = request.getDiagnostic();
        DOMDocument document = request.getDocument();
        Range diagnosticRange = diagnostic.getRange();
        try {
            // The diagnostic start must fall inside an attribute; when no attribute is found
            // there, no action is offered.
            int offset = document.offsetAt(diagnosticRange.getStart());
            DOMAttr attr = document.findAttrAt(offset);
            if (attr == null) {
            	return;
            }
            DOMElement element = attr.getOwnerElement();
            ContentModelManager contentModelManager = request.getComponent(ContentModelManager.class);
            Collection<CMDocument> cmDocuments = contentModelManager.findCMDocument(element);
            // Every grammar bound to the element is searched, so each one that declares the
            // attribute adds its own set of actions.
            for (CMDocument cmDocument : cmDocuments) {
                CMAttributeDeclaration cmAttribute = cmDocument.findCMAttribute(attr);
                if (cmAttribute != null) {
                    // The allowed values come from the attribute declaration's enumeration for
                    // this element; an empty collection yields no actions.
                    Collection<String> types = cmAttribute.getEnumerationValues(element);
                    boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();
                    String currentType = attr.getValue();
                    for (String type : types) {
                    	// The value already present is skipped, so a replacement that changes
                    	// nothing is never offered.
                    	if (type.equals(currentType)) {
                    		continue;
                    	}
                		// The replacement carries its own double quotes, so the diagnostic range
                		// is taken to span the quoted value: an allowed type int becomes "int".
                		String replacement = "\"" + type + "\"";
                        CodeAction replaceAction = CodeActionFactory.replace("Replace with '" + type + "'", diagnosticRange, replacement, document.getTextDocument(), diagnostic, snippetSupport);
                        codeActions.add(replaceAction);
                    }
                }
            }
        } catch (BadLocationException e) {
            // do nothing
        }
	}

}
