/*
 * Drives one server through a table of cases. Each case opens its text in a new temp file, picks
 * the first published diagnostic with the case's code, asks for the code actions of that
 * diagnostic, selects the action whose title matches, and applies that action's first document
 * edit to the original text. The uri field passes the file that open just created to the code
 * action request in fix, so open must run before each request. The files counter gives every case
 * a fresh uri, so diagnostics from earlier cases are never read again. A second server, started
 * with snippet support, checks the placeholders in inserted text.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.TestLanguageClient;
import org.eclipse.lemminx.XMLLanguageServer;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SnippetTextEdit;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The quick fixes of the XML and DTD validation diagnostics, through the server: a document, the
 * diagnostic the server published, the code action for it, the edited text, and the edited text
 * validated again without a diagnostic of that code.
 */
public class XMLQuickFixTest {

	/**
	 * Shared grammar: a needs b and then an optional c, b is empty and c holds text; cases put a
	 * document body after it.
	 */
	private static final String DTD = "<!DOCTYPE a [<!ELEMENT a (b,c?)><!ELEMENT b EMPTY><!ELEMENT c (#PCDATA)>]>\n";

	@TempDir
	Path dir;

	/**
	 * Grows with each open, so every case gets a new file name and no stale diagnostics.
	 */
	private int files;

	/**
	 * Uri of the file opened last, set by open and read by fix for the code action request.
	 */
	private String uri;

	@Test
	public void eachQuickFixClearsItsDiagnostic() throws Exception {
		// Rows are file name, text, code, action title and expected text; a.dtd rows hold bare
		// declarations, a.xml rows whole documents. For example, with '<a x='1' y='2' x='3'/>' the
		// action removes the second x together with its leading space.
		String[][] cases = { // file, text, code, title of the action, edited text
				// AttDefaultInvalidCodeAction
				{ "a.dtd", "<!ATTLIST a c (x|y) \"z\">", "MSG_ATT_DEFAULT_INVALID", "Replace with '\"y\"'",
						"<!ATTLIST a c (x|y) \"y\">" },
				// AttributeNotUniqueCodeAction (RemoveAttributeCodeAction)
				{ "a.xml", "<a x='1' y='2' x='3'/>", "AttributeNotUnique", "Remove 'x' attribute", "<a x='1' y='2'/>" },
				// ContentModelCloseParenCodeAction
				{ "a.dtd", "<!ELEMENT a (b,c>", "MSG_CLOSE_PAREN_REQUIRED_IN_CHILDREN", "Close with ')'",
						"<!ELEMENT a (b,c)>" },
				// ContentSpecRequiredCodeAction: inserted, or in place of what is not recognized
				{ "a.dtd", "<!ELEMENT a>", "MSG_OPEN_PAREN_OR_ELEMENT_TYPE_REQUIRED_IN_CHILDREN", "Insert 'EMPTY'",
						"<!ELEMENT a EMPTY>" },
				{ "a.dtd", "<!ELEMENT a xxx>", "MSG_OPEN_PAREN_OR_ELEMENT_TYPE_REQUIRED_IN_CHILDREN", "Replace with 'ANY'",
						"<!ELEMENT a ANY>" },
				// EnumerationUnterminatedCodeAction: with a default, unless one follows
				{ "a.dtd", "<!ATTLIST a c (x|y>", "EnumerationUnterminated", "Close with ')' and add default",
						"<!ATTLIST a c (x|y) #REQUIRED>" },
				{ "a.dtd", "<!ATTLIST a c (x|y #IMPLIED>", "EnumerationUnterminated", "Close with ')'",
						"<!ATTLIST a c (x|y) #IMPLIED>" },
				// ExternalIDorPublicIDRequiredCodeAction
				{ "a.dtd", "<!NOTATION n >", "ExternalIDorPublicIDRequired", "Insert SYSTEM",
						"<!NOTATION n SYSTEM \"systemId\" >" },
				// ExternalIdCodeAction: SYSTEM after the keyword or after the public id; PUBLIC
				{ "a.dtd", "<!ENTITY f SYSTEM>", "SpaceRequiredAfterSYSTEM", "Insert SYSTEM literal",
						"<!ENTITY f SYSTEM \"systemId\">" },
				{ "a.dtd", "<!ENTITY f PUBLIC 'p'>", "QuoteRequiredInSystemID", "Insert SYSTEM literal",
						"<!ENTITY f PUBLIC 'p' \"systemId\">" },
				{ "a.dtd", "<!NOTATION n PUBLIC>", "QuoteRequiredInPublicID", "Insert PUBLIC literal",
						"<!NOTATION n PUBLIC \"publicId\">" },
				// IDDefaultTypeInvalidCodeAction, of the second definition
				{ "a.dtd", "<!ATTLIST a r CDATA #REQUIRED id ID 'q'>", "IDDefaultTypeInvalid", "Replace with #IMPLIED",
						"<!ATTLIST a r CDATA #REQUIRED id ID #IMPLIED>" },
				// LessthanInAttValueCodeAction
				{ "a.xml", "<a x=\"1<2\"/>", "LessthanInAttValue", "Replace '<' with '&lt;'", "<a x=\"1&lt;2\"/>" },
				// MixedContentUnterminatedCodeAction
				{ "a.dtd", "<!ELEMENT p (#PCDATA|b) >", "MixedContentUnterminated", "Close with '*'",
						"<!ELEMENT p (#PCDATA|b)* >" },
				{ "a.dtd", "<!ELEMENT p (#PCDATA|b>", "MixedContentUnterminated", "Close with ')*'",
						"<!ELEMENT p (#PCDATA|b)*>" },
				// NotationDeclTypeCodeAction
				{ "a.dtd", "<!NOTATION n>", "MSG_SPACE_REQUIRED_AFTER_NOTATION_NAME_IN_NOTATIONDECL",
						"Insert 'PUBLIC' declaration", "<!NOTATION n PUBLIC \"publicId\">" },
				// NotationNotDeclaredForEntityCodeAction, with the entity on the DOCTYPE's line
				{ "a.xml", "<!DOCTYPE a [<!ELEMENT a EMPTY><!ENTITY e SYSTEM 'x' NDATA gif>]><a/>",
						"MSG_NOTATION_NOT_DECLARED_FOR_UNPARSED_ENTITYDECL", "Declare notation 'gif'",
						"<!DOCTYPE a [<!ELEMENT a EMPTY><!NOTATION gif SYSTEM \"\">\n<!ENTITY e SYSTEM 'x' NDATA gif>]><a/>" },
				// MSG_MARKUP_NOT_RECOGNIZED_IN_DTDCodeAction
				{ "a.xml", "<!DOCTYPE a [\n<!ELEMENT a EMPTY>\nfoo\n]><a/>", "MSG_MARKUP_NOT_RECOGNIZED_IN_DTD",
						"Remove the invalid content", "<!DOCTYPE a [\n<!ELEMENT a EMPTY>\n]><a/>" },
				// MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIEDCodeAction (InsertAttributeCodeAction): every missing one
				{ "a.xml", "<!DOCTYPE a [<!ATTLIST a r CDATA #REQUIRED s (x|y) #REQUIRED t CDATA #IMPLIED>]><a t=''/>",
						"MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIED", "Insert required attributes",
						"<!DOCTYPE a [<!ATTLIST a r CDATA #REQUIRED s (x|y) #REQUIRED t CDATA #IMPLIED>]><a t='' r=\"\" s=\"x\"/>" },
				// MSG_CONTENT_INCOMPLETECodeAction (XMLElementGenerator): all, or the required children
				{ "a.xml", DTD + "<a/>", "MSG_CONTENT_INCOMPLETE", "Insert all expected elements",
						DTD + "<a>\n  <b></b>\n  <c></c>\n</a>" },
				{ "a.xml", DTD + "<x>\n  <a></a>\n</x>", "MSG_CONTENT_INCOMPLETE", "Insert only required elements",
						DTD + "<x>\n  <a>\n    <b></b>\n  </a>\n</x>" },
				// MSG_CONTENT_INVALIDCodeAction: reorder; a missing child in a parent on one line
				{ "a.xml", DTD + "<a>\n <c/>\n <b/>\n</a>", "MSG_CONTENT_INVALID", "Reorder child elements",
						DTD + "<a>\n <b/>\n <c/>\n</a>" },
				{ "a.xml", DTD + "<a><!-- x --></a>", "MSG_CONTENT_INCOMPLETE", "Insert missing element 'b'",
						DTD + "<a>\n\t<b></b>\n<!-- x --></a>" },
				// and with children on the line of the parent's tags: only the child is removed, the
				// parent's start tag and a comment between children stay, a missing child goes inside
				{ "a.xml", DTD + "<a><b/><x/></a>", "MSG_CONTENT_INVALID", "Remove element 'x'", DTD + "<a><b/></a>" },
				{ "a.xml", DTD + "<a><c/>\n<!-- x -->\n<b/></a>", "MSG_CONTENT_INVALID", "Reorder child elements",
						DTD + "<a><b/>\n<!-- x -->\n<c/></a>" },
				{ "a.xml", DTD + "<a><c/></a>", "MSG_CONTENT_INVALID", "Insert missing element 'b'",
						DTD + "<a><b></b>\n<c/></a>" },
				{ "a.xml", "<!DOCTYPE a [<!ELEMENT a (b,c)><!ELEMENT b EMPTY><!ELEMENT c EMPTY>]><a><b/></a>",
						"MSG_CONTENT_INCOMPLETE", "Insert missing element 'c'",
						"<!DOCTYPE a [<!ELEMENT a (b,c)><!ELEMENT b EMPTY><!ELEMENT c EMPTY>]><a><b/>\n<c></c></a>" } };
		TestLanguageClient client = new TestLanguageClient();
		// Without snippet support the inserted text is plain, so no expected text holds
		// placeholders.
		XMLLanguageServer server = start(client, false);
		for (String[] c : cases) {
			String edited = fix(server, client, c[0], c[1], c[2], c[3]);
			assertEquals(c[4], edited);
			// The edited text is validated again in a new file and must show no diagnostic of the
			// same code; the edited text itself is the failure message.
			assertEquals("[]", codes(open(server, client, c[0], edited), c[2]), edited);
		}
	}

	@Test
	public void snippetsWhenTheClientSupportsThem() throws Exception {
		TestLanguageClient client = new TestLanguageClient();
		XMLLanguageServer server = start(client, true);
		// With snippet support the inserted children get tab stops $1 and $2, and a final $0
		// before the end tag.
		assertEquals(DTD + "<a>\n  <b>$1</b>\n  <c>$2</c>\n$0</a>",
				fix(server, client, "a.xml", DTD + "<a></a>", "MSG_CONTENT_INCOMPLETE", "Insert all expected elements"));
		// Required attribute values become placeholders: r is empty, while s is preset to x, the
		// first value of its enumeration.
		assertEquals("<!DOCTYPE a [<!ATTLIST a r CDATA #REQUIRED s (x|y) #REQUIRED>]><a r=\"${1:}\" s=\"${2:x}\"/>",
				fix(server, client, "a.xml", "<!DOCTYPE a [<!ATTLIST a r CDATA #REQUIRED s (x|y) #REQUIRED>]><a/>",
						"MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIED", "Insert required attributes"));
	}

	// ---------- helpers

	private static XMLLanguageServer start(TestLanguageClient client, boolean snippets) throws Exception {
		XMLLanguageServer server = new XMLLanguageServer();
		server.setClient(client);
		ClientCapabilities capabilities = new ClientCapabilities();
		WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
		// The WorkspaceEditCapabilities object is created before snippet support is set on it,
		// because the getter returns the object stored by the setter.
		workspace.setWorkspaceEdit(new WorkspaceEditCapabilities());
		workspace.getWorkspaceEdit().setSnippetEditSupport(snippets);
		capabilities.setWorkspace(workspace);
		InitializeParams params = new InitializeParams();
		params.setCapabilities(capabilities);
		// The server is initialized and then notified as initialized, the order the protocol
		// requires.
		server.initialize(params).get();
		server.initialized(new InitializedParams());
		return server;
	}

	/**
	 * Opens the text, asks the code actions of its first diagnostic of the code and returns the text
	 * edited by the action of the title.
	 */
	private String fix(XMLLanguageServer server, TestLanguageClient client, String name, String text, String code,
			String title) throws Exception {
		List<Diagnostic> diagnostics = open(server, client, name, text);
		// Only the first diagnostic with the code is used; if there is none, the failure lists
		// every code that was published.
		Diagnostic diagnostic = diagnostics.stream().filter(d -> code.equals(d.getCode().getLeft())).findFirst()
				.orElseThrow(() -> new AssertionError(codes(diagnostics, null)));
		// Each result is an Either, and only its CodeAction side is kept.
		List<CodeAction> actions = server.getTextDocumentService()
				.codeAction(new CodeActionParams(new TextDocumentIdentifier(uri), diagnostic.getRange(),
						new CodeActionContext(List.of(diagnostic))))
				.get().stream().map(Either::getRight).collect(Collectors.toList());
		CodeAction action = actions.stream().filter(a -> title.equals(a.getTitle())).findFirst().orElse(null);
		// If no title matches, the failure message lists the titles that were offered.
		assertNotNull(action, actions.stream().map(CodeAction::getTitle).collect(Collectors.joining(", ")));
		// Only the first document change is applied, read as a TextDocumentEdit.
		return apply(text, action.getEdit().getDocumentChanges().get(0).getLeft());
	}

	private static String apply(String text, TextDocumentEdit edit) throws Exception {
		// Used only to turn positions into offsets of the unedited text, so its uri is left empty.
		TextDocument document = new TextDocument(text, "");
		StringBuilder edited = new StringBuilder(text);
		// the edits do not overlap: applied from the last one
		for (int i = edit.getEdits().size() - 1; i >= 0; i--) {
			Either<TextEdit, SnippetTextEdit> e = edit.getEdits().get(i);
			Range range = e.isLeft() ? e.getLeft().getRange() : e.getRight().getRange();
			// A snippet edit contributes its raw snippet text, placeholders included.
			String newText = e.isLeft() ? e.getLeft().getNewText() : e.getRight().getSnippet().getValue();
			// Offsets come from the unedited text; the edits already applied lie after this range,
			// so these offsets still hold in the builder.
			edited.replace(document.offsetAt(range.getStart()), document.offsetAt(range.getEnd()), newText);
		}
		return edited.toString();
	}

	/**
	 * Opens the text in a new file of the name's extension and waits for its diagnostics.
	 */
	private List<Diagnostic> open(XMLLanguageServer server, TestLanguageClient client, String name, String text)
			throws Exception {
		// The counter prefix gives names such as 0a.xml and 1a.dtd.
		uri = dir.resolve(files++ + name).toUri().toString();
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, text)));
		// Polls at most 200 times, 20 ms apart, for about 4 seconds, until the client holds
		// diagnostics for this uri.
		for (int i = 0; i < 200 && !client.diagnostics.containsKey(uri); i++) {
			Thread.sleep(20);
		}
		PublishDiagnosticsParams published = client.diagnostics.get(uri);
		// Null when nothing was published for the uri in time.
		return published != null ? published.getDiagnostics() : null;
	}

	private static String codes(List<Diagnostic> diagnostics, String code) {
		// A diagnostic without a code shows as '-', and a null code keeps every entry.
		return diagnostics.stream().map(d -> d.getCode() != null ? d.getCode().getLeft() : "-")
				.filter(c -> code == null || code.equals(c)).collect(Collectors.toList()).toString();
	}
}
