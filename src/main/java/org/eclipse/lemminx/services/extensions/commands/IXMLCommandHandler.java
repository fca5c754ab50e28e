package org.eclipse.lemminx.services.extensions.commands;

import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Runs a command of {@code workspace/executeCommand}; registered in the registry by command id.
 */
public interface IXMLCommandHandler {

	/**
	 * Returns the result of the command; an exception fails the request with its message.
	 */
	Object executeCommand(ExecuteCommandParams params, SharedSettings sharedSettings, CancelChecker cancelChecker)
			throws Exception;
}
