/*
 * Keeps the open documents of one language in a store built around the subclass's parse function,
 * and turns the client's open, change, close and save notifications into protected hooks that
 * subclasses override. Requests reach a document's model through computeModelAsync, which looks
 * the document up by URI on another thread and yields null when it is not open. Settings come from
 * the server's shared object, optionally copied and overlaid per document with scoped fields
 * pulled from the client and cached on the document. Diagnostics go to the client only when one is
 * connected.
 */
package org.eclipse.lemminx;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.eclipse.lemminx.commons.ModelTextDocument;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.commons.TextDocuments;
import org.eclipse.lemminx.commons.config.ConfigurationField;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * The base of every document service: keeps the open documents of its language, parses their
 * models, and gives its subclasses the hooks of the document lifecycle.
 *
 * @param <T> the model type of the documents
 */
public abstract class AbstractTextDocumentService<T> implements TextDocumentService {

	protected final XMLLanguageServer xmlLanguageServer;

	protected final TextDocuments<T, SharedSettings> documents;

	protected AbstractTextDocumentService(XMLLanguageServer xmlLanguageServer,
			BiFunction<TextDocument, CancelChecker, T> parse) {
		this.xmlLanguageServer = xmlLanguageServer;
		// The parse function is handed to the store only; subclasses never call it themselves but
		// read models through the stored documents.
		this.documents = new TextDocuments<>(parse);
	}

	// ---------- lifecycle of documents

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		// The store registers the opened document and returns the stored object, so the hook gets
		// the same instance that later requests will look up.
		onDidOpen(documents.onDidOpen(params.getTextDocument()));
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		ModelTextDocument<T, SharedSettings> document = documents.get(params.getTextDocument().getUri());
		// A change for a URI that is not open, never opened or already closed, is dropped and no
		// hook runs.
		if (document == null) {
			return;
		}
		// Version and content change under the document's lock, so any code that also locks the
		// document sees both updates or neither; the validation cancel checker compares versions.
		synchronized (document) {
			document.setVersion(params.getTextDocument().getVersion());
			document.update(params.getContentChanges());
		}
		// The hook runs after the lock is released, so a subclass's delayed work does not hold the
		// document.
		onDidChange(document);
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		// The document leaves the store before the hook runs, so a validation still in progress
		// finds the URI gone and cancels rather than publishing for a closed file.
		documents.onDidClose(uri);
		onDidClose(uri);
		// An empty list clears whatever diagnostics the client still shows for the closed
		// document.
		publishDiagnostics(uri, Collections.emptyList());
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		ModelTextDocument<T, SharedSettings> document = documents.get(params.getTextDocument().getUri());
		if (document != null) {
			onDidSave(document);
		}
	}

	protected void onDidOpen(ModelTextDocument<T, SharedSettings> document) {
	}

	protected void onDidChange(ModelTextDocument<T, SharedSettings> document) {
	}

	protected void onDidClose(String uri) {
	}

	protected void onDidSave(ModelTextDocument<T, SharedSettings> document) {
	}

	/**
	 * Called when the workspace index completed a scan.
	 */
	protected void onIndexScanCompleted() {
	}

	/**
	 * Applies the client's settings, the whole {@code {"xml": ..., "rnc": ...}} object.
	 */
	public void updateSettings(Object settings) {
	}

	/**
	 * Returns true when this service serves the document of the URI.
	 */
	public boolean canHandle(String uri) {
		// With the default false, the router never chooses a subclass that does not override this.
		return false;
	}

	/**
	 * The settings fields that are pulled from the client for each document.
	 */
	protected List<ConfigurationField> getScopedFields() {
		// An empty list makes getOrPullScopedSettings return the shared settings without asking
		// the client.
		return Collections.emptyList();
	}

	// ---------- documents and models

	public ModelTextDocument<T, SharedSettings> getDocument(String uri) {
		return documents.get(uri);
	}

	public Collection<ModelTextDocument<T, SharedSettings>> allDocuments() {
		return documents.all();
	}

	/**
	 * Computes a result from the model of an open document, on another thread; the result is null
	 * when the document is not open.
	 */
	protected <R> CompletableFuture<R> computeModelAsync(TextDocumentIdentifier identifier,
			BiFunction<T, CancelChecker, R> code) {
		// The function runs on another thread, and the checker it receives throws once the
		// returned future is cancelled.
		return CompletableFutures.computeAsync(cancelChecker -> {
			ModelTextDocument<T, SharedSettings> document = documents.get(identifier.getUri());
			if (document == null) {
				return null;
			}
			T model = document.getModel();
			// The check sits after getModel, which may have to parse, so a request cancelled
			// meanwhile never reaches the code.
			cancelChecker.checkCanceled();
			return code.apply(model, cancelChecker);
		});
	}

	/**
	 * Like {@link #computeModelAsync}, for code that itself returns a future.
	 */
	protected <R> CompletableFuture<R> computeModelAsyncCompose(TextDocumentIdentifier identifier,
			BiFunction<T, CancelChecker, CompletableFuture<R>> code) {
		// When the document is not open the inner result is null, and thenCompose needs a real
		// stage, so a completed null stands in.
		return computeModelAsync(identifier, code).thenCompose(future -> future != null ? future
				: CompletableFuture.completedFuture(null));
	}

	// ---------- settings

	public SharedSettings getSharedSettings() {
		return xmlLanguageServer.getSharedSettings();
	}

	/**
	 * Returns the settings of the document: the shared settings with the scoped fields that the
	 * client gives for the document's URI. The object is kept while the client's values do not
	 * change.
	 */
	public CompletableFuture<SharedSettings> getOrPullScopedSettings(String uri) {
		List<ConfigurationField> fields = getScopedFields();
		LanguageClient client = xmlLanguageServer.getLanguageClient();
		// Without scoped fields, a client, or client support for workspace/configuration, every
		// document shares one settings object.
		if (fields.isEmpty() || client == null
				|| !xmlLanguageServer.getCapabilityManager().getClientCapabilities().isWorkspaceConfigurationSupported()) {
			return CompletableFuture.completedFuture(getSharedSettings());
		}
		return client.configuration(ConfigurationField.createConfigurationParams(uri, fields)).thenApply(results -> {
			// A copy, so one document's scoped values never change the shared object that other
			// documents read.
			SharedSettings settings = new SharedSettings(getSharedSettings());
			ConfigurationField.applyConfigurationResults(settings, fields, results);
			ModelTextDocument<T, SharedSettings> document = documents.get(uri);
			if (document == null) {
				// The document was closed while the client answered: the settings are still
				// returned but stored nowhere.
				return settings;
			}
			SharedSettings previous = document.getScopedSettings();
			if (previous != null && ConfigurationField.haveSameValues(previous, settings, fields)) {
				return previous;
			}
			document.setScopedSettings(settings);
			return settings;
		});
	}

	// ---------- diagnostics

	public void publishDiagnostics(String uri, List<Diagnostic> diagnostics) {
		// Before a client connects, diagnostics are dropped.
		LanguageClient client = xmlLanguageServer.getLanguageClient();
		if (client != null) {
			client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
		}
	}
}
