package org.eclipse.lemminx.services.extensions;

/**
 * Gives the shared components (content model manager, generators, workspace index...) by their
 * class.
 */
public interface IComponentProvider {

	<T> T getComponent(Class<T> clazz);
}
