/*
 * Formats a RELAX NG compact-syntax document by creating a fresh formatter for each call and
 * returning the text edits it computes, without changing the document itself.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.format;

import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.TextEdit;

public class RNCFormatting {

    public List<? extends TextEdit> format(TextDocument textDocument, SharedSettings sharedSettings,
            RNCFormattingSettings rncFormattingSettings) {
        // A null rncFormattingSettings is allowed, because the constructor falls back to default
        // RNC formatting settings.
        RNCFormatterDocument formatterDocument = new RNCFormatterDocument(textDocument, sharedSettings,
                rncFormattingSettings);
        return formatterDocument.format();
    }

}
