/*
 * Models the client's xml settings object, which Gson fills through JSONUtility; a nested group
 * stays null when the client sends no key for it, so callers must check before use.
 */
package org.eclipse.lemminx.settings;

import java.util.List;

import org.eclipse.lemminx.commons.config.ConfigurationField;
import org.eclipse.lemminx.utils.JSONUtility;

/**
 * The {@code xml} settings sent by the client.
 */
public class XMLGeneralClientSettings {

	/** The per-resource fields ({@code xml.format.*}) that are pulled with workspace/configuration. */
	public static final List<ConfigurationField> SCOPED_FIELDS = ConfigurationField
			.computeConfigurationFields(XMLGeneralClientSettings.class, "xml.");

	/**
	 * The field name becomes a section segment, so tabSize inside it is pulled as
	 * xml.format.tabSize.
	 */
	private XMLFormattingOptions format;

	private XMLCodeLensSettings codeLens;

	private XMLWorkspaceIndexSettings workspaceIndex;

	private XMLInlayHintSettings inlayHint;

	public XMLFormattingOptions getFormat() {
		return format;
	}

	public XMLCodeLensSettings getCodeLens() {
		return codeLens;
	}

	public XMLWorkspaceIndexSettings getWorkspaceIndex() {
		return workspaceIndex;
	}

	public XMLInlayHintSettings getInlayHint() {
		return inlayHint;
	}

	/**
	 * Reads the settings from the client's {@code xml} object; null when there is none.
	 */
	public static XMLGeneralClientSettings getGeneralXMLSettings(Object xmlSettings) {
		// Returns null for null input, and returns the object itself when it already is an
		// instance of this class.
		return JSONUtility.toModel(xmlSettings, XMLGeneralClientSettings.class);
	}
}
