/*
 * Lets services reach the documents the server has open, either by URI or all at once.
 */
package org.eclipse.lemminx.services;

import java.util.Collection;

import org.eclipse.lemminx.dom.DOMDocument;

/**
 * Gives the open XML documents.
 */
public interface IXMLDocumentProvider {

	/**
	 * Returns the open document of the URI, or null.
	 */
	DOMDocument getDocument(String uri);

	Collection<DOMDocument> getAllDocuments();
}
