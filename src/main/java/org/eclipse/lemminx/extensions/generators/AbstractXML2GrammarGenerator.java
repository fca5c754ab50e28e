/*
 * Turns an XML document into grammar text in two steps: the shared generate infers a Grammar from
 * the document, then passes it, the formatting indentation and the document's line delimiter to
 * the subclass's generate. That subclass writes the text, usually through Lines.
 */
package org.eclipse.lemminx.extensions.generators;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Generates a grammar from the structure inferred from an XML document, indented as the
 * formatting settings say, with the document's line delimiter.
 *
 * @param <T> the settings type that picks this generator
 */
public abstract class AbstractXML2GrammarGenerator<T extends FileContentGeneratorSettings> {

	public String generate(DOMDocument document, SharedSettings sharedSettings, T generatorSettings,
			CancelChecker cancelChecker) throws BadLocationException {
		Grammar grammar = Grammar.infer(document, cancelChecker);
		// The delimiter of the document's first line ends every generated line, so the grammar
		// uses the same line endings as the document.
		return generate(grammar, sharedSettings.getFormattingSettings().getIndentation(), document.lineDelimiter(0));
	}

	protected abstract String generate(Grammar grammar, String indentation, String lineDelimiter);

	/**
	 * Lines of text, each one indented by its level.
	 */
	protected static class Lines {

		private final StringBuilder text = new StringBuilder();

		private final String indentation;

		private final String lineDelimiter;

		public Lines(String indentation, String lineDelimiter) {
			this.indentation = indentation;
			this.lineDelimiter = lineDelimiter;
		}

		public Lines line(int level, String line) {
			// Level 0 adds no indentation, and every line ends with the delimiter, the last line
			// included.
			text.append(indentation.repeat(level)).append(line).append(lineDelimiter);
			return this;
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}
}
