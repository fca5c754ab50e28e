package org.eclipse.lemminx.extensions.generators.xml2xsd;

import org.eclipse.lemminx.extensions.generators.FileContentGeneratorSettings;

/**
 * Settings to generate an XML Schema from an XML document.
 */
public class XMLSchemaGeneratorSettings extends FileContentGeneratorSettings {
}
