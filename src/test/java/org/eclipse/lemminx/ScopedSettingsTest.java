/*
 * Checks per-resource settings pulled from the client with workspace/configuration. The first test
 * starts a server whose client declares configuration support, opens a document and pulls its
 * settings through a text document service limited to the xml fields. It then checks that the
 * pulled values land in a per-document copy and that the copy is reused. The second test uses
 * small nested classes to check how scoped fields are found, named, filled and compared.
 */
package org.eclipse.lemminx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.lemminx.commons.config.ConfigurationField;
import org.eclipse.lemminx.commons.config.ConfigurationScope;
import org.eclipse.lemminx.commons.config.Scope;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.settings.XMLGeneralClientSettings;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonPrimitive;

/**
 * The per-resource settings pulled from the client with workspace/configuration.
 */
public class ScopedSettingsTest {

	@Test
	public void pulledValuesReachFormattingSettingsAndAreKeptWhileUnchanged() throws Exception {
		XMLLanguageServer server = new XMLLanguageServer();
		TestLanguageClient client = new TestLanguageClient();
		// Answers 7 for the tab size, false for insert spaces and null for every other section, so
		// the other sections keep their defaults.
		client.configuration = item -> item.getSection().equals("xml.format.tabSize") ? new JsonPrimitive(7)
				: item.getSection().equals("xml.format.insertSpaces") ? new JsonPrimitive(false) : null;
		server.setClient(client);
		InitializeParams params = new InitializeParams();
		ClientCapabilities capabilities = new ClientCapabilities();
		WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
		// Declares that the client answers workspace/configuration requests.
		workspace.setConfiguration(true);
		capabilities.setWorkspace(workspace);
		params.setCapabilities(capabilities);
		server.initialize(params).get();

		// The parser hands back the text itself as the model; only the scoped fields matter here.
		AbstractTextDocumentService<String> service = new AbstractTextDocumentService<>(server,
				(document, cancelChecker) -> document.getText()) {
			@Override
			protected List<ConfigurationField> getScopedFields() {
				return XMLGeneralClientSettings.SCOPED_FIELDS;
			}
		};
		String uri = "file:///a.xml";
		service.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "xml", 1, "<a/>")));

		// First pull for the URI, answered by the stub client configured above.
		SharedSettings first = service.getOrPullScopedSettings(uri).get();
		assertEquals(7, first.getFormattingSettings().getTabSize());
		assertFalse(first.getFormattingSettings().isInsertSpaces());
		// The server-wide settings keep the default of 2, so the pulled values went into a
		// separate copy.
		assertEquals(2, server.getSharedSettings().getFormattingSettings().getTabSize());
		// Pulling again with the same answers must give the very same settings object.
		assertSame(first, service.getOrPullScopedSettings(uri).get());
	}

	/**
	 * Only Leaf's field carries the resource scope; Middle and Root have none, so the field must
	 * be found two levels down.
	 */
	static class Leaf {
		@Scope(ConfigurationScope.RESOURCE)
		private int size = 1;
	}

	static class Middle {
		private Leaf leaf = new Leaf();
	}

	static class Root {
		private Middle middle = new Middle();
	}

	@Test
	public void scopedLeafTwoLevelsDownIsReadAndCompared() {
		List<ConfigurationField> fields = ConfigurationField.computeConfigurationFields(Root.class, "x.");
		// The section joins the prefix and the field names along the path with dots.
		assertEquals("x.middle.leaf.size", fields.get(0).getSection());
		Root root = new Root();
		// Results are matched to fields by their position in the list; here the single result 5
		// goes to size.
		ConfigurationField.applyConfigurationResults(root, fields, List.of(new JsonPrimitive(5)));
		assertEquals(5, root.middle.leaf.size);
		// Two fresh roots hold the same defaults, while the root set to 5 differs from a fresh
		// one.
		assertTrue(ConfigurationField.haveSameValues(new Root(), new Root(), fields));
		assertFalse(ConfigurationField.haveSameValues(root, new Root(), fields));
	}
}
