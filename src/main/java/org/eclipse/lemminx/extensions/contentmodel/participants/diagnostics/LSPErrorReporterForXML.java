/*
 * Adapts Xerces' error reporting to LSP diagnostics for one document. Xerces calls reportError for
 * every problem, and the method formats the message and skips the failed load of a remote schema.
 * It then picks a range, either from XMLErrorCode for errors in this document or from the
 * reference to the other file, and appends the diagnostic unless an equal one is already listed.
 * The diagnostics participant calls reportDTDNotFound directly. Every report first consults the
 * cancel checker, whose exception stops validation when the request is cancelled.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants.diagnostics;

import java.util.List;

import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.msg.XMLMessageFormatter;
import org.apache.xerces.impl.xs.XSMessageFormatter;
import org.apache.xerces.util.MessageFormatter;
import org.apache.xerces.xni.XMLLocator;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.ContentModelManager;
import org.eclipse.lemminx.extensions.contentmodel.participants.XMLErrorCode;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Turns the errors Xerces reports into diagnostics: the code is the Xerces key and the range
 * follows {@link XMLErrorCode}. An error found in another file (an external DTD, an XML Schema)
 * has no code: its message names the file and the place, and its range is the reference to the
 * file in the document (else the root's tag name). It never throws for a fatal error, so Xerces
 * goes on.
 */
public class LSPErrorReporterForXML extends XMLErrorReporter {

	private static final String SOURCE = "xml";

	/**
	 * The code of the diagnostic of an external DTD file that does not exist.
	 */
	public static final String DTD_NOT_FOUND = "dtd_not_found";

	/**
	 * Supplies the text and positions that every range and offset is computed from.
	 */
	private final DOMDocument document;

	/**
	 * Owned by the caller; this class only appends to it.
	 */
	private final List<Diagnostic> diagnostics;

	private final CancelChecker cancelChecker;

	public LSPErrorReporterForXML(DOMDocument document, List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		this.document = document;
		this.diagnostics = diagnostics;
		this.cancelChecker = cancelChecker;
		// XML and XMLNS messages share one formatter, and schema messages get their own. Without a
		// formatter for a domain, the message falls back to the raw key.
		XMLMessageFormatter xmlFormatter = new XMLMessageFormatter();
		putMessageFormatter(XMLMessageFormatter.XML_DOMAIN, xmlFormatter);
		putMessageFormatter(XMLMessageFormatter.XMLNS_DOMAIN, xmlFormatter);
		putMessageFormatter(XSMessageFormatter.SCHEMA_DOMAIN, new XSMessageFormatter());
	}

	@Override
	public String reportError(XMLLocator location, String domain, String key, Object[] arguments, short severity,
			Exception exception) {
		cancelChecker.checkCanceled();
		MessageFormatter formatter = getMessageFormatter(domain);
		String message = formatter != null ? formatter.formatMessage(fLocale, key, arguments) : key;
		// a remote XML Schema is not downloaded: its failed load is not an error
		if ("schema_reference.4".equals(key) && arguments != null && arguments.length > 0
				&& ContentModelManager.isRemote(String.valueOf(arguments[0]))) {
			return message;
		}
		// Xerces lines and columns start at 1. With no locator they become -1, which getOffset
		// maps to the end of the text.
		int line = location != null ? location.getLineNumber() : -1;
		int column = location != null ? location.getColumnNumber() : -1;
		String systemId = location != null ? location.getLiteralSystemId() : null;
		Range range;
		String code = key;
		// The error belongs to another file when the literal system id differs from this
		// document's URI. A null system id counts as this document.
		if (systemId != null && !systemId.equals(document.getDocumentURI())) {
			String expanded = location.getExpandedSystemId() != null ? location.getExpandedSystemId() : systemId;
			String fileName = getFileName(expanded);
			message = fileName + ":" + line + ":" + column + ": " + message;
			// The line and column refer to the other file, so XMLErrorCode cannot map them into
			// this document and no code is given.
			code = null;
			range = getReferenceRange(fileName);
		} else {
			range = XMLErrorCode.toRange(key, getOffset(line, column), arguments, document);
		}
		Diagnostic diagnostic = new Diagnostic(range, message,
				severity == SEVERITY_WARNING ? DiagnosticSeverity.Warning : DiagnosticSeverity.Error, SOURCE, code);
		// Diagnostic equality compares range, message, severity, source and code, so an identical
		// report is listed only once.
		if (!diagnostics.contains(diagnostic)) {
			diagnostics.add(diagnostic);
		}
		return message;
	}

	/**
	 * Reports that the external DTD, a local file, does not exist.
	 */
	public void reportDTDNotFound(String location) {
		// The message names only the last path segment, and the range points at where that name
		// first appears in the text.
		String fileName = getFileName(location);
		diagnostics.add(new Diagnostic(getReferenceRange(fileName), "The DTD file '" + fileName + "' is not found.",
				DiagnosticSeverity.Error, SOURCE, DTD_NOT_FOUND));
	}

	private static String getFileName(String uri) {
		// Returns the text after the last '/', or the whole string when there is no '/' because
		// lastIndexOf gives -1: dir/b.dtd gives b.dtd.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	private int getOffset(int line, int column) {
		if (line < 1) {
			return document.getText().length();
		}
		try {
			// Converts Xerces' 1-based line and column to a 0-based LSP position, clamping a
			// column of 0 or less to 0.
			return document.offsetAt(new Position(line - 1, Math.max(column - 1, 0)));
		} catch (BadLocationException e) {
			// A position outside the text also falls back to the end of the text.
			return document.getText().length();
		}
	}

	private Range getReferenceRange(String fileName) {
		// Searches the whole text for the first occurrence of the name. An empty name would always
		// match at 0, so it is not searched.
		int index = fileName.isEmpty() ? -1 : document.getText().indexOf(fileName);
		if (index != -1) {
			return XMLPositionUtility.createRange(index, index + fileName.length(), document);
		}
		Range root = document.getDocumentElement() != null
				? XMLPositionUtility.selectStartTagName(document.getDocumentElement())
				: null;
		// With no match and no root element, the range is empty at the start of the document.
		return root != null ? root : new Range(new Position(0, 0), new Position(0, 0));
	}
}
