/*
 * Contract of a validator contributor: it appends diagnostics for a parsed document to a list
 * shared with the other participants.
 */
package org.eclipse.lemminx.services.extensions.diagnostics;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Validates an XML document: adds its diagnostics to the list that the XML document service
 * publishes.
 */
public interface IDiagnosticsParticipant {

	/**
	 * Appends to diagnostics and leaves the entries already added; cancelChecker lets a long
	 * validation stop early.
	 */
	void doDiagnostics(DOMDocument xmlDocument, List<Diagnostic> diagnostics, CancelChecker cancelChecker);
}
