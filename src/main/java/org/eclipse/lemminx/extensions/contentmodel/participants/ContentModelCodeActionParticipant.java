/*
 * Registers the quick fixes for XML and DTD validation diagnostics by mapping each diagnostic code
 * to the code action that repairs it. The keys are XMLErrorCode.getCode values, the same Xerces
 * keys that XMLErrorCode.toRange uses to place those diagnostics. Several codes share one action
 * instance where the same repair fits. One action class is built twice with different text to
 * insert, and another once per external id kind.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants;

import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.AttDefaultInvalidCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.AttributeNotUniqueCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.ContentModelCloseParenCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.ContentSpecRequiredCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.EnumerationUnterminatedCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.ExternalIDorPublicIDRequiredCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.ExternalIdCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.IDDefaultTypeInvalidCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.LessthanInAttValueCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.MSG_CONTENT_INCOMPLETECodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.MSG_CONTENT_INVALIDCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.MSG_MARKUP_NOT_RECOGNIZED_IN_DTDCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIEDCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.MixedContentUnterminatedCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.NotationDeclTypeCodeAction;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.NotationNotDeclaredForEntityCodeAction;
import org.eclipse.lemminx.services.extensions.codeaction.CodeActionParticipantByCode;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;

/**
 * The quick fixes of the XML validation diagnostics: hands a diagnostic to the code action that
 * answers its code (the Xerces key).
 */
public class ContentModelCodeActionParticipant extends CodeActionParticipantByCode {

	/**
	 * Fills the inherited codeActions map once, at construction; dispatching a diagnostic to these
	 * actions by its code is left to CodeActionParticipantByCode.
	 */
	public ContentModelCodeActionParticipant() {
		codeActions.put(XMLErrorCode.MSG_ATT_DEFAULT_INVALID.getCode(), new AttDefaultInvalidCodeAction());
		codeActions.put(XMLErrorCode.AttributeNotUnique.getCode(), new AttributeNotUniqueCodeAction());
		// The two close-paren errors differ only in what is inserted: ')' ends a children content
		// model, and ')*' ends a mixed one.
		codeActions.put(XMLErrorCode.MSG_CLOSE_PAREN_REQUIRED_IN_CHILDREN.getCode(),
				new ContentModelCloseParenCodeAction(")", "Close with ')'"));
		codeActions.put(XMLErrorCode.MSG_CLOSE_PAREN_REQUIRED_IN_MIXED.getCode(),
				new ContentModelCloseParenCodeAction(")*", "Close with ')*'"));
		// Both errors concern a content specification that is missing or badly begun in an element
		// declaration, so one instance answers both.
		ICodeActionParticipant contentSpecRequired = new ContentSpecRequiredCodeAction();
		codeActions.put(XMLErrorCode.MSG_OPEN_PAREN_OR_ELEMENT_TYPE_REQUIRED_IN_CHILDREN.getCode(), contentSpecRequired);
		codeActions.put(XMLErrorCode.MSG_CONTENTSPEC_REQUIRED_IN_ELEMENTDECL.getCode(), contentSpecRequired);
		codeActions.put(XMLErrorCode.EnumerationUnterminated.getCode(), new EnumerationUnterminatedCodeAction());
		codeActions.put(XMLErrorCode.ExternalIDorPublicIDRequired.getCode(), new ExternalIDorPublicIDRequiredCodeAction());
		codeActions.put(XMLErrorCode.IDDefaultTypeInvalid.getCode(), new IDDefaultTypeInvalidCodeAction());
		codeActions.put(XMLErrorCode.LessthanInAttValue.getCode(), new LessthanInAttValueCodeAction());
		codeActions.put(XMLErrorCode.MSG_CONTENT_INCOMPLETE.getCode(), new MSG_CONTENT_INCOMPLETECodeAction());
		codeActions.put(XMLErrorCode.MSG_CONTENT_INVALID.getCode(), new MSG_CONTENT_INVALIDCodeAction());
		codeActions.put(XMLErrorCode.MSG_MARKUP_NOT_RECOGNIZED_IN_DTD.getCode(),
				new MSG_MARKUP_NOT_RECOGNIZED_IN_DTDCodeAction());
		codeActions.put(XMLErrorCode.MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIED.getCode(),
				new MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIEDCodeAction());
		codeActions.put(XMLErrorCode.MixedContentUnterminated.getCode(), new MixedContentUnterminatedCodeAction());
		// One action per external id kind: a missing quote or a missing space after SYSTEM gets
		// the SYSTEM fix, and the same two errors after PUBLIC get the PUBLIC fix.
		ICodeActionParticipant systemId = new ExternalIdCodeAction(ExternalIdCodeAction.Kind.SYSTEM);
		codeActions.put(XMLErrorCode.QuoteRequiredInSystemID.getCode(), systemId);
		codeActions.put(XMLErrorCode.SpaceRequiredAfterSYSTEM.getCode(), systemId);
		ICodeActionParticipant publicId = new ExternalIdCodeAction(ExternalIdCodeAction.Kind.PUBLIC);
		codeActions.put(XMLErrorCode.QuoteRequiredInPublicID.getCode(), publicId);
		codeActions.put(XMLErrorCode.SpaceRequiredAfterPUBLIC.getCode(), publicId);
		codeActions.put(XMLErrorCode.MSG_NOTATION_NOT_DECLARED_FOR_UNPARSED_ENTITYDECL.getCode(),
				new NotationNotDeclaredForEntityCodeAction());
		// <!NOTATION name> also gives ExternalIDorPublicIDRequired, which has the same fix
		codeActions.put(XMLErrorCode.MSG_SPACE_REQUIRED_AFTER_NOTATION_NAME_IN_NOTATIONDECL.getCode(),
				new NotationDeclTypeCodeAction());
	}
}
