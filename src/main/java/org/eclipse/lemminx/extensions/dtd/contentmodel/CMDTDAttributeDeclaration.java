/*
 * Exposes a Xerces XMLAttributeDecl through the CMAttributeDeclaration interface. Every getter
 * reads the declaration's name or simple type on each call, and nothing is cached.
 */
package org.eclipse.lemminx.extensions.dtd.contentmodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;

/**
 * An attribute definition of an {@code <!ATTLIST>}. Its name is the whole declared name (a DTD
 * has no namespaces).
 */
public class CMDTDAttributeDeclaration implements CMAttributeDeclaration {

	private final XMLAttributeDecl declaration;

	public CMDTDAttributeDeclaration(XMLAttributeDecl declaration) {
		this.declaration = declaration;
	}

	@Override
	public String getLocalName() {
		// rawname keeps any prefix, so a declared xml:lang is returned as xml:lang.
		return declaration.name.rawname;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	/**
	 * Returns the tokenized type (ID, IDREF, IDREFS, ENTITY, ENTITIES, NMTOKEN, NMTOKENS, NOTATION);
	 * null for CDATA, the plain string type, and for an enumeration, which has no type name.
	 */
	@Override
	public String getTypeName() {
		XMLSimpleType type = declaration.simpleType;
		// The list flag selects the plural form: an IDREF type with list set gives IDREFS.
		switch (type.type) {
		case XMLSimpleType.TYPE_ID:
			return "ID";
		case XMLSimpleType.TYPE_IDREF:
			return type.list ? "IDREFS" : "IDREF";
		case XMLSimpleType.TYPE_ENTITY:
			return type.list ? "ENTITIES" : "ENTITY";
		case XMLSimpleType.TYPE_NMTOKEN:
			return type.list ? "NMTOKENS" : "NMTOKEN";
		case XMLSimpleType.TYPE_NOTATION:
			return "NOTATION";
		default:
			return null;
		}
	}

	/**
	 * Returns the default or #FIXED value; Xerces keeps none for #IMPLIED and #REQUIRED.
	 */
	@Override
	public String getDefaultValue() {
		return declaration.simpleType.defaultValue;
	}

	@Override
	public boolean isRequired() {
		// Only #REQUIRED counts, so a #FIXED attribute is not required even though it has a value.
		return declaration.simpleType.defaultType == XMLSimpleType.DEFAULT_TYPE_REQUIRED;
	}

	@Override
	public Collection<String> getEnumerationValues(DOMElement element) {
		String[] values = declaration.simpleType.enumeration;
		// The values come from the declaration alone, in declared order. A declaration without an
		// enumeration gives an empty list.
		return values != null ? Arrays.asList(values) : Collections.emptyList();
	}
}
