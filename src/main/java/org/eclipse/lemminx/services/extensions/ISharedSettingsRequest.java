/*
 * Exposes to request handlers the shared settings and the markup kinds the client supports.
 */
package org.eclipse.lemminx.services.extensions;

import org.eclipse.lemminx.settings.SharedSettings;

/**
 * A request that carries the shared settings.
 */
public interface ISharedSettingsRequest {

	SharedSettings getSharedSettings();

	/**
	 * Returns true when the client can show documentation of the given markup kind for this
	 * request.
	 */
	boolean canSupportMarkupKind(String kind);
}
