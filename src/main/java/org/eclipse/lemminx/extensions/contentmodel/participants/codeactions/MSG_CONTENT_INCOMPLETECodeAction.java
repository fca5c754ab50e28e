/*
 * Fills an element whose content is incomplete with generated child elements. The node is looked
 * up one character past the diagnostic start, and a non-empty element is handed over to
 * MSG_CONTENT_INVALIDCodeAction. An empty one gets two replacements, one with all expected
 * children and one with only the required ones, both built by the request's XML generator from the
 * content model. A self-closed element is first turned into a start and end tag pair around the
 * generated content.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.extensions.contentmodel.generator.XMLElementGenerator;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionRequest;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

public class MSG_CONTENT_INCOMPLETECodeAction implements ICodeActionParticipant {

	@Override
	public void doCodeAction(ICodeActionRequest request, List<CodeAction> codeActions, CancelChecker cancelChecker) {
		DOMDocument document = request.getDocument();
		Diagnostic diagnostic = request.getDiagnostic();
		try {
			Range diagnosticRange = diagnostic.getRange();
			// The lookup uses the offset one past the diagnostic start, e.g. the 'c' of <cmd when
			// the range begins at its '<'.
			int startOffset = document.offsetAt(diagnosticRange.getStart()) + 1;
			DOMNode node = document.findNodeAt(startOffset);
			if (node == null || !node.isElement()) {
				return;
			}
			DOMElement element = (DOMElement) node;
			// The delegate receives the same request and list, so its actions are added directly
			// and nothing further is generated here.
			if (!element.isEmpty()) {
				MSG_CONTENT_INVALIDCodeAction delegate = new MSG_CONTENT_INVALIDCodeAction();
				delegate.doCodeAction(request, codeActions, cancelChecker);
				return;
			}

			XMLElementGenerator generator = request.getXMLGenerator();
			String insertStrAll = generator
					.generateMissingElements(request.getComponent(ContentModelManager.class),
							element, false);
			String insertStrRequired = generator.generateMissingElements(
					request.getComponent(ContentModelManager.class), element, true);

			boolean snippetSupport = request.getSharedSettings().getWorkspaceSettings().isSnippetEditSupported();

			Range targetRange;
			if (element.isSelfClosed()) {
				// <cmd /> -> <cmd>...</cmd>: replace "/>" and a space right before it
				int replaceStart = element.getEnd() - 2; // before />
				String text = document.getText();
				if (replaceStart > 0 && text.charAt(replaceStart - 1) == ' ') {
					replaceStart--; // include preceding space before /
				}
				targetRange = new Range(document.positionAt(replaceStart), document.positionAt(element.getEnd()));
				String endTag = "</" + element.getTagName() + ">";
				insertStrAll = ">" + insertStrAll + endTag;
				insertStrRequired = ">" + insertStrRequired + endTag;
			} else {
				// For an empty element written with both tags, the range runs from one past the
				// start tag close offset to the end tag open offset. Only the content between the
				// tags is replaced, e.g. the empty span in <cmd></cmd>.
				Position childElementPositionStartTag = document.positionAt(element.getStartTagCloseOffset() + 1);
				Position childElementPositionEndTag = document.positionAt(element.getEndTagOpenOffset());
				targetRange = new Range(childElementPositionStartTag, childElementPositionEndTag);
			}

			// Both actions share the same target range, and the all-elements action is listed
			// first.
			codeActions.add(CodeActionFactory.replace("Insert all expected elements", targetRange, insertStrAll,
					document.getTextDocument(), diagnostic, snippetSupport));
			codeActions.add(CodeActionFactory.replace("Insert only required elements", targetRange, insertStrRequired,
					document.getTextDocument(), diagnostic, snippetSupport));
		} catch (BadLocationException e) {
			//
		}
	}
}
