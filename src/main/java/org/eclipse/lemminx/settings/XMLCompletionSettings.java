/*
 * Answers feature questions about the client's completion support from the lsp4j capabilities
 * handed to setCapabilities; every query returns false until they are set or when the completion
 * item part is missing.
 */
package org.eclipse.lemminx.settings;

import java.util.List;

import org.eclipse.lsp4j.CompletionCapabilities;

/**
 * What the client's completion supports: snippets and documentation markup kinds.
 */
public class XMLCompletionSettings {

	/**
	 * Transient, so neither Java serialization nor Gson's JSON mapping touches it; only
	 * setCapabilities fills it.
	 */
	private transient CompletionCapabilities capabilities;

	public void setCapabilities(CompletionCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public boolean isCompletionSnippetsSupported() {
		return capabilities != null && capabilities.getCompletionItem() != null
				&& Boolean.TRUE.equals(capabilities.getCompletionItem().getSnippetSupport());
	}

	public boolean canSupportMarkupKind(String kind) {
		if (capabilities == null || capabilities.getCompletionItem() == null) {
			return false;
		}
		// A markup kind counts only when the client lists it; a missing list means no kind is
		// supported.
		List<String> formats = capabilities.getCompletionItem().getDocumentationFormat();
		return formats != null && formats.contains(kind);
	}
}
