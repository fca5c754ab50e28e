/*
 * Loads a table of RELAX NG datatype libraries from a bundled JSON resource once, when the class
 * initializes, and keeps it in a static map keyed by library URI. Each library carries a
 * description, a default prefix and per-type documentation entries. Callers find a library by URI
 * with get, or by prefix through resolve, which maps the prefix through the document's datatypes
 * declarations. Entry then chooses markdown or plain-text documentation.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;

/**
 * A RELAX NG datatype library with documentation for each of its types. Loaded
 * from the bundled rnc-datatype-libraries.json resource.
 */
public class RNCDatatypeLibrary {

	private static final Logger LOGGER = Logger.getLogger(RNCDatatypeLibrary.class.getName());

	/**
	 * Static fields initialize in source order, so LOGGER is already set when loadLibraries runs
	 * here and may log. Declaring this field before LOGGER would leave LOGGER null during loading.
	 */
	private static final Map<String, RNCDatatypeLibrary> LIBRARIES = loadLibraries();

	private final String uri;
	private final String description;
	private final String defaultPrefix;
	private final Map<String, Entry> entries;

	private RNCDatatypeLibrary(String uri, String description, String defaultPrefix, Map<String, Entry> entries) {
		this.uri = uri;
		this.description = description;
		this.defaultPrefix = defaultPrefix;
		this.entries = entries;
	}

	public String getUri() {
		return uri;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the default prefix RNC users typically bind to this library.
	 */
	public String getDefaultPrefix() {
		return defaultPrefix;
	}

	public Collection<Entry> getEntries() {
		return entries.values();
	}

	public Entry getEntry(String name) {
		return entries.get(name);
	}

	/**
	 * Returns the data type library for the given URI (e.g.
	 * "http://www.w3.org/2001/XMLSchema-datatypes"), or null if not
	 * recognized.
	 */
	public static RNCDatatypeLibrary get(String uri) {
		return LIBRARIES.get(uri);
	}

	public static Collection<RNCDatatypeLibrary> getLibraries() {
		return LIBRARIES.values();
	}

	/**
	 * Resolves the data type library that a given prefix refers to within
	 * the document's {@code datatypes} declarations.
	 */
	public static RNCDatatypeLibrary resolve(RNCDocument document, String prefix) {
		// The first declaration whose prefix equals the given one decides the result, even when
		// its URI is not a known library. In that case null is returned without checking later
		// declarations. The prefix argument must not be null.
		for (RNCDatatypesDecl decl : document.getDatatypesDecls()) {
			if (prefix.equals(decl.getPrefix())) {
				return get(decl.getUri());
			}
		}
		return null;
	}

	/**
	 * Expects a top-level object keyed by library URI. Each library object has optional
	 * description and defaultPrefix strings, plus one object per type with markdown and/or
	 * plaintext. A missing resource gives an empty map. Any exception, such as malformed JSON, is
	 * logged, and the libraries read before it are kept.
	 */
	private static Map<String, RNCDatatypeLibrary> loadLibraries() {
		Map<String, RNCDatatypeLibrary> libraries = new HashMap<>();
		try (InputStream is = RNCDatatypeLibrary.class.getResourceAsStream("rnc-datatype-libraries.json")) {
			if (is == null) {
				LOGGER.warning("rnc-datatype-libraries.json resource not found");
				return libraries;
			}
			Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
			JsonObject root = new Gson().fromJson(reader, JsonObject.class);
			for (Map.Entry<String, JsonElement> libEntry : root.entrySet()) {
				String libraryUri = libEntry.getKey();
				JsonObject libObj = libEntry.getValue().getAsJsonObject();
				String description = libObj.has("description") ? libObj.get("description").getAsString() : null;
				String defaultPrefix = libObj.has("defaultPrefix") ? libObj.get("defaultPrefix").getAsString() : null;
				Map<String, Entry> entries = new HashMap<>();
				for (Map.Entry<String, JsonElement> typeEntry : libObj.entrySet()) {
					String typeName = typeEntry.getKey();
					JsonElement val = typeEntry.getValue();
					// Skips the description and defaultPrefix strings, which sit beside the type
					// objects in the same library object.
					if (!val.isJsonObject()) {
						continue;
					}
					JsonObject typeObj = val.getAsJsonObject();
					String markdown = typeObj.has("markdown") ? typeObj.get("markdown").getAsString() : null;
					String plaintext = typeObj.has("plaintext") ? typeObj.get("plaintext").getAsString() : null;
					// A type with neither form of documentation gets no entry, so getEntry returns
					// null for it.
					if (markdown == null && plaintext == null) {
						continue;
					}
					entries.put(typeName, new Entry(typeName, markdown, plaintext));
				}
				libraries.put(libraryUri, new RNCDatatypeLibrary(libraryUri, description, defaultPrefix, entries));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error loading RNC datatype libraries", e);
		}
		return libraries;
	}

	/**
	 * A single data type entry (e.g. xsd:string) with its documentation.
	 */
	public static class Entry {

		private final String name;
		private final String markdown;
		private final String plaintext;

		public Entry(String name, String markdown, String plaintext) {
			this.name = name;
			this.markdown = markdown;
			this.plaintext = plaintext;
		}

		public String getName() {
			return name;
		}

		/**
		 * Prefers markdown when the client supports it, then plaintext, then markdown anyway. For
		 * example, with supportsMarkdown false and only markdown present, markdown is still
		 * returned. The result is null only when both are null.
		 */
		public MarkupContent getDocumentation(boolean supportsMarkdown) {
			if (supportsMarkdown && markdown != null) {
				return new MarkupContent(MarkupKind.MARKDOWN, markdown);
			}
			if (plaintext != null) {
				return new MarkupContent(MarkupKind.PLAINTEXT, plaintext);
			}
			if (markdown != null) {
				return new MarkupContent(MarkupKind.MARKDOWN, markdown);
			}
			return null;
		}
	}
}
