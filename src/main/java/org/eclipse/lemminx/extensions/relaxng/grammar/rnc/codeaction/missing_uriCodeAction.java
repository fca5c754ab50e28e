package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import org.eclipse.lemminx.commons.SnippetsBuilder;

/**
 * 'missing URI' code action: offers to add `""`.
 */
public class missing_uriCodeAction extends AbstractRNCInsertCodeAction {

	@Override
	protected String getTitle() {
		return "Add URI";
	}

	@Override
	protected String getInsertText(boolean snippetSupported) {
		// The leading space separates the URI from the preceding token.
		if (!snippetSupported) {
			return " \"\"";
		}
		// String with tab stop placeholder between quotes
		StringBuilder sb = new StringBuilder(" \"");
		SnippetsBuilder.tabstops(1, sb);
		sb.append("\"");
		SnippetsBuilder.tabstops(0, sb);
		return sb.toString();
	}
}
