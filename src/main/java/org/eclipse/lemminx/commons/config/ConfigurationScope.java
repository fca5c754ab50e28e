package org.eclipse.lemminx.commons.config;

/**
 * Configuration type used to know to which level the field needs to be retrieved:
 *
 * <ul>
 *     <li>
 *         GLOBAL: the field applies at the global level.
 *     </li>
 *     <li>
 *         RESOURCE: the field applies at the resource level.
 *     </li>
 * </ul>
 */
public enum ConfigurationScope {
	/**
	 * ConfigurationField collects a field when the Scope annotation is present, whichever of these
	 * values it names.
	 */
	GLOBAL,
	RESOURCE;
}
