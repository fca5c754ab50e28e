package org.eclipse.lemminx.extensions.generators.xml2dtd;

import org.eclipse.lemminx.extensions.generators.FileContentGeneratorSettings;

/**
 * Settings to generate a DTD from an XML document.
 */
public class DTDGeneratorSettings extends FileContentGeneratorSettings {
}
