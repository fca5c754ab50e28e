package org.eclipse.lemminx.extensions.contentmodel.participants.codeactions;

/**
 * remove attribute codeAction participant for XML attributes that are not unique
 *
 */
public class AttributeNotUniqueCodeAction extends RemoveAttributeCodeAction {

}
