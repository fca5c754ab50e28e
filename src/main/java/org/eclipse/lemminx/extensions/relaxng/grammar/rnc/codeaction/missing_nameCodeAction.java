/*
 * Quick fix that inserts ' name' at the end of the diagnostic range. With snippets, 'name' becomes
 * placeholder 1, so the client selects it and the user can type over it.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import org.eclipse.lemminx.commons.SnippetsBuilder;

public class missing_nameCodeAction extends AbstractRNCInsertCodeAction {

	@Override
	protected String getTitle() {
		return "Add name";
	}

	@Override
	protected String getInsertText(boolean snippetSupported) {
		if (!snippetSupported) {
			return " name";
		}
		StringBuilder sb = new StringBuilder(" ");
		SnippetsBuilder.placeholders(1, "name", sb);
		return sb.toString();
	}
}
