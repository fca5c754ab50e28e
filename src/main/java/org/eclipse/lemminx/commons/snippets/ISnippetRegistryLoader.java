/*
 * Lets a registry pull in a language's default snippets: the registry keeps only the loaders whose
 * language id equals its own and calls load on each, passing itself.
 */
package org.eclipse.lemminx.commons.snippets;

/**
 * Contributes snippets to the registry of one language. Loaders are found with
 * {@link java.util.ServiceLoader} (META-INF/services/org.eclipse.lemminx.commons.snippets.ISnippetRegistryLoader).
 */
public interface ISnippetRegistryLoader {

	/**
	 * Returns the id of the language whose registry this loader fills, for example "rnc".
	 */
	String getLanguageId();

	/**
	 * An exception thrown here is logged by the registry, and the remaining loaders still run.
	 */
	void load(SnippetRegistry registry) throws Exception;
}
