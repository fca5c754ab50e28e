/*
 * Describes one code action request: the diagnostic being answered, its parsed document and the
 * shared settings. Extending IComponentProvider lets a participant look up registry components
 * such as ContentModelManager.
 */
package org.eclipse.lemminx.services.extensions.codeaction;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.contentmodel.generator.XMLElementGenerator;
import org.eclipse.lemminx.services.extensions.IComponentProvider;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Diagnostic;

/**
 * A code action request on an XML document, for one of the diagnostics it gives.
 */
public interface ICodeActionRequest extends IComponentProvider {

	/**
	 * The single diagnostic this request is about; participants read its range and code.
	 */
	Diagnostic getDiagnostic();

	DOMDocument getDocument();

	SharedSettings getSharedSettings();

	/**
	 * Returns a generator of XML text that follows the client's snippet support and the formatting
	 * settings.
	 */
	XMLElementGenerator getXMLGenerator();
}
