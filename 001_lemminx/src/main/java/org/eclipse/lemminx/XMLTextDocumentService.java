package org.eclipse.lemminx;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;

/**
 * The document service of every XML-syntax document ({@code .xml}, {@code .xsd}, {@code .dtd},
 * {@code .rng}, catalogs...): documents that no contributed service takes.
 */
public class XMLTextDocumentService extends AbstractTextDocumentService<DOMDocument> {

	public XMLTextDocumentService(XMLLanguageServer xmlLanguageServer) {
		super(xmlLanguageServer, (document, cancelChecker) -> DOMParser.getInstance().parse(document));
	}

	@Override
	public boolean canHandle(String uri) {
		return true;
	}
}
