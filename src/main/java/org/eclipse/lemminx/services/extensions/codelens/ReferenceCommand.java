/*
 * A code lens command that counts references and keeps its title in step with the count. Whether
 * it carries the show-references command and arguments is decided once, when it is constructed.
 */
package org.eclipse.lemminx.services.extensions.codelens;

import java.util.Arrays;

import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;

/**
 * The command of an "N references" lens. When the client runs lenses of the "references" kind, it
 * carries the client command {@value #SHOW_REFERENCES} with the document URI and the position as
 * arguments; otherwise its command id is empty and the lens only shows its title.
 */
public class ReferenceCommand extends Command {

	public static final String SHOW_REFERENCES = "xml.show.references";

	/**
	 * Transient so the count stays out of the JSON sent to the client; only the title shows it. It
	 * starts at 1 because the command is created for the first reference.
	 */
	private transient int count = 1;

	public ReferenceCommand(String uri, Position position, boolean supportedByClient) {
		// The empty title is replaced by updateTitle below; the empty id leaves a lens that only
		// shows its label.
		super("", supportedByClient ? SHOW_REFERENCES : "");
		if (supportedByClient) {
			setArguments(Arrays.asList(uri, position));
		}
		updateTitle();
	}

	/**
	 * Counts one more reference.
	 */
	public void increment() {
		count++;
		updateTitle();
	}

	private void updateTitle() {
		// Singular only for 1; after one increment, count 2 gives "2 references".
		setTitle(count + (count == 1 ? " reference" : " references"));
	}
}
