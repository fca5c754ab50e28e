/*
 * Unchecked exception that signals a grammar still to be downloaded; it carries no message or
 * fields of its own.
 */
package org.eclipse.lemminx.uriresolver;

/**
 * Thrown where a grammar is not there yet because it would first have to be downloaded. This
 * server never downloads remote grammars (a remote grammar gives no content model), so nothing in
 * it throws this; callers that compute from grammars still catch it.
 */
public class CacheResourceDownloadingException extends RuntimeException {

	/**
	 * Exceptions are serializable; the class adds no state, so a fixed version number suffices.
	 */
	private static final long serialVersionUID = 1L;
}
