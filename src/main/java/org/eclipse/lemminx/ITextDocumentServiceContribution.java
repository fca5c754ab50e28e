/*
 * Lets a separate module supply a document service; the server calls createService once per
 * contribution while it is constructed.
 */
package org.eclipse.lemminx;

/**
 * Contributes a document service for the documents of a language other than XML; contributions
 * are listed in {@code META-INF/services/org.eclipse.lemminx.ITextDocumentServiceContribution}.
 */
public interface ITextDocumentServiceContribution {

	AbstractTextDocumentService<?> createService(XMLLanguageServer xmlLanguageServer);
}
