/*
 * Builds the XML language service, the capability manager, shared settings, document services and
 * the workspace service at construction, then takes the LSP lifecycle: initialize records client
 * capabilities and settings and starts the extensions, initialized registers file watching and
 * attaches revalidation to the workspace index scan, shutdown stops the extensions and sets the
 * exit code. Contributed document services are found with ServiceLoader and always come before the
 * XML one. It also serves as document provider to the language service, exposing only the models
 * of the XML service.
 */
package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.lemminx.capabilities.ClientCapabilitiesWrapper;
import org.eclipse.lemminx.capabilities.XMLCapabilityManager;
import org.eclipse.lemminx.commons.ModelTextDocument;
import org.eclipse.lemminx.commons.progress.ProgressSupport;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.settings.AllXMLSettings;
import org.eclipse.lemminx.settings.InitializationOptionsSettings;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.settings.XMLGeneralClientSettings;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The XML language server: answers the lifecycle requests, holds the language service (the
 * registry of extensions) and the settings, and hands document and workspace messages to its
 * services.
 */
public class XMLLanguageServer implements LanguageServer, LanguageClientAware, IXMLDocumentProvider {

	/**
	 * Field initializers run before the constructor body, so the router and services receive this
	 * while contributedServices is still empty; they read the list only when messages arrive.
	 */
	private final XMLLanguageService xmlLanguageService = new XMLLanguageService();

	private final XMLCapabilityManager capabilityManager = new XMLCapabilityManager();

	private final SharedSettings sharedSettings = new SharedSettings();

	private final List<AbstractTextDocumentService<?>> contributedServices = new ArrayList<>();

	private final XMLTextDocumentService xmlTextDocumentService = new XMLTextDocumentService(this);

	private final TextDocumentServiceRouter textDocumentService = new TextDocumentServiceRouter(this);

	private final XMLWorkspaceService workspaceService = new XMLWorkspaceService(this);

	private LanguageClient languageClient;

	/**
	 * Stays 1 unless shutdown ran before exit, so an exit without shutdown reports failure.
	 */
	private int exitCode = 1;

	/** Set on shutdown, when the extensions stop: the index's last completion must not revalidate. */
	private volatile boolean shutdownRequested;

	public XMLLanguageServer() {
		xmlLanguageService.setDocumentProvider(this);
		// Each contribution creates its service once, in discovery order, which is the order the
		// router asks them.
		for (ITextDocumentServiceContribution contribution : ServiceLoader.load(ITextDocumentServiceContribution.class)) {
			contributedServices.add(contribution.createService(this));
		}
	}

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		// Capabilities are stored before the settings are applied and before any scoped-settings
		// pull checks workspace configuration support.
		capabilityManager.setClientCapabilities(new ClientCapabilitiesWrapper(params.getCapabilities()));
		sharedSettings.setCapabilities(params.getCapabilities());
		updateSettings(InitializationOptionsSettings.getSettings(params));
		xmlLanguageService.setCodeLensRefresher(this::refreshCodeLenses);
		if (capabilityManager.getClientCapabilities().isWorkDoneProgressSupported()) {
			// Progress is reported through languageClient, so the client has to be set before
			// initialize; launch does that before listening.
			xmlLanguageService.setProgressSupport(new ProgressSupport(languageClient));
		}
		xmlLanguageService.start(params);
		return CompletableFuture.completedFuture(new InitializeResult(capabilityManager.createServerCapabilities()));
	}

	@Override
	public void initialized(InitializedParams params) {
		xmlLanguageService.initialized(params);
		// File watching needs the client's dynamic registration, which is only allowed after the
		// client's initialized notification.
		capabilityManager.registerWatchedFiles(languageClient);
		watchIndexScan();
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		// The flag is set before stop, which may complete the index's scan future and run the
		// revalidation callback.
		shutdownRequested = true;
		xmlLanguageService.stop();
		exitCode = 0;
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		// The exit status is 0 only after shutdown.
		System.exit(exitCode);
	}

	/**
	 * Applies the client's settings, {@code {"xml": {...}, "rnc": {...}}}, to the shared settings
	 * and to every document service.
	 */
	public void updateSettings(Object settings) {
		// A null object, for example when initialize brought no options, leaves every setting
		// unchanged.
		if (settings == null) {
			return;
		}
		// Only the general XML part reaches the shared settings, while each service gets the whole
		// object and picks its own section.
		Object xmlSettings = AllXMLSettings.getAllXMLSettings(settings);
		sharedSettings.updateSettings(XMLGeneralClientSettings.getGeneralXMLSettings(xmlSettings));
		for (AbstractTextDocumentService<?> service : getTextDocumentServices()) {
			service.updateSettings(settings);
		}
	}

	/**
	 * Returns every document service: the contributed ones, then the XML one.
	 */
	public List<AbstractTextDocumentService<?>> getTextDocumentServices() {
		// A new list each call, so callers may keep or change it without touching
		// contributedServices.
		List<AbstractTextDocumentService<?>> services = new ArrayList<>(contributedServices);
		services.add(xmlTextDocumentService);
		return services;
	}

	List<AbstractTextDocumentService<?>> getContributedServices() {
		return contributedServices;
	}

	// ---------- workspace index

	/** The scan-completed future of the workspace index that the services' hook is attached to. */
	private CompletableFuture<Void> watchedIndexScan;

	/**
	 * Calls each document service's {@code onIndexScanCompleted()} when the current scan of the
	 * workspace index completes. The index replaces its future when it is cleared (disabled), so
	 * this is called again after each settings change.
	 */
	synchronized void watchIndexScan() {
		WorkspaceIndex workspaceIndex = xmlLanguageService.getComponent(WorkspaceIndex.class);
		// Identity comparison: while the index keeps the same future, repeated calls, from
		// initialized and after each settings change, attach no second callback.
		if (workspaceIndex == null || workspaceIndex.getScanCompletedFuture() == watchedIndexScan) {
			return;
		}
		watchedIndexScan = workspaceIndex.getScanCompletedFuture();
		// The callback runs on the thread that completes the scan; services that revalidate move
		// the work to other threads.
		watchedIndexScan.thenRun(() -> {
			if (!shutdownRequested) {
				getTextDocumentServices().forEach(AbstractTextDocumentService::onIndexScanCompleted);
			}
		});
	}

	/**
	 * Sends {@code workspace/codeLens/refresh} when the client supports it and an open document's
	 * URI matches the filter.
	 */
	public void refreshCodeLenses(Predicate<String> uriFilter) {
		if (languageClient == null || !capabilityManager.getClientCapabilities().isCodeLensRefreshSupported()) {
			return;
		}
		// Open documents of every service count, not only XML ones.
		boolean anyMatch = getTextDocumentServices().stream().flatMap(service -> service.allDocuments().stream())
				.anyMatch(document -> uriFilter.test(document.getUri()));
		if (anyMatch) {
			languageClient.refreshCodeLenses();
		}
	}

	public XMLTextDocumentService getXMLTextDocumentService() {
		return xmlTextDocumentService;
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return textDocumentService;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return workspaceService;
	}

	public XMLLanguageService getXMLLanguageService() {
		return xmlLanguageService;
	}

	public XMLCapabilityManager getCapabilityManager() {
		return capabilityManager;
	}

	public SharedSettings getSharedSettings() {
		return sharedSettings;
	}

	@Override
	public DOMDocument getDocument(String uri) {
		// Contributed services' documents are never visible through the document provider.
		return xmlTextDocumentService.documents.getExistingModel(uri);
	}

	@Override
	public Collection<DOMDocument> getAllDocuments() {
		return xmlTextDocumentService.allDocuments().stream().map(ModelTextDocument::getModel)
				.collect(Collectors.toList());
	}

	@Override
	public void connect(LanguageClient client) {
		setClient(client);
	}

	public void setClient(LanguageClient client) {
		this.languageClient = client;
	}

	public LanguageClient getLanguageClient() {
		return languageClient;
	}
}
