package org.eclipse.lemminx.services.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;

/**
 * Holds the extensions, the shared components and the participants that the extensions register.
 */
public class XMLExtensionsRegistry implements IComponentProvider {

	private static final Logger LOGGER = Logger.getLogger(XMLExtensionsRegistry.class.getName());

	private final List<IXMLExtension> extensions = new ArrayList<>();

	private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

	// ---------- extensions

	/**
	 * Loads the extensions with {@link ServiceLoader} and starts them.
	 */
	public void start(InitializeParams params) {
		for (IXMLExtension extension : ServiceLoader.load(IXMLExtension.class)) {
			extensions.add(extension);
			try {
				extension.start(params, this);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while starting extension " + extension.getClass().getName(), e);
			}
		}
	}

	public void initialized(InitializedParams params) {
		for (IXMLExtension extension : extensions) {
			try {
				extension.initialized(params, this);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while initializing extension " + extension.getClass().getName(), e);
			}
		}
	}

	public void stop() {
		for (IXMLExtension extension : extensions) {
			try {
				extension.stop(this);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while stopping extension " + extension.getClass().getName(), e);
			}
		}
		extensions.clear();
	}

	public List<IXMLExtension> getExtensions() {
		return extensions;
	}

	// ---------- components

	public void registerComponent(Object component) {
		components.put(component.getClass(), component);
	}

	@Override
	public <T> T getComponent(Class<T> clazz) {
		Object component = components.get(clazz);
		if (component == null) {
			component = components.values().stream().filter(clazz::isInstance).findFirst().orElse(null);
		}
		return clazz.cast(component);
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
}
