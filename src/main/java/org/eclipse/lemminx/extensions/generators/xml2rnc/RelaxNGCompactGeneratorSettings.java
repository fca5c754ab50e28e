package org.eclipse.lemminx.extensions.generators.xml2rnc;

import org.eclipse.lemminx.extensions.generators.FileContentGeneratorSettings;

/**
 * Settings to generate a RELAX NG compact grammar from an XML document.
 */
public class RelaxNGCompactGeneratorSettings extends FileContentGeneratorSettings {
}
