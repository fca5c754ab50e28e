package org.eclipse.lemminx.extensions.generators.xml2relaxng;

import org.eclipse.lemminx.extensions.generators.FileContentGeneratorSettings;

/**
 * Settings to generate a RELAX NG (XML syntax) grammar from an XML document.
 */
public class RelaxNGGeneratorSettings extends FileContentGeneratorSettings {
}
