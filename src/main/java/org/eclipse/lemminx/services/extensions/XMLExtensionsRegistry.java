/*
 * Keeps the server's extensions together with the shared components and the per-feature
 * participant lists that those extensions fill. The server calls start, then initialized, then
 * stop; in start and initialized each extension gets this registry and registers its participants,
 * command handlers and components on it. The feature services then read the participant lists, and
 * doSave fans a save or settings change out to the extensions and the workspace-service
 * participants. The document provider, progress support and code-lens refresher are single slots
 * that the server sets, and each stays null until it is set.
 */
package org.eclipse.lemminx.services.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.progress.ProgressSupport;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.commands.IXMLCommandHandler;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintParticipant;
import org.eclipse.lemminx.services.extensions.rename.IRenameParticipant;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;

/**
 * Holds the extensions, the shared components and the participants that the extensions register.
 */
public class XMLExtensionsRegistry implements IComponentProvider {

	/**
	 * One logger for the whole class; each failing extension is logged at SEVERE with its class
	 * name.
	 */
	private static final Logger LOGGER = Logger.getLogger(XMLExtensionsRegistry.class.getName());

	/**
	 * A plain list, not a concurrent one: only start adds to it, stop clears it, and initialized
	 * and doSave iterate it, so changing it during a lifecycle call is not supported.
	 */
	private final List<IXMLExtension> extensions = new ArrayList<>();

	/**
	 * Keyed by the component's concrete runtime class; see registerComponent and getComponent for
	 * how the key is used.
	 */
	private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

	// ---------- extensions

	/**
	 * Loads the extensions with {@link ServiceLoader} and starts them.
	 */
	public void start(InitializeParams params) {
		// ServiceLoader finds every IXMLExtension implementation declared as a service on the
		// class path; each one is started in the order the loader returns them.
		for (IXMLExtension extension : ServiceLoader.load(IXMLExtension.class)) {
			// The extension is added before it is started, so one whose start throws still gets
			// initialized, doSave and stop later.
			extensions.add(extension);
			// Each extension has its own try block, so one failing extension is logged and the
			// others still start.
			try {
				extension.start(params, this);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while starting extension " + extension.getClass().getName(), e);
			}
		}
	}

	/**
	 * Must come after start, because it walks only the extensions that start loaded; like start, a
	 * failure is logged and the loop goes on.
	 */
	public void initialized(InitializedParams params) {
		for (IXMLExtension extension : extensions) {
			try {
				extension.initialized(params, this);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while initializing extension " + extension.getClass().getName(), e);
			}
		}
	}

	/**
	 * Stops every extension, logging any failure, and then empties the list.
	 */
	public void stop() {
		for (IXMLExtension extension : extensions) {
			try {
				extension.stop(this);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while stopping extension " + extension.getClass().getName(), e);
			}
		}
		// Clearing lets a later start load the extensions again without keeping the old instances;
		// the participant lists are not cleared here.
		extensions.clear();
	}

	// ---------- components

	public void registerComponent(Object component) {
		// Keyed by the exact class, so registering a second instance of the same class replaces
		// the first; a null component fails on getClass.
		components.put(component.getClass(), component);
	}

	@Override
	public <T> T getComponent(Class<T> clazz) {
		// First tries an exact key match, which is the usual case when the caller asks for the
		// registered class itself.
		Object component = components.get(clazz);
		if (component == null) {
			// Otherwise falls back to the first component that is an instance of the class, for
			// example a subclass or interface implementation. If several match, the
			// ConcurrentHashMap order decides, and that order is unspecified.
			component = components.values().stream().filter(clazz::isInstance).findFirst().orElse(null);
		}
		// Class.cast lets null through, so an unknown class returns null instead of throwing.
		return clazz.cast(component);
	}

	// ---------- participants, contributors and server services of the workspace features

	private final List<IReferenceParticipant> referenceParticipants = new CopyOnWriteArrayList<>();

	/**
	 * Copy-on-write lists let extensions register or unregister while a request is iterating, and
	 * that request keeps a consistent snapshot.
	 */
	private final List<IInlayHintParticipant> inlayHintParticipants = new CopyOnWriteArrayList<>();

	private final List<ICodeLensParticipant> codeLensParticipants = new CopyOnWriteArrayList<>();

	private final List<IRenameParticipant> renameParticipants = new CopyOnWriteArrayList<>();

	private final List<IWorkspaceServiceParticipant> workspaceServiceParticipants = new CopyOnWriteArrayList<>();

	private final List<IGrammarReferenceContributor> grammarReferenceContributors = new CopyOnWriteArrayList<>();

	private final List<IIndexFileScannerContributor> indexFileScannerContributors = new CopyOnWriteArrayList<>();

	private IXMLDocumentProvider documentProvider;

	/**
	 * One handler per command id; registering the same id again replaces the earlier handler.
	 */
	private final Map<String, IXMLCommandHandler> commandHandlers = new ConcurrentHashMap<>();

	private ProgressSupport progressSupport;

	/**
	 * Takes a URI filter and forwards it to the client; it is null until the server sets it.
	 */
	private Consumer<Predicate<String>> codeLensRefresher;

	public void registerInlayHintParticipant(IInlayHintParticipant participant) {
		inlayHintParticipants.add(participant);
	}

	public void unregisterInlayHintParticipant(IInlayHintParticipant participant) {
		inlayHintParticipants.remove(participant);
	}

	/**
	 * Returns the live list, not a copy. Callers see later registrations, and anything they add to
	 * or remove from it changes the registry.
	 */
	public List<IInlayHintParticipant> getInlayHintParticipants() {
		return inlayHintParticipants;
	}

	public void registerReferenceParticipant(IReferenceParticipant participant) {
		referenceParticipants.add(participant);
	}

	public void unregisterReferenceParticipant(IReferenceParticipant participant) {
		referenceParticipants.remove(participant);
	}

	public List<IReferenceParticipant> getReferenceParticipants() {
		return referenceParticipants;
	}

	public void registerCodeLensParticipant(ICodeLensParticipant participant) {
		codeLensParticipants.add(participant);
	}

	public void unregisterCodeLensParticipant(ICodeLensParticipant participant) {
		codeLensParticipants.remove(participant);
	}

	public List<ICodeLensParticipant> getCodeLensParticipants() {
		return codeLensParticipants;
	}

	public void registerRenameParticipant(IRenameParticipant participant) {
		renameParticipants.add(participant);
	}

	public void unregisterRenameParticipant(IRenameParticipant participant) {
		renameParticipants.remove(participant);
	}

	public List<IRenameParticipant> getRenameParticipants() {
		return renameParticipants;
	}

	public void registerWorkspaceServiceParticipant(IWorkspaceServiceParticipant participant) {
		workspaceServiceParticipants.add(participant);
	}

	public void unregisterWorkspaceServiceParticipant(IWorkspaceServiceParticipant participant) {
		workspaceServiceParticipants.remove(participant);
	}

	public List<IWorkspaceServiceParticipant> getWorkspaceServiceParticipants() {
		return workspaceServiceParticipants;
	}

	public void registerGrammarReferenceContributor(IGrammarReferenceContributor contributor) {
		grammarReferenceContributors.add(contributor);
	}

	public List<IGrammarReferenceContributor> getGrammarReferenceContributors() {
		return grammarReferenceContributors;
	}

	public void registerIndexFileScannerContributor(IIndexFileScannerContributor contributor) {
		indexFileScannerContributors.add(contributor);
	}

	public void unregisterIndexFileScannerContributor(IIndexFileScannerContributor contributor) {
		indexFileScannerContributors.remove(contributor);
	}

	public List<IIndexFileScannerContributor> getIndexFileScannerContributors() {
		return indexFileScannerContributors;
	}

	/**
	 * Gives the save or settings context to every extension and every workspace-service participant,
	 * once to one that is both.
	 */
	public void doSave(ISaveContext context) {
		// Every loaded extension receives the context first, whether or not it is also registered
		// as a participant.
		for (IXMLExtension extension : extensions) {
			extension.doSave(context);
		}
		for (IWorkspaceServiceParticipant participant : workspaceServiceParticipants) {
			// Skips a participant that is also a loaded extension, compared with equals, because
			// it already received the context in the loop above.
			if (!extensions.contains(participant)) {
				participant.doSave(context);
			}
		}
	}

	/**
	 * Returns the provider of the open XML documents (the server), or null before it is set.
	 */
	public IXMLDocumentProvider getDocumentProvider() {
		return documentProvider;
	}

	public void setDocumentProvider(IXMLDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
	}

	/**
	 * Returns the work-done progress support, or null when the client has none.
	 */
	public ProgressSupport getProgressSupport() {
		return progressSupport;
	}

	public void setProgressSupport(ProgressSupport progressSupport) {
		this.progressSupport = progressSupport;
	}

	/**
	 * Sets what asks the client to refresh its code lenses, given a filter of the open document URIs.
	 */
	public void setCodeLensRefresher(Consumer<Predicate<String>> codeLensRefresher) {
		this.codeLensRefresher = codeLensRefresher;
	}

	/**
	 * Asks the client to request its code lenses again, when an open document's URI matches the
	 * filter.
	 */
	public void refreshCodeLenses(Predicate<String> uriFilter) {
		// Does nothing until a refresher is set, so extensions can call it safely during start.
		if (codeLensRefresher != null) {
			codeLensRefresher.accept(uriFilter);
		}
	}

	public void registerCommandHandler(String commandId, IXMLCommandHandler handler) {
		// ConcurrentHashMap rejects a null id or handler with a NullPointerException.
		commandHandlers.put(commandId, handler);
	}

	public void unregisterCommandHandler(String commandId) {
		commandHandlers.remove(commandId);
	}

	/**
	 * Returns the handler of the command id, or null.
	 */
	public IXMLCommandHandler getCommandHandler(String commandId) {
		// Returns null when no handler was registered for the id, or after it was unregistered.
		return commandHandlers.get(commandId);
	}

	// ---------- diagnostics participants

	private final List<IDiagnosticsParticipant> diagnosticsParticipants = new CopyOnWriteArrayList<>();

	public void registerDiagnosticsParticipant(IDiagnosticsParticipant participant) {
		diagnosticsParticipants.add(participant);
	}

	public void unregisterDiagnosticsParticipant(IDiagnosticsParticipant participant) {
		diagnosticsParticipants.remove(participant);
	}

	public List<IDiagnosticsParticipant> getDiagnosticsParticipants() {
		return diagnosticsParticipants;
	}

	// ---------- code action participants

	private final List<ICodeActionParticipant> codeActionParticipants = new CopyOnWriteArrayList<>();

	public void registerCodeActionParticipant(ICodeActionParticipant participant) {
		codeActionParticipants.add(participant);
	}

	public void unregisterCodeActionParticipant(ICodeActionParticipant participant) {
		codeActionParticipants.remove(participant);
	}

	public List<ICodeActionParticipant> getCodeActionParticipants() {
		return codeActionParticipants;
	}
}
