package org.eclipse.lemminx.extensions.generators;

/**
 * The settings of a file content generation; their type picks the generator.
 */
public abstract class FileContentGeneratorSettings {
}
