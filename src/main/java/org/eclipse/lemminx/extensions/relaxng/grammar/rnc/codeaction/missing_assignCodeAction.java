/*
 * Quick fix that inserts ' =' at the end of the diagnostic range. With snippets, tab stop 0 is
 * appended after it, so the cursor ends just past the equals sign.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import org.eclipse.lemminx.commons.SnippetsBuilder;

public class missing_assignCodeAction extends AbstractRNCInsertCodeAction {

	@Override
	protected String getTitle() {
		return "Add '='";
	}

	@Override
	protected String getInsertText(boolean snippetSupported) {
		if (!snippetSupported) {
			return " =";
		}
		StringBuilder sb = new StringBuilder(" =");
		SnippetsBuilder.tabstops(0, sb);
		return sb.toString();
	}
}
