/*
 * Builds and reads the JSON object carried as data on completion items and code actions between
 * their creation and their resolve. createData writes two string properties. getUri reads the URI
 * back from whatever object the client returned, and tolerates anything that is not a JSON object.
 */
package org.eclipse.lemminx.services.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The data a completion item or code action carries to its resolve request: the URI of its
 * document (which routes the request) and the id of the participant that made it. The client
 * sends the data back as a JSON object.
 */
public class DataEntryField {

	/**
	 * Property names shared by createData and getUri; changing one breaks the reading of data
	 * already sent.
	 */
	private static final String URI = "uri";

	private static final String PARTICIPANT_ID = "participantId";

	private DataEntryField() {
	}

	public static JsonObject createData(String uri, String participantId) {
		JsonObject data = new JsonObject();
		data.addProperty(URI, uri);
		data.addProperty(PARTICIPANT_ID, participantId);
		return data;
	}

	/**
	 * Returns the document URI of the data, or null when the data is not a JSON object with one.
	 */
	public static String getUri(Object data) {
		if (!(data instanceof JsonObject)) {
			return null;
		}
		JsonElement uri = ((JsonObject) data).get(URI);
		// A non-primitive uri value gives null; a primitive such as a number is returned in its
		// string form.
		return uri != null && uri.isJsonPrimitive() ? uri.getAsString() : null;
	}
}
