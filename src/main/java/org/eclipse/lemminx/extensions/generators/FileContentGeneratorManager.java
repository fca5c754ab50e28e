/*
 * Sends a generation request to one of four grammar generators, chosen by the runtime class of the
 * settings object. Each generator is created once with the manager and reused for every request.
 */
package org.eclipse.lemminx.extensions.generators;

import java.util.Map;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.generators.xml2dtd.DTDGeneratorSettings;
import org.eclipse.lemminx.extensions.generators.xml2dtd.XML2DTDGenerator;
import org.eclipse.lemminx.extensions.generators.xml2relaxng.RelaxNGGeneratorSettings;
import org.eclipse.lemminx.extensions.generators.xml2relaxng.XML2RelaxNGGenerator;
import org.eclipse.lemminx.extensions.generators.xml2rnc.RelaxNGCompactGeneratorSettings;
import org.eclipse.lemminx.extensions.generators.xml2rnc.XML2RelaxNGCompactGenerator;
import org.eclipse.lemminx.extensions.generators.xml2xsd.XML2XMLSchemaGenerator;
import org.eclipse.lemminx.extensions.generators.xml2xsd.XMLSchemaGeneratorSettings;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Generates file contents (grammars from an XML document) with the generator that the type of
 * the generator settings picks; a component of the registry.
 */
public class FileContentGeneratorManager {

	/**
	 * Keys are exact classes, so the lookup by getClass finds a generator only for these four
	 * settings classes and not for their subclasses.
	 */
	private final Map<Class<?>, AbstractXML2GrammarGenerator<?>> generators = Map.of(
			XMLSchemaGeneratorSettings.class, new XML2XMLSchemaGenerator(),
			DTDGeneratorSettings.class, new XML2DTDGenerator(),
			RelaxNGGeneratorSettings.class, new XML2RelaxNGGenerator(),
			RelaxNGCompactGeneratorSettings.class, new XML2RelaxNGCompactGenerator());

	@SuppressWarnings("unchecked")
	public <T extends FileContentGeneratorSettings> String generate(DOMDocument document,
			SharedSettings sharedSettings, T generatorSettings, CancelChecker cancelChecker)
			throws BadLocationException {
		// The unchecked cast holds because each map entry pairs a settings class with the
		// generator whose type parameter is that same class.
		AbstractXML2GrammarGenerator<T> generator = (AbstractXML2GrammarGenerator<T>) generators
				.get(generatorSettings.getClass());
		return generator.generate(document, sharedSettings, generatorSettings, cancelChecker);
	}
}
