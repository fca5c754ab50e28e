/*
 * Turns the errors Jing finds, while building a schema from the edited .rng text, into LSP
 * diagnostics. doDiagnostics feeds the document's current text to Jing together with an
 * ErrorHandler. Each warning or error goes through report, which drops errors of other files, maps
 * the message to an RNGErrorCode and asks getRange where to place it. Fatal errors produce nothing
 * but a cancellation check. The diagnostics list belongs to the caller and is only appended to, so
 * a parse that fails midway keeps what was already added.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.sax.SAXSource;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CharSequenceReader;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.thaiopensource.datatype.DatatypeLibraryLoader;
import com.thaiopensource.relaxng.parse.IllegalSchemaException;
import com.thaiopensource.relaxng.parse.sax.SAXParseable;
import com.thaiopensource.relaxng.pattern.AnnotationsImpl;
import com.thaiopensource.relaxng.pattern.CommentListImpl;
import com.thaiopensource.relaxng.pattern.NameClass;
import com.thaiopensource.relaxng.pattern.Pattern;
import com.thaiopensource.relaxng.pattern.SchemaBuilderImpl;
import com.thaiopensource.relaxng.pattern.SchemaPatternBuilder;
import com.thaiopensource.resolver.BasicResolver;
import com.thaiopensource.resolver.xml.sax.SAXResolver;
import com.thaiopensource.util.VoidValue;

/**
 * Checks RELAX NG grammars in XML syntax (.rng) with Jing's parser. Each error in the grammar
 * becomes a diagnostic ranged on the tag name of the element Jing reports it for, or, for an
 * unknown datatype, on the quoted value of its {@code type} attribute; its code is the key of
 * Jing's message when {@link RNGErrorCode} has it. Errors of the XML syntax are left to the XML
 * validation, errors of included grammars to those grammars.
 */
public class RNGDiagnosticsParticipant implements IDiagnosticsParticipant {

	/**
	 * Logs failures of the check itself, not errors in the grammar.
	 */
	private static final Logger LOGGER = Logger.getLogger(RNGDiagnosticsParticipant.class.getName());

	/**
	 * The source shown on every diagnostic this participant adds.
	 */
	private static final String SOURCE = "rng";

	@Override
	public void doDiagnostics(DOMDocument document, List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		// The suffix test is case-sensitive, so a grammar whose name ends in .RNG is not checked.
		if (!document.getDocumentURI().endsWith(".rng")) {
			return;
		}
		ErrorHandler reporter = new ErrorHandler() {

			@Override
			public void warning(SAXParseException e) {
				report(e, DiagnosticSeverity.Warning, document, diagnostics, cancelChecker);
			}

			@Override
			public void error(SAXParseException e) {
				report(e, DiagnosticSeverity.Error, document, diagnostics, cancelChecker);
			}

			@Override
			public void fatalError(SAXParseException e) {
				// Adds no diagnostic, because syntax errors come from the XML validation; it only
				// lets a cancelled request stop the parse.
				cancelChecker.checkCanceled();
			}
		};
		try {
			// Jing reads the text being edited; relative hrefs resolve against the document URI
			InputSource input = new InputSource(new CharSequenceReader(document.getTextSequence()));
			// The system id also lets report tell errors of this document apart from errors of the
			// grammars it includes, whose system ids differ.
			input.setSystemId(document.getDocumentURI());
			SAXResolver resolver = new SAXResolver(BasicResolver.getInstance());
			SAXParseable<Pattern, NameClass, Locator, VoidValue, CommentListImpl, AnnotationsImpl> parseable = new SAXParseable<>(
					new SAXSource(resolver.createXMLReader(), input), resolver, reporter);
			// Builds the whole schema only to have its errors reported; the resulting pattern is
			// discarded.
			SchemaBuilderImpl.parse(parseable, reporter, new DatatypeLibraryLoader(), new SchemaPatternBuilder(),
					false);
		} catch (CancellationException e) {
			// CancellationException is a RuntimeException, so this catch must come first;
			// otherwise the cancel would be logged and swallowed by the last catch.
			throw e;
		} catch (IllegalSchemaException e) {
			// its errors were reported
		} catch (IOException | SAXException | RuntimeException e) {
			// Any other failure ends the check quietly at FINE level, and the diagnostics already
			// reported stay in the list.
			LOGGER.log(Level.FINE, "Error while checking the RELAX NG grammar " + document.getDocumentURI(), e);
		}
	}

	private static void report(SAXParseException e, DiagnosticSeverity severity, DOMDocument document,
			List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		// Checked on every error so that a cancelled validation stops even while Jing keeps
		// parsing.
		cancelChecker.checkCanceled();
		// An error without a system id is kept and placed in this document.
		if (e.getSystemId() != null && !e.getSystemId().equals(document.getDocumentURI())) {
			return;
		}
		// A null code still gives a diagnostic, only one without a code and therefore without a
		// quick fix.
		RNGErrorCode code = RNGErrorCode.fromMessage(e.getMessage());
		Range range = getRange(e, code, document);
		diagnostics.add(new Diagnostic(range, e.getMessage(), severity, SOURCE, code != null ? code.getCode() : null));
	}

	private static Range getRange(SAXParseException e, RNGErrorCode code, DOMDocument document) {
		int offset;
		try {
			// SAX lines and columns start at 1
			offset = document.offsetAt(new Position(Math.max(0, e.getLineNumber() - 1),
					Math.max(0, e.getColumnNumber() - 1)));
		} catch (BadLocationException ex) {
			offset = 0;
		}
		// Jing places the error of an element just after its start tag
		DOMNode node = document.findNodeAt(Math.max(0, offset - 1));
		// Only an element found there moves the diagnostic; any other node leaves an empty range
		// at the offset.
		if (node.isElement()) {
			DOMElement element = (DOMElement) node;
			DOMAttr type = element.getAttributeNode("type");
			// Only unrecognized_datatype is placed on the type value, and only when that attribute
			// has a value node; every other code uses the tag name even when a type attribute
			// exists.
			if (code == RNGErrorCode.unrecognized_datatype && type != null && type.getNodeAttrValue() != null) {
				DOMNode value = type.getNodeAttrValue();
				return XMLPositionUtility.createRange(value.getStart(), value.getEnd(), document);
			}
			Range range = XMLPositionUtility.selectStartTagName(element);
			// selectStartTagName may give null, and then the empty range at the offset below is
			// used.
			if (range != null) {
				return range;
			}
		}
		return XMLPositionUtility.createRange(offset, offset, document);
	}
}
