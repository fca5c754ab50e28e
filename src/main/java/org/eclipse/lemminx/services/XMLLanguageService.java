package org.eclipse.lemminx.services;

import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;

/**
 * The XML language service: the registry of the extensions and of what they contribute.
 */
public class XMLLanguageService extends XMLExtensionsRegistry {
}
