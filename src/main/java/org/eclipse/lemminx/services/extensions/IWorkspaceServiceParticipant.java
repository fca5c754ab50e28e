/*
 * Gives participants hooks for workspace events. Every method has an empty default, so a
 * participant overrides only the events it needs.
 */
package org.eclipse.lemminx.services.extensions;

import java.util.List;

import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.RenameFilesParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Receives the workspace notifications: saved documents and settings, changed files and folders,
 * and files about to be renamed.
 */
public interface IWorkspaceServiceParticipant {

	/**
	 * Called when an XML document is saved (DOCUMENT) or the settings change (SETTINGS).
	 */
	default void doSave(ISaveContext context) {
	}

	/**
	 * Refreshes asked for through the context are made once, after all participants ran, not at
	 * each request.
	 */
	default void didChangeWatchedFiles(List<FileEvent> changes, IWatchedFilesContext context) {
	}

	default void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
	}

	/**
	 * Returns the edits to apply before the files are renamed, or null when there are none.
	 */
	default WorkspaceEdit willRenameFiles(RenameFilesParams params, CancelChecker cancelChecker) {
		// Null means this participant adds no edits to the rename.
		return null;
	}
}
