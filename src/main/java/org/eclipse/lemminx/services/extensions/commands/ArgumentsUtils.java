/*
 * Static helpers that fetch command arguments by position and convert them with JSONUtility to the
 * class the caller asks for.
 */
package org.eclipse.lemminx.services.extensions.commands;

import java.util.List;

import org.eclipse.lemminx.utils.JSONUtility;
import org.eclipse.lsp4j.ExecuteCommandParams;

/**
 * Reads the arguments of a command.
 */
public class ArgumentsUtils {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ArgumentsUtils() {
	}

	/**
	 * Returns the argument at the index converted to the class, or null when there is none.
	 */
	public static <T> T getArgAt(ExecuteCommandParams params, int index, Class<T> clazz) {
		// A missing argument reaches JSONUtility.toModel as null.
		return JSONUtility.toModel(getArgAt(params.getArguments(), index), clazz);
	}

	/**
	 * Returns the argument at the index as it was received (a JSON element from the client), or
	 * null when there is none.
	 */
	public static Object getArgAt(List<Object> arguments, int index) {
		// A null argument list or an index past the end gives null instead of throwing.
		return arguments != null && index < arguments.size() ? arguments.get(index) : null;
	}
}
