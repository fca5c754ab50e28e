/*
 * Only the quick-fix title is set here; everything else comes from InsertAttributeCodeAction.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

import java.util.Collection;

import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.services.extensions.codeaction.InsertAttributeCodeAction;

public class MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIEDCodeAction extends InsertAttributeCodeAction {
	
	@Override
	protected String getCodeActionTitle(Collection<CMAttributeDeclaration> attributes) {
		// The title ignores the given attributes, so it stays the same however many are inserted.
		return "Insert required attributes";
	}

}
