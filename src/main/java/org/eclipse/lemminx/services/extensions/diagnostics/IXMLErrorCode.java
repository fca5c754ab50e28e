/*
 * Gives a diagnostic code as a string, which is the form CodeActionParticipantByCode looks up.
 */
package org.eclipse.lemminx.services.extensions.diagnostics;

/**
 * An error code that a diagnostic carries as its {@code code}.
 */
public interface IXMLErrorCode {

	String getCode();
}
