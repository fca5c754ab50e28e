/*
 * Turns the grammar declarations of an XML document into content models and runs Xerces
 * validation. Both paths resolve grammar locations through the same catalog map and
 * GrammarResolver. setCatalogs reads catalog files into a map from public:, system: or uri: keys
 * to URIs, and resolve consults that map before falling back to the location expanded against the
 * document. findCMDocument keeps a cache per document, keyed on the DOCTYPE text plus the schema
 * hints, and rebuilds it through loadModels when that key changes or a recorded grammar file's
 * modification time moves. validate and validateDTD send every error to the caller's reporter,
 * while grammar building uses SilentErrorReporter; the cache is touched only inside the
 * synchronized methods.
 */
package org.eclipse.lemminx.extensions.contentmodel.model;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLDTDLoader;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.util.XMLResourceIdentifierImpl;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XMLSchemaDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMDocumentType;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.dom.DOMProcessingInstruction;
import org.eclipse.lemminx.extensions.catalog.CatalogEntry;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.extensions.dtd.contentmodel.CMDTDDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rng.CMRNGDocument;
import org.eclipse.lemminx.extensions.relaxng.utils.RelaxNGUtils;
import org.eclipse.lemminx.extensions.xsd.contentmodel.CMXSDDocument;
import org.eclipse.lemminx.utils.FilesUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Finds the grammars bound to an XML document and gives their content models; parses documents
 * with Xerces for their validation, resolving grammars the same way.
 * <p>
 * Grammar locations resolve with the XML catalogs ({@code xml.catalogs}: public and system ids,
 * URIs and namespaces), else against the document. Remote (http, https) grammars are never
 * downloaded: they give no content model and no validation.
 * </p>
 */
public class ContentModelManager {

	private static final Logger LOGGER = Logger.getLogger(ContentModelManager.class.getName());

	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Used as the only schema language, which turns validation against the DTD off when the named
	 * DTD cannot be read.
	 */
	private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";

	private static final String FEATURES = "http://apache.org/xml/features/";

	private static final String PROPERTIES = "http://apache.org/xml/properties/";

	/**
	 * Property under which a Xerces configuration or loader takes its XMLErrorReporter; it is set
	 * on every parser and loader built here.
	 */
	private static final String ERROR_REPORTER = PROPERTIES + "internal/error-reporter";

	/**
	 * Matches a DOCTYPE with an external id at the start of the DOCTYPE text. Group 2 is the
	 * system id of the SYSTEM form; groups 4 and 6 are the public and system ids of the PUBLIC
	 * form. Each back-reference makes a literal close with the quote it opened with, e.g.
	 * <!DOCTYPE note SYSTEM "note.dtd"> gives group 2 note.dtd, with groups 4 and 6 null.
	 */
	private static final Pattern DOCTYPE_EXTERNAL_ID = Pattern.compile(
			"<!DOCTYPE\\s+[^\\s\\[>]+\\s+(?:SYSTEM\\s+([\"'])(.*?)\\1|PUBLIC\\s+([\"'])(.*?)\\3\\s+([\"'])(.*?)\\5)");

	/**
	 * Finds an href pseudo-attribute in the data of a processing instruction; group 2 is the value
	 * between matching quotes, and the word boundary keeps a name such as xhref from matching.
	 */
	private static final Pattern HREF = Pattern.compile("\\bhref\\s*=\\s*([\"'])(.*?)\\1");

	/** The catalog entries, "public:" id, "system:" id or "uri:" name to the resource's URI. */
	private volatile Map<String, String> catalogEntries = Collections.emptyMap();

	/**
	 * Content models per document URI; read and written only on the synchronized findCMDocument
	 * path, and cleared by setCatalogs.
	 */
	private final Map<String, CachedModels> cache = new HashMap<>();

	/**
	 * One shared RELAX NG content model, added alongside the bound grammars for elements in the
	 * RELAX NG namespace.
	 */
	private static final CMDocument RNG_CONTENT_MODEL = new CMRNGDocument();

	/**
	 * Sets the XML catalogs, paths or URIs.
	 */
	public synchronized void setCatalogs(String[] catalogs) {
		// The map is built apart and swapped in at the end, so resolve, which reads the volatile
		// field once, never sees a half-filled map.
		Map<String, String> entries = new HashMap<>();
		for (String catalog : catalogs) {
			Path path = FilesUtils.getPathOrNull(catalog);
			// Catalogs that are not existing regular files are skipped without a warning.
			if (path == null || !Files.isRegularFile(path)) {
				continue;
			}
			try {
				URI catalogURI = path.toUri();
				DOMDocument document = DOMParser.getInstance().parseFile(catalogURI.toString());
				for (CatalogEntry entry : CatalogUtils.getCatalogEntries(document)) {
					String identifier = CatalogUtils.getCatalogIdentifier(entry);
					String target = entry.getEntryElement().getAttribute("uri");
					if (identifier != null && target != null) {
						// The key joins the entry element's local name with its identifier, e.g. a
						// system entry with identifier a.dtd and uri dtd/a.dtd gives system:a.dtd,
						// mapped to dtd/a.dtd resolved against the catalog file; putIfAbsent lets
						// the earliest catalog and entry win over later duplicates.
						entries.putIfAbsent(entry.getEntryElement().getLocalName() + ":" + identifier,
								catalogURI.resolve(target.trim()).toString());
					}
				}
			} catch (IOException | IllegalArgumentException e) {
				// A catalog that cannot be read is logged and left out, and the other catalogs
				// still count.
				LOGGER.log(Level.WARNING, "Cannot read the XML catalog " + catalog, e);
			}
		}
		catalogEntries = entries;
		// Cached models were resolved with the old entries, so all of them are dropped and rebuilt
		// on next use.
		cache.clear();
	}

	// ---------- content model

	/**
	 * Returns the content models of the grammars bound to the element's document: its DTD, and
	 * the XML Schemas its root names (xsi:schemaLocation, xsi:noNamespaceSchemaLocation, an
	 * {@code <?xml-model href="...xsd"?>}, or a catalog entry for its namespace). They are read
	 * again when the document's grammar declarations or one of the grammar files changed. An
	 * element in the RELAX NG namespace has the content model of RELAX NG grammars too.
	 */
	public synchronized Collection<CMDocument> findCMDocument(DOMElement element) {
		// The cached list is copied before RNG_CONTENT_MODEL is added, so the cache never holds
		// it; it goes last, so findCMElement prefers a declaration from a bound grammar.
		if (RelaxNGUtils.RELAXNG_NS.equals(element.getNamespaceURI())) {
			List<CMDocument> documents = new ArrayList<>(findBoundCMDocument(element));
			documents.add(RNG_CONTENT_MODEL);
			return documents;
		}
		return findBoundCMDocument(element);
	}

	/**
	 * Returns the declaration of the element in the first of its grammars that declares it, or
	 * null.
	 */
	public CMElementDeclaration findCMElement(DOMElement element) {
		// Grammars are tried in the order findCMDocument gives: the DTD first, then the XML
		// Schemas in hint order, then the RELAX NG model.
		for (CMDocument cmDocument : findCMDocument(element)) {
			CMElementDeclaration declaration = cmDocument.findCMElement(element);
			if (declaration != null) {
				return declaration;
			}
		}
		return null;
	}

	private Collection<CMDocument> findBoundCMDocument(DOMElement element) {
		DOMDocument document = element.getOwnerDocument();
		if (document == null) {
			return Collections.emptyList();
		}
		String key = getGrammarsKey(document);
		// An empty key means there is no DOCTYPE and no schema hint, so there is nothing to load
		// and nothing is cached.
		if (key.isEmpty()) {
			return Collections.emptyList();
		}
		CachedModels cached = cache.get(document.getDocumentURI());
		// A changed key means the grammar declarations were edited, and isStale means a grammar
		// file read for the models changed on disk or appeared; either way the models are rebuilt
		// and replace the entry.
		if (cached == null || !cached.key.equals(key) || cached.isStale()) {
			cached = loadModels(document, key);
			cache.put(document.getDocumentURI(), cached);
		}
		return cached.documents;
	}

	private String getGrammarsKey(DOMDocument document) {
		StringBuilder key = new StringBuilder();
		// The DOCTYPE counts only once a root element exists. Its whole text, internal subset
		// included, enters the key, so any edit inside it reloads the models.
		DOMDocumentType doctype = document.getDocumentElement() != null ? document.getDoctype() : null;
		if (doctype != null) {
			key.append(document.getTextSequence(), doctype.getStart(), doctype.getEnd());
		}
		for (String[] hint : getSchemaHints(document)) {
			// A null location is appended as the text null, e.g. a lone
			// xsi:noNamespaceSchemaLocation of a.xsd gives a newline followed by "null a.xsd".
			key.append('\n').append(hint[0]).append(' ').append(hint[1]);
		}
		return key.toString();
	}

	private CachedModels loadModels(DOMDocument document, String key) {
		Set<String> dependencies = new HashSet<>();
		List<CMDocument> documents = new ArrayList<>();
		DOMDocumentType doctype = document.getDoctype();
		if (doctype != null) {
			// the prolog alone: Xerces builds the DTD grammar, internal subset and external DTD
			XMLGrammarPool pool = new XMLGrammarPoolImpl();
			// Only the text up to the end of the DOCTYPE is parsed, with errors silenced. The
			// fresh pool is where Xerces leaves the DTD grammar, and the resolver records the
			// external DTD and entities as dependencies.
			parse(document, document.getText().substring(0, doctype.getEnd()), new SilentErrorReporter(), pool,
					dependencies);
			// Every DTD grammar placed in the pool becomes one content model.
			for (Grammar grammar : pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_DTD)) {
				documents.add(new CMDTDDocument((DTDGrammar) grammar));
			}
		}
		// One loader serves all hints; its resolver records every imported or included schema file
		// and refuses remote ones.
		XMLSchemaLoader loader = new XMLSchemaLoader();
		loader.setProperty(ERROR_REPORTER, new SilentErrorReporter());
		loader.setEntityResolver(new GrammarResolver(dependencies));
		for (String[] hint : getSchemaHints(document)) {
			try {
				// The literal location is expanded against the document URI; a catalog-only hint
				// has no location and so no expanded id, which leaves the catalog to find it.
				XMLResourceIdentifierImpl identifier = new XMLResourceIdentifierImpl(null, hint[1],
						document.getDocumentURI(), hint[1] != null
								? XMLEntityManager.expandSystemId(hint[1], document.getDocumentURI(), false)
								: null);
				// With the namespace set, resolve tries the catalog's uri: entry for the namespace
				// before the location itself.
				identifier.setNamespace(hint[0]);
				String location = resolve(identifier);
				// Unresolvable and remote schemas are skipped and give no content model.
				if (location == null || isRemote(location)) {
					continue;
				}
				// The loader is handed the resolved location directly, so the resolver never sees
				// this file; it is recorded here so that changes to it make the models stale.
				dependencies.add(location);
				SchemaGrammar grammar = (SchemaGrammar) loader.loadGrammar(new XMLInputSource(null, location, null));
				if (grammar != null) {
					documents.add(new CMXSDDocument(grammar.toXSModel()));
				}
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.FINE, "Cannot load the XML Schema " + hint[1], e);
			}
		}
		return new CachedModels(key, documents, dependencies);
	}

	/**
	 * Returns the {namespace, location} of each XML Schema the root names; the location is null
	 * for a namespace that only a catalog resolves.
	 */
	private List<String[]> getSchemaHints(DOMDocument document) {
		List<String[]> hints = new ArrayList<>();
		DOMElement root = document.getDocumentElement();
		if (root == null) {
			return hints;
		}
		// The schema location attributes are read under the prefix the root gives to the
		// XMLSchema-instance namespace, so without such a prefix they are ignored.
		String xsi = root.getPrefix(XSI_NS);
		if (xsi != null) {
			String schemaLocation = root.getAttribute(xsi + ":schemaLocation");
			if (schemaLocation != null) {
				// Tokens pair up as namespace then location, and an odd trailing token is dropped,
				// e.g. "urn:a a.xsd urn:b" gives only {urn:a, a.xsd}.
				String[] tokens = schemaLocation.trim().split("\\s+");
				for (int i = 0; i + 1 < tokens.length; i += 2) {
					hints.add(new String[] { tokens[i], tokens[i + 1] });
				}
			}
			String noNamespaceSchemaLocation = root.getAttribute(xsi + ":noNamespaceSchemaLocation");
			if (noNamespaceSchemaLocation != null) {
				hints.add(new String[] { null, noNamespaceSchemaLocation.trim() });
			}
		}
		String xmlModel = getXMLModelSchema(document);
		if (xmlModel != null) {
			// The xml-model schema is taken to be for the root's namespace, which is null when the
			// root has none.
			hints.add(new String[] { root.getNamespaceURI(), xmlModel });
		}
		String namespace = root.getNamespaceURI();
		// A namespace is resolved by the catalog alone only when no other hint already names it,
		// so it never gets a second hint.
		if (namespace != null && catalogEntries.containsKey("uri:" + namespace)
				&& hints.stream().noneMatch(h -> namespace.equals(h[0]))) {
			hints.add(new String[] { namespace, null });
		}
		return hints;
	}

	/**
	 * Returns the href of the first {@code <?xml-model?>} that names an XML Schema, or null.
	 */
	private static String getXMLModelSchema(DOMDocument document) {
		// Only processing instructions directly under the document are looked at. In each one only
		// the first href counts, and an href that does not end in .xsd (case-sensitive) moves the
		// search on to the next instruction.
		for (DOMNode child : document.getChildren()) {
			if (child instanceof DOMProcessingInstruction
					&& "xml-model".equals(((DOMProcessingInstruction) child).getTarget())
					&& ((DOMProcessingInstruction) child).getData() != null) {
				Matcher matcher = HREF.matcher(((DOMProcessingInstruction) child).getData());
				if (matcher.find() && matcher.group(2).endsWith(".xsd")) {
					return matcher.group(2);
				}
			}
		}
		return null;
	}

	// ---------- parsing with Xerces

	/**
	 * Parses the document's text with Xerces, validating it against the DTD and XML Schemas it
	 * names; errors go to the reporter, which must not throw for fatal errors, so that the parse
	 * goes on. A runtime error of Xerces ends the parse, keeping what was reported.
	 */
	public void validate(DOMDocument document, XMLErrorReporter reporter) {
		// The whole text is parsed without a grammar pool, so grammars are read again on every
		// call, and the dependencies gathered are discarded.
		parse(document, document.getText(), reporter, null, new HashSet<>());
	}

	/**
	 * Parses a DTD file with Xerces: its syntax and the validity of its declarations.
	 */
	public void validateDTD(DOMDocument document, XMLErrorReporter reporter) {
		try {
			XMLDTDLoader loader = new XMLDTDLoader();
			loader.setProperty(ERROR_REPORTER, reporter);
			loader.setEntityResolver(new GrammarResolver(new HashSet<>()));
			// Turning validation on makes Xerces check the declarations themselves, not only their
			// syntax.
			loader.setFeature("http://xml.org/sax/features/validation", true);
			// The editor's text is parsed rather than the file, with the document URI as system id
			// so that relative references resolve against it.
			loader.loadGrammar(new XMLInputSource(null, document.getDocumentURI(), null,
					new StringReader(document.getText()), null));
		} catch (CancellationException e) {
			throw e;
		} catch (IOException | RuntimeException e) {
			LOGGER.log(Level.FINE, "Error while parsing the DTD " + document.getDocumentURI(), e);
		}
	}

	private void parse(DOMDocument document, String text, XMLErrorReporter reporter, XMLGrammarPool grammarPool,
			Set<String> dependencies) {
		String uri = document.getDocumentURI();
		try {
			// The pool is null for validation and a fresh one when only a DTD grammar is being
			// built.
			XML11Configuration configuration = new XML11Configuration(null, grammarPool);
			// The reporter reads positions from the entity scanner, which is how it places each
			// error.
			reporter.setDocumentLocator(((XMLEntityManager) configuration
					.getProperty(PROPERTIES + "internal/entity-manager")).getEntityScanner());
			configuration.setProperty(ERROR_REPORTER, reporter);
			configuration.setProperty(PROPERTIES + "internal/entity-resolver", new GrammarResolver(dependencies));
			configuration.setFeature("http://xml.org/sax/features/validation", true);
			// Dynamic validation validates only a document that has a grammar;
			// continue-after-fatal-error keeps the parse going past well-formedness errors, so
			// later errors are reported too.
			configuration.setFeature(FEATURES + "validation/dynamic", true);
			configuration.setFeature(FEATURES + "validation/schema", true);
			configuration.setFeature(FEATURES + "continue-after-fatal-error", true);
			String dtd = getDTDLocation(document);
			// A named DTD that is remote or missing is read as empty by GrammarResolver; in that
			// case only XML Schema validation runs.
			if (dtd != null && !isAvailable(dtd)) {
				// XML Schema as the only schema language: no validation against the DTD
				configuration.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XS_NS);
			}
			String xmlModel = getXMLModelSchema(document);
			// An xml-model schema is handed to Xerces as an external schema location, for the
			// root's namespace or for no namespace, expanded against the document.
			if (xmlModel != null && document.getDocumentElement() != null) {
				String location = XMLEntityManager.expandSystemId(xmlModel, uri, false);
				String namespace = document.getDocumentElement().getNamespaceURI();
				if (namespace == null) {
					configuration.setProperty(PROPERTIES + "schema/external-noNamespaceSchemaLocation", location);
				} else {
					configuration.setProperty(PROPERTIES + "schema/external-schemaLocation", namespace + " " + location);
				}
			}
			// through a SAX parser: a parse without a document handler loses track of empty
			// elements after a failed XML Schema load
			InputSource source = new InputSource(new StringReader(text));
			// The system id lets relative grammar locations resolve against the document.
			source.setSystemId(uri);
			new SAXParser(configuration).parse(source);
		} catch (CancellationException e) {
			throw e;
		} catch (IOException | SAXException | RuntimeException e) {
			// Any other failure ends the parse; errors already given to the reporter stay.
			LOGGER.log(Level.FINE, "Error while parsing " + uri, e);
		}
	}

	/**
	 * Returns the location of the document's external DTD when it is a local file that does not
	 * exist, else null. Such a DTD is read as empty and the document is not validated against it.
	 */
	public String getMissingDTD(DOMDocument document) {
		String location = getDTDLocation(document);
		// A remote DTD is never reported as missing; only an unreadable local one is.
		return location != null && !isRemote(location) && !isAvailable(location) ? location : null;
	}

	/**
	 * Returns the resolved location of the external DTD the DOCTYPE names, or null.
	 */
	private String getDTDLocation(DOMDocument document) {
		DOMDocumentType doctype = document.getDoctype();
		if (doctype == null) {
			return null;
		}
		Matcher matcher = DOCTYPE_EXTERNAL_ID
				.matcher(document.getTextSequence().subSequence(doctype.getStart(), doctype.getEnd()));
		// lookingAt anchors the match at the start of the DOCTYPE, so a DOCTYPE without an
		// external id, e.g. with only an internal subset, gives null.
		if (!matcher.lookingAt()) {
			return null;
		}
		// The SYSTEM form puts the system id in group 2 and the PUBLIC form puts it in group 6;
		// group 4 holds the public id, or null.
		String systemId = matcher.group(2) != null ? matcher.group(2) : matcher.group(6);
		try {
			return resolve(new XMLResourceIdentifierImpl(matcher.group(4), systemId, document.getDocumentURI(),
					XMLEntityManager.expandSystemId(systemId, document.getDocumentURI(), false)));
		} catch (IOException e) {
			// A system id that cannot be expanded gives no location.
			return null;
		}
	}

	// ---------- resolution

	/**
	 * Returns the location of the grammar or entity: its catalog entry, else its location
	 * expanded against its base; null when it has none.
	 */
	private String resolve(XMLResourceIdentifier identifier) {
		// The field is read once, so a single lookup never mixes two catalog maps.
		Map<String, String> entries = catalogEntries;
		String resolved = null;
		// As with catalogs in general, a namespace goes first, then the system id, then the public id.
		if (identifier.getNamespace() != null) {
			resolved = entries.get("uri:" + identifier.getNamespace());
		}
		if (resolved == null && identifier.getLiteralSystemId() != null) {
			// A system id is looked up as a system: entry first, then as a uri: entry.
			resolved = entries.getOrDefault("system:" + identifier.getLiteralSystemId(),
					entries.get("uri:" + identifier.getLiteralSystemId()));
		}
		if (resolved == null && identifier.getPublicId() != null) {
			resolved = entries.get("public:" + identifier.getPublicId());
		}
		// Without a catalog match the expanded system id is returned, which may be null.
		return resolved != null ? resolved : identifier.getExpandedSystemId();
	}

	/**
	 * The scheme check ignores case: a location starting HTTP: is remote, while file: and ftp:
	 * locations are not.
	 */
	public static boolean isRemote(String location) {
		return location.regionMatches(true, 0, "http:", 0, 5) || location.regionMatches(true, 0, "https:", 0, 6);
	}

	/**
	 * Returns false for a remote location and for a file that does not exist.
	 */
	private static boolean isAvailable(String location) {
		Path path = FilesUtils.getPathOrNull(location);
		// A location that is neither remote nor a file path counts as available.
		return !isRemote(location) && (path == null || Files.exists(path));
	}

	/**
	 * Resolves what Xerces loads (external DTD, entities, XML Schemas): a remote or missing DTD or
	 * entity is read as empty, a remote XML Schema fails to load; each local file is recorded.
	 */
	private class GrammarResolver implements XMLEntityResolver {

		private final Set<String> dependencies;

		GrammarResolver(Set<String> dependencies) {
			this.dependencies = dependencies;
		}

		@Override
		public XMLInputSource resolveEntity(XMLResourceIdentifier identifier) throws IOException {
			String location = resolve(identifier);
			if (location == null) {
				return null;
			}
			// XML Schema loads come with an XMLSchemaDescription; DTDs and entities do not.
			boolean schema = identifier instanceof XMLSchemaDescription;
			if (schema && isRemote(location)) {
				// Throwing makes the schema fail to load, so a remote schema is never fetched.
				throw new IOException("Remote grammar not downloaded: " + location);
			}
			if (!isRemote(location)) {
				// Local locations are recorded even when the file is missing, so CachedModels
				// notices when it is created.
				dependencies.add(location);
			}
			if (!schema && !isAvailable(location)) {
				// A missing or remote DTD or entity reads as empty text instead of failing.
				return new XMLInputSource(identifier.getPublicId(), location, identifier.getBaseSystemId(),
						new StringReader(""), null);
			}
			return new XMLInputSource(identifier.getPublicId(), location, identifier.getBaseSystemId());
		}
	}

	/**
	 * Ignores every error: for the parses that only build grammars.
	 */
	private static class SilentErrorReporter extends XMLErrorReporter {

		@Override
		public String reportError(XMLLocator location, String domain, String key, Object[] arguments,
				short severity, Exception exception) {
			// Returns the key without reporting or throwing, even for fatal errors, so grammar
			// building goes on.
			return key;
		}
	}

	/**
	 * The content models of a document, with the grammar declarations they come from and the
	 * modification times of the grammar files read.
	 */
	private static class CachedModels {

		private final String key;

		private final List<CMDocument> documents;

		/**
		 * The modification time of each dependency when the models were built, or -1 when it has
		 * no path or cannot be read.
		 */
		private final Map<String, Long> lastModified = new HashMap<>();

		CachedModels(String key, List<CMDocument> documents, Set<String> dependencies) {
			this.key = key;
			this.documents = documents;
			dependencies.forEach(uri -> lastModified.put(uri, getLastModified(uri)));
		}

		boolean isStale() {
			// The models are stale as soon as any recorded time differs, e.g. a file that was
			// missing (-1) and now exists; a location with no path stays at -1 and so never makes
			// them stale.
			return lastModified.entrySet().stream().anyMatch(e -> e.getValue() != getLastModified(e.getKey()));
		}

		private static long getLastModified(String uri) {
			Path path = FilesUtils.getPathOrNull(uri);
			try {
				return path != null ? Files.getLastModifiedTime(path).toMillis() : -1;
			} catch (IOException e) {
				return -1;
			}
		}
	}
}
