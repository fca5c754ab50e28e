/*
 * Adapts one Xerces attribute use to the content model's attribute interface. Name, namespace and
 * type come from the use's attribute declaration. Whether the attribute is required comes from the
 * use, and the default value checks the use before the declaration.
 */
package org.eclipse.lemminx.extensions.xsd.contentmodel;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;

/**
 * An attribute of an XML Schema element declaration: its use in the element's type.
 */
public class CMXSDAttributeDeclaration implements CMAttributeDeclaration {

	/**
	 * The use is kept rather than the bare declaration, because whether the attribute is required,
	 * and any local default or fixed value, belong to the use.
	 */
	private final XSAttributeUse use;

	public CMXSDAttributeDeclaration(XSAttributeUse use) {
		this.use = use;
	}

	@Override
	public String getLocalName() {
		return use.getAttrDeclaration().getName();
	}

	@Override
	public String getNamespace() {
		return use.getAttrDeclaration().getNamespace();
	}

	@Override
	public String getTypeName() {
		// Shares CMXSDDocument.getTypeName, so an anonymous restriction reports its nearest named
		// base, such as xs:string.
		return CMXSDDocument.getTypeName(use.getAttrDeclaration().getTypeDefinition());
	}

	/**
	 * Returns the default or fixed value of the use, else of the declaration.
	 */
	@Override
	public String getDefaultValue() {
		XSAttributeDeclaration declaration = use.getAttrDeclaration();
		// A default or fixed value on the use wins over the declaration's; when both have VC_NONE
		// the result is null.
		if (use.getConstraintType() != XSConstants.VC_NONE) {
			return use.getValueConstraintValue().getNormalizedValue();
		}
		return declaration.getConstraintType() != XSConstants.VC_NONE
				? declaration.getValueConstraintValue().getNormalizedValue()
				: null;
	}

	@Override
	public boolean isRequired() {
		return use.getRequired();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<String> getEnumerationValues(DOMElement element) {
		XSSimpleTypeDefinition type = use.getAttrDeclaration().getTypeDefinition();
		// Copies the enumeration into a new list on each call; a null type gives an empty list.
		return type != null ? new ArrayList<>(type.getLexicalEnumeration()) : new ArrayList<>();
	}
}
