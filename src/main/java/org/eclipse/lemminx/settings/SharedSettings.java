/*
 * Holds the settings every request reads. It has two inputs: setCapabilities reads what the client
 * supports at initialize, and updateSettings applies the user's xml settings. The copy constructor
 * shares every sub-settings object except the formatting options, which it copies, so a request
 * can change formatting without affecting the shared values.
 */
package org.eclipse.lemminx.settings;

import java.util.List;

import org.eclipse.lemminx.utils.JSONUtility;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;


/**
 * The settings shared by every request: what the client supports, read from its capabilities,
 * and the values of the user's settings.
 */
public class SharedSettings {

	private final XMLCompletionSettings completionSettings;

	private final XMLHoverSettings hoverSettings;

	private final XMLValidationSettings validationSettings;

	private final XMLCodeLensSettings codeLensSettings;

	private final XMLWorkspaceSettings workspaceSettings;

	private final XMLCodeActionSettings codeActionSettings;

	/** Named as the {@code xml.format} section, so that the scoped fields apply to it. */
	private XMLFormattingOptions format;

	/**
	 * Starts with defaults, and updateSettings replaces the whole object.
	 */
	private XMLInlayHintSettings inlayHintSettings = new XMLInlayHintSettings();

	/**
	 * False until the experimental capabilities say otherwise.
	 */
	private boolean triggerSuggestCommandSupport;

	/**
	 * Every sub-settings object starts with its defaults, so the getters never return null before
	 * any setting arrives.
	 */
	public SharedSettings() {
		this.completionSettings = new XMLCompletionSettings();
		this.hoverSettings = new XMLHoverSettings();
		this.validationSettings = new XMLValidationSettings();
		this.codeLensSettings = new XMLCodeLensSettings();
		this.workspaceSettings = new XMLWorkspaceSettings();
		this.codeActionSettings = new XMLCodeActionSettings();
		this.format = new XMLFormattingOptions();
	}

	/**
	 * A copy that shares the client's capabilities and has its own formatting values.
	 */
	public SharedSettings(SharedSettings other) {
		// These objects are shared with the original, not copied, so capabilities read later, or
		// an enabled flag set later, are seen by both.
		this.completionSettings = other.completionSettings;
		this.hoverSettings = other.hoverSettings;
		this.validationSettings = other.validationSettings;
		this.codeLensSettings = other.codeLensSettings;
		this.workspaceSettings = other.workspaceSettings;
		this.codeActionSettings = other.codeActionSettings;
		// Only the formatting options are copied, which lets CompositeSettings override them
		// without touching the original.
		this.format = new XMLFormattingOptions(other.getFormattingSettings());
		// The inlay hint object is shared, but a later updateSettings on the original replaces its
		// reference, and this copy keeps the old object.
		this.inlayHintSettings = other.inlayHintSettings;
		this.triggerSuggestCommandSupport = other.triggerSuggestCommandSupport;
	}

	/**
	 * Reads what the client supports from its capabilities.
	 */
	public void setCapabilities(ClientCapabilities capabilities) {
		// A client that sends no capabilities leaves every default in place.
		if (capabilities == null) {
			return;
		}
		TextDocumentClientCapabilities textDocument = capabilities.getTextDocument();
		if (textDocument != null) {
			completionSettings.setCapabilities(textDocument.getCompletion());
			hoverSettings.setCapabilities(textDocument.getHover());
			validationSettings.setCapabilities(textDocument.getPublishDiagnostics());
			codeActionSettings.setCapabilities(textDocument.getCodeAction());
		}
		// Workspace capabilities are read even when the text document capabilities are missing.
		workspaceSettings.setCapabilities(capabilities.getWorkspace());
		// The experimental member is free-form JSON, so it is mapped onto the private classes
		// below, whose field names match the expected keys.
		ExperimentalCapabilities experimental = JSONUtility.toModel(capabilities.getExperimental(),
				ExperimentalCapabilities.class);
		if (experimental != null) {
			// Each level of codeLens.codeLensKind.valueSet may be missing; then the supported
			// kinds stay unset and no kind counts as supported.
			if (experimental.codeLens != null && experimental.codeLens.codeLensKind != null) {
				codeLensSettings.setSupportedKinds(experimental.codeLens.codeLensKind.valueSet);
			}
			// A missing triggerSuggestCommand key maps to false.
			triggerSuggestCommandSupport = experimental.triggerSuggestCommand;
		}
	}

	/**
	 * Applies the client's {@code xml} settings object.
	 */
	public void updateSettings(XMLGeneralClientSettings settings) {
		if (settings == null) {
			return;
		}
		if (settings.getFormat() != null) {
			// Replaces the whole formatting object; copies made earlier keep the object they
			// copied.
			format = settings.getFormat();
		}
		if (settings.getInlayHint() != null) {
			inlayHintSettings = settings.getInlayHint();
		}
		if (settings.getCodeLens() != null) {
			// Only the enabled flag is copied, so the supported kinds read from the capabilities
			// are kept.
			codeLensSettings.setEnabled(settings.getCodeLens().isEnabled());
		}
	}

	public XMLCompletionSettings getCompletionSettings() {
		return completionSettings;
	}

	public XMLHoverSettings getHoverSettings() {
		return hoverSettings;
	}

	public XMLValidationSettings getValidationSettings() {
		return validationSettings;
	}

	public XMLCodeLensSettings getCodeLensSettings() {
		return codeLensSettings;
	}

	public XMLWorkspaceSettings getWorkspaceSettings() {
		return workspaceSettings;
	}

	public XMLCodeActionSettings getCodeActionSettings() {
		return codeActionSettings;
	}

	public XMLInlayHintSettings getInlayHintSettings() {
		return inlayHintSettings;
	}

	public XMLFormattingOptions getFormattingSettings() {
		return format;
	}

	/**
	 * Returns true when the client runs the {@code editor.action.triggerSuggest} command that a
	 * completion item may carry to reopen completion after it is applied.
	 */
	public boolean isTriggerSuggestCommandSupport() {
		return triggerSuggestCommandSupport;
	}

	/**
	 * The client's non-standard capabilities, sent in {@code capabilities.experimental}.
	 */
	private static class ExperimentalCapabilities {
		/**
		 * Field names match the JSON keys inside capabilities.experimental.
		 */
		CodeLensKinds codeLens;
		boolean triggerSuggestCommand;
	}

	private static class CodeLensKinds {
		KindValueSet codeLensKind;
	}

	private static class KindValueSet {
		List<String> valueSet;
	}
}
