/*
 * Registers RNC support by building a new RNCTextDocumentService bound to the given language
 * server each time createService is called.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.AbstractTextDocumentService;
import org.eclipse.lemminx.ITextDocumentServiceContribution;
import org.eclipse.lemminx.XMLLanguageServer;

public class RNCTextDocumentServiceContribution implements ITextDocumentServiceContribution {

	@Override
	public AbstractTextDocumentService<?> createService(XMLLanguageServer xmlLanguageServer) {
		return new RNCTextDocumentService(xmlLanguageServer);
	}

}
