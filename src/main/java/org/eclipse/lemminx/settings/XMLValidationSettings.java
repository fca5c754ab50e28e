/*
 * Tells whether the client's diagnostics accept a given tag, reading the tag support from the
 * capabilities handed to setCapabilities.
 */
package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * What the client's diagnostics support: the diagnostic tags.
 */
public class XMLValidationSettings {

	private transient PublishDiagnosticsCapabilities capabilities;

	public void setCapabilities(PublishDiagnosticsCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public boolean isTagSupported(DiagnosticTag tag) {
		if (capabilities == null || capabilities.getTagSupport() == null) {
			return false;
		}
		Either<Boolean, DiagnosticsTagSupport> tagSupport = capabilities.getTagSupport();
		// The protocol allows tag support as a bare boolean or as an object with a value set; true
		// in the boolean form accepts every tag.
		if (tagSupport.isLeft()) {
			return Boolean.TRUE.equals(tagSupport.getLeft());
		}
		// In the object form a tag counts only when it is listed; a missing value set accepts
		// none.
		return tagSupport.getRight().getValueSet() != null && tagSupport.getRight().getValueSet().contains(tag);
	}
}
