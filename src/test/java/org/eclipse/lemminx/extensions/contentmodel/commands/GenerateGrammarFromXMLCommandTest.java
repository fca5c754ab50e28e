/*
 * Runs the grammar generation command through a language server and checks the grammar by using
 * it. Each parameter set writes an XML file, opens it or leaves it on disk, and sends the command
 * with JSON arguments. The test then writes the returned grammar where the target URI points,
 * applies the first binding edit to the text, and validates the bound document: with Xerces for
 * XSD and DTD, and with the thaiopensource driver for RELAX NG. Removing one required attribute
 * must then make the document invalid, so a grammar that accepts anything fails. A second test
 * checks the error messages for bad arguments and unknown commands.
 */
package org.eclipse.lemminx.extensions.contentmodel.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.contentmodel.commands.GenerateGrammarFromXMLCommand.GenerateGrammarResult;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.rng.CompactSchemaReader;

/**
 * The xml.grammar.generateFromXml command through the language server: the grammar of each type
 * validates the document it came from (and not the document less a required attribute), and each
 * binding edit binds the document to the grammar file.
 */
public class GenerateGrammarFromXMLCommandTest {

	/**
	 * Both books carry id but only one carries lang. The document also repeats author, has note
	 * and cover in only one book each, mixes text with b and i in address, and puts label between
	 * the tags.
	 */
	private static final String LIBRARY = """
			<?xml version="1.0" encoding="UTF-8"?>
			<library name="City">
			  <book id="b1" lang="en">
			    <title>Dune</title>
			    <author>Frank Herbert</author>
			    <author>Brian Herbert</author>
			    <note>Classic</note>
			  </book>
			  <book id="b2">
			    <title>Emma</title>
			    <author>Jane Austen</author>
			    <cover/>
			  </book>
			  <tags><tag>sf</tag><label/><tag>novel</tag></tags>
			  <address>Main street <b>12</b>, <i>left</i> <b>3</b></address>
			</library>
			""";

	/**
	 * This document has a default namespace, so it is bound with xsi:schemaLocation. Both items
	 * carry sku, and one item is empty.
	 */
	private static final String CATALOG = """
			<catalog xmlns="http://example.com/catalog">
			  <item sku="1">Lamp</item>
			  <item sku="2"/>
			</catalog>
			""";

	@TempDir
	Path dir;

	/**
	 * Each set holds the grammar type, the binding type, the document text, the attribute text
	 * whose removal must invalidate the document, and whether to open the document before running
	 * the command.
	 */
	static Stream<Arguments> grammars() {
		return Stream.of(Arguments.of("xsd", "xsi:noNamespaceSchemaLocation", LIBRARY, " id=\"b2\"", true),
				Arguments.of("dtd", "DOCTYPE", LIBRARY, " id=\"b2\"", true),
				Arguments.of("rng", "xml-model", LIBRARY, " id=\"b2\"", true),
				Arguments.of("rnc", "xml-model", LIBRARY, " id=\"b2\"", true),
				// not open: the command reads the file
				Arguments.of("xsd", "xsi:schemaLocation", CATALOG, " sku=\"2\"", false));
	}

	@ParameterizedTest
	@MethodSource("grammars")
	public void grammarValidatesTheDocumentBoundToIt(String grammarType, String bindingType, String text,
			String requiredAttribute, boolean open) throws Exception {
		Path xml = dir.resolve("doc.xml");
		Files.writeString(xml, text);
		XMLLanguageServer server = startServer();
		if (open) {
			server.getTextDocumentService().didOpen(
					new DidOpenTextDocumentParams(new TextDocumentItem(xml.toUri().toString(), "xml", 1, text)));
		}
		Path grammar = dir.resolve("grammars/doc." + grammarType);
		// The arguments are the document identifier, the grammar type, the grammar URI, the
		// binding type, and formatting options of three spaces per indent. The single quotes are
		// accepted because Gson's parseString reads leniently.
		GenerateGrammarResult result = (GenerateGrammarResult) execute(server, GenerateGrammarFromXMLCommand.COMMAND_ID,
				"[{'uri': '" + xml.toUri() + "'}, '" + grammarType + "', '" + grammar.toUri() + "', '" + bindingType
						+ "', {'tabSize': 3, 'insertSpaces': true}]").get();
		// The result carries the grammar text, and the test writes it to the path the binding edit
		// points at, so the validators can load it.
		Files.createDirectories(grammar.getParent());
		Files.writeString(grammar, result.getGrammarContent());
		// Requires some line to start with exactly three spaces and a lowercase letter, optionally
		// after '<', which shows the tab size reached the output. "\n   <xs:element" matches, as
		// does an RNC line "\n   element".
		assertTrue(result.getGrammarContent().matches("(?s).*\n   <?[a-z].*"), result.getGrammarContent());

		TextEdit edit = result.getBindingEdit().getEdits().get(0).getLeft();
		// An xsi binding puts its attribute on a new line indented three spaces; DOCTYPE and
		// xml-model bindings must not.
		assertEquals(bindingType.startsWith("xsi"), edit.getNewText().contains("\n   xsi:"), edit.getNewText());
		TextDocument document = new TextDocument(text, xml.toUri().toString());
		// The edit is applied as a pure insertion at its start position, converted to an offset in
		// the original text.
		int offset = document.offsetAt(edit.getRange().getStart());
		String bound = text.substring(0, offset) + edit.getNewText() + text.substring(offset);
		assertTrue(isValid(bound, xml, grammar, grammarType), bound + result.getGrammarContent());
		// replace removes the one occurrence, for example leaving the second book without id.
		assertFalse(isValid(bound.replace(requiredAttribute, ""), xml, grammar, grammarType));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "xml.grammar.generateFromXml | 'foo', 'x.foo' | Unknown grammar type: foo",
			"xml.grammar.generateFromXml | 'rng', 'x.rng', 'DOCTYPE' | Binding type 'DOCTYPE' is only compatible with DTD grammar type",
			"xml.unknown | | Unknown command: xml.unknown" })
	public void failsWithItsMessage(String command, String arguments, String message) throws Exception {
		Path xml = Files.writeString(dir.resolve("doc.xml"), LIBRARY);
		CompletableFuture<Object> result = execute(startServer(), command,
				"[{'uri': '" + xml.toUri() + "'}, " + arguments + "]");
		// The command's failure arrives wrapped, and its cause must be the JSON-RPC error whose
		// message is compared.
		ExecutionException error = assertThrows(ExecutionException.class, result::get);
		assertEquals(message, ((ResponseErrorException) error.getCause()).getResponseError().getMessage());
	}

	/**
	 * Uses default initialize parameters, with no client capabilities or settings.
	 */
	private static XMLLanguageServer startServer() throws Exception {
		XMLLanguageServer server = new XMLLanguageServer();
		server.setClient(new TestLanguageClient());
		server.initialize(new InitializeParams()).get();
		server.initialized(new InitializedParams());
		return server;
	}

	/**
	 * Runs the command with arguments given as JSON, as a client sends them.
	 */
	private static CompletableFuture<Object> execute(XMLLanguageServer server, String command, String arguments) {
		// Each argument stays a JsonElement, the form a command receives when it comes from a
		// client as JSON.
		List<Object> args = new ArrayList<>();
		for (JsonElement argument : JsonParser.parseString(arguments).getAsJsonArray()) {
			args.add(argument);
		}
		return server.getWorkspaceService().executeCommand(new ExecuteCommandParams(command, args));
	}

	/**
	 * Validates the document written at the path: with Xerces by its xsi attributes or DOCTYPE,
	 * with Jing by the grammar of its xml-model, which must be the generated one.
	 */
	private static boolean isValid(String text, Path xml, Path grammar, String grammarType) throws Exception {
		// The bound text overwrites the document file, so the validators read it from the folder
		// the binding paths are relative to. The second call overwrites it again.
		Files.writeString(xml, text);
		// Both rng and rnc start with r.
		if (grammarType.startsWith("r")) {
			// The xml-model href, resolved against the document's folder, must be the generated
			// grammar: a relative href grammars/doc.rng gives dir/grammars/doc.rng.
			Matcher href = Pattern.compile("<\\?xml-model href=\"([^\"]+)\"\\?>").matcher(text);
			assertTrue(href.find());
			assertEquals(grammar, xml.resolveSibling(href.group(1)));
			// The compact schema reader parses RNC; the default driver reads RELAX NG in XML
			// syntax.
			ValidationDriver driver = grammarType.equals("rnc")
					? new ValidationDriver(PropertyMap.EMPTY, CompactSchemaReader.getInstance())
					: new ValidationDriver();
			// A grammar that fails to load fails this assertion instead of counting as an invalid
			// document.
			assertTrue(driver.loadSchema(ValidationDriver.fileInputSource(grammar.toFile())));
			return driver.validate(ValidationDriver.fileInputSource(xml.toFile()));
		}
		// Names the Xerces factory class instead of taking whichever implementation the platform
		// picks.
		SAXParserFactory factory = SAXParserFactory.newInstance("org.apache.xerces.jaxp.SAXParserFactoryImpl", null);
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		// Schema validation is on only for XSD. For DTD, the validating parser checks the document
		// against its DOCTYPE.
		factory.setFeature("http://apache.org/xml/features/validation/schema", grammarType.equals("xsd"));
		SAXParser parser = factory.newSAXParser();
		List<SAXParseException> errors = new ArrayList<>();
		// Only recoverable errors are collected. DefaultHandler ignores warnings and rethrows
		// fatal errors, so a malformed document ends the test with an exception.
		parser.parse(xml.toFile(), new DefaultHandler() {
			@Override
			public void error(SAXParseException e) {
				errors.add(e);
			}
		});
		return errors.isEmpty();
	}
}
