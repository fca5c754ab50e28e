/*
 * Reads a bundled JSON array of namespace objects once, when the class is initialized, and exposes
 * it as an immutable list of Entry values. Each object must have a "uri" string, and "description"
 * is optional. Any problem while loading is logged, and the list is then empty. The class cannot
 * be instantiated, and all callers share the same list.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the RNC namespace library from the bundled {@code rnc-namespaces.json}
 * resource.
 */
public class RNCNamespaceLibrary {

    private static final Logger LOGGER = Logger.getLogger(RNCNamespaceLibrary.class.getName());

    /**
     * A single namespace entry. {@link #getDescription()} may be {@code null} when
     * the dataset omits it.
     */
    public static class Entry {

        private final String uri;
        private final String description;

        Entry(String uri, String description) {
            this.uri = uri;
            this.description = description;
        }

        public String getUri() {
            return uri;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Initialized once during class loading, so the resource is read a single time and every
     * getNamespaces call returns this same list.
     */
    private static final List<Entry> NAMESPACES = loadNamespaces();

    private RNCNamespaceLibrary() {
    }

    public static List<Entry> getNamespaces() {
        return NAMESPACES;
    }

    private static List<Entry> loadNamespaces() {
        // The resource name has no leading slash, so it is resolved relative to this class's
        // package; try-with-resources closes the stream on every path.
        try (InputStream is = RNCNamespaceLibrary.class.getResourceAsStream("rnc-namespaces.json")) {
            if (is == null) {
                LOGGER.warning("rnc-namespaces.json not found");
                return Collections.emptyList();
            }
            Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            // Parsing requires a top-level array; any other JSON shape throws, which the catch
            // below turns into an empty list.
            JsonArray array = new Gson().fromJson(reader, JsonArray.class);
            List<Entry> result = new ArrayList<>();
            for (JsonElement el : array) {
                JsonObject obj = el.getAsJsonObject();
                // An object without "uri" makes get return null and throw here, which discards the
                // whole list, not just that entry.
                String uri = obj.get("uri").getAsString();
                String description = obj.has("description")
                        ? obj.get("description").getAsString()
                        : null;
                result.add(new Entry(uri, description));
            }
            // Wrapped as unmodifiable so no caller can change the shared list.
            return Collections.unmodifiableList(result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error loading rnc-namespaces.json", e);
            return Collections.emptyList();
        }
    }
}
