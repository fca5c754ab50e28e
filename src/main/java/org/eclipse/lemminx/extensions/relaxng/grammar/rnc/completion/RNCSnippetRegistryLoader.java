/*
 * Supplies RNC snippets under the language id "rnc" by registering the JSON resource that sits
 * beside this class on the classpath.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.completion;

import org.eclipse.lemminx.commons.snippets.ISnippetRegistryLoader;
import org.eclipse.lemminx.commons.snippets.SnippetRegistry;

/**
 * Default RNC snippet registry loader loading snippets from bundled
 * {@code new-rnc-snippets.json}.
 */
public class RNCSnippetRegistryLoader implements ISnippetRegistryLoader {

	@Override
	public String getLanguageId() {
		return "rnc";
	}

	@Override
	public void load(SnippetRegistry registry) throws Exception {
		// The resource is resolved relative to this class's package.
		registry.registerSnippets(RNCSnippetRegistryLoader.class.getResourceAsStream("new-rnc-snippets.json"));
	}
}
