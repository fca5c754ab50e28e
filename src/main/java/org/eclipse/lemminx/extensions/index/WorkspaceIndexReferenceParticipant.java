package org.eclipse.lemminx.extensions.index;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.IIndexFileScannerContributor;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * {@link IReferenceParticipant} that provides cross-file "Find All References"
 * using the pre-built {@link WorkspaceIndex}.
 * 
 * <p>
 * When the cursor lands on a grammar reference, or anywhere inside a grammar
 * file, the participant returns every indexed document that references the
 * same file, located at the exact reference range.
 * </p>
 */
public class WorkspaceIndexReferenceParticipant implements IReferenceParticipant {

	private final WorkspaceIndex workspaceIndex;
	/**
	 * Queried on every lookup because the provider may only become available later; it may return
	 * null.
	 */
	private final Supplier<IXMLDocumentProvider> docProviderSupplier;

	public WorkspaceIndexReferenceParticipant(WorkspaceIndex workspaceIndex, Supplier<IXMLDocumentProvider> docProviderSupplier) {
		this.workspaceIndex = workspaceIndex;
		this.docProviderSupplier = docProviderSupplier;
	}

	public WorkspaceIndexReferenceParticipant(WorkspaceIndex workspaceIndex) {
		this(workspaceIndex, () -> null);
	}

	@Override
	public void findReference(DOMDocument document, Position position, ReferenceContext context,
			List<Location> locations, CancelChecker cancelChecker) {

		Path targetPath = resolveTargetPath(document, position);
		if (targetPath == null) {
			return;
		}

		// Appends to the shared list, so entries from other participants are kept.
		locations.addAll(collectCrossFileReferences(workspaceIndex, targetPath,
				this::openDocumentContent, cancelChecker));
	}

	/**
	 * Async URI-based cross-file references. Returns an empty list immediately
	 * for non-grammar files. For grammar files, waits for the workspace scan to
	 * complete and then collects the references from the index.
	 */
	@Override
	public CompletableFuture<List<Location>> findReferenceByUri(String uri, Position position,
			ReferenceContext context, CancelChecker cancelChecker) {
		// Non-grammar URIs return immediately, without waiting for the scan.
		if (!isGrammarFile(uri)) {
			return CompletableFuture.completedFuture(Collections.emptyList());
		}
		Path targetPath = FilesUtils.getPathOrNull(uri);
		if (targetPath == null) {
			return CompletableFuture.completedFuture(Collections.emptyList());
		}
		// The future completes only after markScanCompleted, so requests made during the initial
		// scan wait for the full index.
		return workspaceIndex.getScanCompletedFuture()
			.thenApply(v -> collectCrossFileReferences(workspaceIndex, targetPath,
					this::openDocumentContent, cancelChecker));
	}

	/**
	 * Builds cross-file reference locations for {@code targetPath} from
	 * {@code index}. Each stored location is re-resolved against the
	 * declaring document's current content.
	 *
	 * @param openDocContent
	 *            optional function returning open-document content for a URI
	 *            (avoids a stale disk read when the document is already open)
	 */
	public static List<Location> collectCrossFileReferences(WorkspaceIndex index, Path targetPath,
			Function<String, String> openDocContent, CancelChecker cancelChecker) {
		List<Location> locations = new ArrayList<>();
		// Stored ranges may be stale; resolveCurrentRefs re-locates each reference in the
		// document's current content.
		for (Map.Entry<String, List<GrammarReference>> e : index.getReferencesTo(targetPath).entrySet()) {
			cancelChecker.checkCanceled();
			String uri = e.getKey();
			Path candidatePath = FilesUtils.getPathOrNull(uri);
			List<GrammarReference> refs = GrammarFileRenameSupport.resolveCurrentRefs(
					uri, candidatePath, targetPath, e.getValue(), openDocContent, index.getContributors(),
					index.getFileScannerContributors());
			for (GrammarReference ref : refs) {
				locations.add(new Location(uri, new Range(
						new Position(ref.line(), ref.startChar()),
						new Position(ref.line(), ref.endChar()))));
			}
		}
		return locations;
	}

	/** Convenience overload without open-document content. */
	public static List<Location> collectCrossFileReferences(WorkspaceIndex index, Path targetPath,
			CancelChecker cancelChecker) {
		return collectCrossFileReferences(index, targetPath, null, cancelChecker);
	}

	// ── Target resolution ────────────────────────────────────────────────────

	private Path resolveTargetPath(DOMDocument document, Position position) {
		// Case 1 — cursor is on a grammar reference in the document.
		List<GrammarReference> refs = GrammarReferenceLocator.locate(document.getTextDocument());
		int line = position.getLine();
		int character = position.getCharacter();
		for (GrammarReference ref : refs) {
			// End is inclusive, so a cursor just after the last character of a reference still
			// matches.
			if (line == ref.line() && character >= ref.startChar() && character <= ref.endChar()) {
				Path docPath = FilesUtils.getPathOrNull(document.getDocumentURI());
				if (docPath != null && docPath.getParent() != null) {
					try {
						// Resolved against the referencing document's directory; an absolute value
						// replaces that directory entirely, as Path.resolve does. Invalid paths
						// yield null.
						return docPath.getParent().resolve(ref.value()).normalize();
					} catch (Exception ignore) {
					}
				}
				// A cursor on a reference that cannot be resolved returns null without falling
				// through to the grammar-file case.
				return null;
			}
		}

		// Case 2 — cursor is anywhere in a grammar file: the file IS the target.
		String uri = document.getDocumentURI();
		if (isGrammarFile(uri)) {
			return FilesUtils.getPathOrNull(uri);
		}

		return null;
	}

	// ── Helpers ──────────────────────────────────────────────────────────────

	/**
	 * Returns the open-document content for {@code uri} from the document
	 * provider, falling back to the file scanner contributors, or {@code null}
	 * if the document is not currently open.
	 */
	private String openDocumentContent(String uri) {
		IXMLDocumentProvider docProvider = docProviderSupplier != null ? docProviderSupplier.get() : null;
		String content = docProvider != null ? WorkspaceIndexPlugin.openDocumentContent(docProvider, uri) : null;
		if (content != null) {
			return content;
		}
		// Scanner contributors are consulted only when the document provider has no open copy.
		for (IIndexFileScannerContributor sc : workspaceIndex.getFileScannerContributors()) {
			content = sc.getOpenDocumentContent(uri);
			if (content != null) {
				return content;
			}
		}
		return null;
	}

	/** Returns the last path segment of {@code path}. */
	static String fileNameOf(String path) {
		// Handles both separators: "a/b\\c.xsd" gives "c.xsd". A trailing separator returns the
		// input unchanged, so "dir/" stays "dir/".
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return (slash >= 0 && slash < path.length() - 1) ? path.substring(slash + 1) : path;
	}

	public static boolean isGrammarFile(String uri) {
		if (uri == null)
			return false;
		// The match ignores case, so "Schema.XSD" counts as a grammar file.
		String lower = uri.toLowerCase();
		return lower.endsWith(".xsd") || lower.endsWith(".dtd")
				|| lower.endsWith(".rng") || lower.endsWith(".rnc");
	}
}
