package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.eclipse.lemminx.services.extensions.IGrammarReferenceContributor;
import org.eclipse.lemminx.services.extensions.IIndexFileScannerContributor;

/**
 * In-memory store of grammar-reference entries, one per indexed XML file.
 */
public class WorkspaceIndex {

	private static final Set<String> XML_EXTENSIONS = Set.of(".xml", ".xsd", ".xsl", ".xslt", ".dtd", ".rng", ".rnc",
			".wsdl");

	private final Map<String, FileBloomEntry> entries = new ConcurrentHashMap<>();
	/** URIs whose entry was indexed from a head-limited (partial) parse. */
	private final Set<String> partiallyIndexed = ConcurrentHashMap.newKeySet();
	/**
	 * Sequence numbers give last-writer-wins per URI. fileSeq keeps a URI's number even after
	 * removal, so a scan that started earlier can never publish over a later index or remove.
	 */
	private final AtomicLong globalSeq = new AtomicLong(0);
	private final Map<String, Long> fileSeq = new ConcurrentHashMap<>();
	private volatile List<IGrammarReferenceContributor> contributors = Collections.emptyList();
	private volatile List<IIndexFileScannerContributor> fileScannerContributors = Collections.emptyList();
	private volatile HeadLimitRules headLimitRules = HeadLimitRules.NONE;
	private volatile boolean scanCompleted = false;
	private volatile CompletableFuture<Void> scanCompletedFuture = new CompletableFuture<>();

	public void setContributors(List<IGrammarReferenceContributor> contributors) {
		this.contributors = contributors != null ? contributors : Collections.emptyList();
	}

	public void setFileScannerContributors(List<IIndexFileScannerContributor> fileScannerContributors) {
		this.fileScannerContributors = fileScannerContributors != null ? fileScannerContributors
				: Collections.emptyList();
	}

	public List<IGrammarReferenceContributor> getContributors() {
		return this.contributors;
	}

	public List<IIndexFileScannerContributor> getFileScannerContributors() {
		return this.fileScannerContributors;
	}

	/** Compiles and stores the head-limit rules. */
	public void setHeadLimits(Map<String, String> raw) {
		this.headLimitRules = HeadLimitRules.compile(raw);
	}

	private int getHeadLimitFor(Path path) {
		return headLimitRules.getLimit(path);
	}

	/**
	 * Scans {@code path}, rebuilds its Bloom filter + ref list, and atomically
	 * replaces the existing entry.  Two-phase publication: snapshot seq, perform
	 * slow I/O (without locks), then compute() only if our seq is still the
	 * latest; swap atomically.
	 */
	public boolean indexFile(Path path) throws IOException {
		String uri = path.toUri().toString();
		// Taken before the slow scan so that any index or remove of the same URI starting later
		// gets a higher number and wins.
		long mySeq = globalSeq.incrementAndGet();

		int headLimit = getHeadLimitFor(path);
		// Read each volatile list once, so the whole scan uses one consistent set even if a setter
		// runs meanwhile.
		List<IGrammarReferenceContributor> currentContributors = contributors;
		List<IIndexFileScannerContributor> currentFileScannerContributors = fileScannerContributors;

		// slow parse phase (no locks)
		List<GrammarReference> refs = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		boolean isPartial = IndexFileScanner.scan(path, headLimit, currentContributors, currentFileScannerContributors,
				refs, names);

		BloomFilter filter = BloomFilter.create(names);
		FileBloomEntry newEntry = new FileBloomEntry(uri, filter, Collections.unmodifiableList(refs));

		// Atomic-swap phase (only publish if we are still the latest).
		final boolean[] published = { false };
		// compute() is atomic per key on the ConcurrentHashMap, so the check and the updates to
		// entries and partiallyIndexed for one URI cannot interleave with another index or remove
		// of it.
		fileSeq.compute(uri, (k, current) -> {
			// A stored number that is equal or higher belongs to a newer operation, so this result
			// is dropped.
			if (current != null && current >= mySeq) {
				return current;
			}
			entries.put(k, newEntry);
			if (isPartial) {
				partiallyIndexed.add(k);
			} else {
				partiallyIndexed.remove(k);
			}
			// A one-element array, because the lambda can only capture effectively final
			// variables.
			published[0] = true;
			return mySeq;
		});
		// True only when this scan published and found at least one reference. A scan that lost
		// the race returns false even if it found references.
		return published[0] && !refs.isEmpty();
	}

	/**
	 * Evicts the entry for {@code path}, bumping the sequence so a concurrent
	 * slow scan will not re-add it after eviction.
	 */
	public void removeFile(Path path) {
		String uri = path.toUri().toString();
		long mySeq = globalSeq.incrementAndGet();
		fileSeq.compute(uri, (k, current) -> {
			if (current != null && current >= mySeq) {
				// A concurrent operation is more recent -- keep it.
				return current;
			}
			// Recording mySeq, rather than removing the key, is what makes an older in-flight scan
			// fail the check above.
			entries.remove(k);
			partiallyIndexed.remove(k);
			return mySeq;
		});
	}

	public void scanDirectory(Path root) throws IOException {
		scanDirectory(root, null, null);
	}

	public void scanDirectory(Path root, IndexProgressListener listener) throws IOException {
		scanDirectory(root, listener, null);
	}

	/**
	 * Walks {@code root} for XML files and indexes each, skipping directories whose
	 * name is listed in {@code excludedDirs}.
	 */
	public void scanDirectory(Path root, IndexProgressListener listener, Set<String> excludedDirs) throws IOException {
		scanDirectory(root, listener, excludedDirs, () -> false);
	}

	public void scanDirectory(Path root, IndexProgressListener listener, Set<String> excludedDirs,
			BooleanSupplier isCanceled) throws IOException {
		// All files are collected first so the total is known before indexing starts.
		final List<Path> xmlFiles = new ArrayList<>();
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				if (isCanceled.getAsBoolean()) {
					return FileVisitResult.TERMINATE;
				}
				// The root itself is never excluded, even if its name is listed.
				if (!dir.equals(root) && excludedDirs != null) {
					Path name = dir.getFileName();
					// getFileName() is null for a filesystem root.
					if (name != null && excludedDirs.contains(name.toString())) {
						return FileVisitResult.SKIP_SUBTREE;
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				if (isCanceled.getAsBoolean()) {
					return FileVisitResult.TERMINATE;
				}
				if (isXmlFile(file)) {
					xmlFiles.add(file);
					// Discovery progress is reported every 100 matches, with a total of 0 because
					// the total is not yet known.
					if (listener != null && xmlFiles.size() % 100 == 0) {
						listener.onProgress(xmlFiles.size(), 0, file);
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// Unreadable entries are skipped instead of aborting the whole walk.
				return FileVisitResult.CONTINUE;
			}
		});
		int total = xmlFiles.size();
		for (int i = 0; i < total; i++) {
			// Cancellation stops between files. Entries already indexed stay in place.
			if (isCanceled.getAsBoolean()) {
				break;
			}
			Path file = xmlFiles.get(i);
			// A failure on one file is ignored so the remaining files are still indexed.
			try {
				indexFile(file);
			} catch (IOException e) {
			}
			if (listener != null) {
				listener.onProgress(i + 1, total, file);
			}
		}
	}

	/**
	 * OR-semantics lookup: returns URIs of all files whose Bloom filter
	 * likely contains {@code name}, plus partially indexed files.
	 */
	public List<String> findReferencingFiles(String name) {
		return findReferencingFiles(name, true);
	}

	public List<String> findReferencingFiles(String name, boolean includePartiallyIndexed) {
		List<String> result = new ArrayList<>();
		for (FileBloomEntry entry : entries.values()) {
			// Bloom filters give false positives but no false negatives for indexed names.
			// Partially indexed files are added because their unread tail may still contain the
			// name.
			if (entry.filter().mightContain(name)
					|| (includePartiallyIndexed && partiallyIndexed.contains(entry.fileUri()))) {
				result.add(entry.fileUri());
			}
		}
		return result;
	}

	/**
	 * Number of grammar references from indexed files that resolve to
	 * {@code targetPath}. Grammar files themselves can be excluded.
	 */
	public int countReferencesTo(Path targetPath, boolean excludeGrammars) {
		if (targetPath == null) {
			return 0;
		}
		int count = 0;
		for (FileBloomEntry entry : entries.values()) {
			// Entries without a path are never treated as grammars, so they are always counted.
			if (excludeGrammars && entry.path() != null && isGrammarFile(entry.path())) {
				continue;
			}
			count += matchingRefs(entry, targetPath).size();
		}
		return count;
	}

	/**
	 * References from indexed files that use exactly {@code value}, grouped by the
	 * referencing file URI. Used to satisfy "usages" for catalog-entry targets
	 * (PUBLIC/SYSTEM identifiers and catalog URIs) that are not resolved to a local
	 * file, which {@link #getReferencesTo} cannot match.
	 */
	public Map<String, List<GrammarReference>> getReferencesWithValue(String value, boolean excludeGrammars) {
		if (value == null) {
			return Collections.emptyMap();
		}
		Map<String, List<GrammarReference>> result = new LinkedHashMap<>();
		for (FileBloomEntry entry : entries.values()) {
			if (excludeGrammars && entry.path() != null && isGrammarFile(entry.path())) {
				continue;
			}
			List<GrammarReference> matching = new ArrayList<>();
			for (GrammarReference ref : entry.refs()) {
				if (value.equals(ref.value())) {
					matching.add(ref);
				}
			}
			if (!matching.isEmpty()) {
				result.put(entry.fileUri(), matching);
			}
		}
		return result;
	}

	/**
	 * Per-file grammar references inside indexed files that resolve to
	 * {@code targetPath}. Only the source files that hold at least one matching
	 * reference are included.
	 */
	public Map<String, List<GrammarReference>> getReferencesTo(Path targetPath) {
		if (targetPath == null) {
			return Collections.emptyMap();
		}
		Map<String, List<GrammarReference>> result = new LinkedHashMap<>();
		for (FileBloomEntry entry : entries.values()) {
			List<GrammarReference> matching = matchingRefs(entry, targetPath);
			if (!matching.isEmpty()) {
				result.put(entry.fileUri(), matching);
			}
		}
		return result;
	}

	/**
	 * Distinct indexed files referencing {@code value} (any raw reference value).
	 * Used to count usages for catalog-entry targets without resolving to a local
	 * file.
	 */
	public int countFilesWithRefValue(String value, boolean excludeGrammars) {
		if (value == null) {
			return 0;
		}
		int count = 0;
		for (FileBloomEntry entry : entries.values()) {
			if (excludeGrammars && entry.path() != null && isGrammarFile(entry.path())) {
				continue;
			}
			for (GrammarReference ref : entry.refs()) {
				if (value.equals(ref.value())) {
					count++;
					// Stop at the first match so each file counts once.
					break;
				}
			}
		}
		return count;
	}

	public int size() {
		return entries.size();
	}

	public boolean isScanCompleted() {
		return this.scanCompleted;
	}

	public void markScanCompleted() {
		this.scanCompleted = true;
		this.scanCompletedFuture.complete(null);
	}

	public CompletableFuture<Void> getScanCompletedFuture() {
		return this.scanCompletedFuture;
	}

	public void clear() {
		fileSeq.clear();
		entries.clear();
		partiallyIndexed.clear();
		this.scanCompleted = false;
		// Completing the old future releases anyone still waiting on it. Later callers get a
		// fresh, incomplete future for the next scan.
		this.scanCompletedFuture.complete(null);
		this.scanCompletedFuture = new CompletableFuture<>();
	}

	private static List<GrammarReference> matchingRefs(FileBloomEntry entry, Path targetPath) {
		Path entryPath = entry.path();
		if (entryPath == null) {
			return Collections.emptyList();
		}
		Path parent = entryPath.getParent();
		if (parent == null) {
			return Collections.emptyList();
		}
		// Allocated lazily because most entries have no match.
		List<GrammarReference> result = null;
		for (GrammarReference ref : entry.refs()) {
			try {
				// The value is resolved against the referencing file's directory, then compared
				// with Path.equals. Example: /ws/a/doc.xml with "../s/x.xsd" gives /ws/s/x.xsd.
				// targetPath must be in the same normalized form to match. Values that are not
				// valid paths throw and are skipped. A fragment ("x.xsd#n") is not part of the path.
				if (parent.resolve(GrammarReferenceLocator.withoutFragment(ref.value())).normalize()
						.equals(targetPath)) {
					if (result == null) {
						result = new ArrayList<>();
					}
					result.add(ref);
				}
			} catch (Exception e) {
				// Malformed reference value -- skip.
			}
		}
		return result != null ? result : Collections.emptyList();
	}

	/**
	 * Same as XML_EXTENSIONS without ".xml" and without the dot.
	 */
	private static final Set<String> GRAMMAR_EXTENSIONS = Set.of("xsd", "xsl", "xslt", "dtd", "rng", "rnc", "wsdl");

	private static boolean isXmlFile(Path path) {
		// A name without a dot yields ".", which matches nothing.
		return XML_EXTENSIONS.contains("." + getExtensionWithoutDot(path));
	}

	private static boolean isGrammarFile(Path path) {
		return GRAMMAR_EXTENSIONS.contains(getExtensionWithoutDot(path));
	}

	private static String getExtensionWithoutDot(Path path) {
		// Lower-cased so "A.XSD" matches.
		String name = path.getFileName().toString().toLowerCase();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1);
	}

	@FunctionalInterface
	public interface IndexProgressListener {
		void onProgress(int current, int total, Path file);
	}

}
