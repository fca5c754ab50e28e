package org.eclipse.lemminx.extensions.index;

import java.nio.file.Path;

import org.eclipse.lemminx.services.extensions.codelens.ReferenceCommand;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Shared support for building reference-count CodeLenses from the workspace
 * index.
 */
public class WorkspaceIndexCodeLensSupport {

	/**
	 * Builds a single {@code <N> references} lens over {@code range}, where N is
	 * the total number of usages of the document at {@code uri} across indexed
	 * files. References from grammar documents are included. Returns {@code null}
	 * when there are no references.
	 */
	public static CodeLens buildWorkspaceReferenceLens(WorkspaceIndex workspaceIndex, String uri, Range range,
			boolean supportedByClient, CancelChecker cancelChecker) {
		return buildWorkspaceReferenceLens(workspaceIndex, uri, range, supportedByClient, false /* excludeGrammarFiles */,
				cancelChecker);
	}

	/**
	 * Variant of {@link #buildWorkspaceReferenceLens(WorkspaceIndex,String,Range,boolean,CancelChecker)}
	 * with control over whether references coming from other grammar documents
	 * are counted. Pass {@code true} to count only references from non-grammar files.
	 */
	public static CodeLens buildWorkspaceReferenceLens(WorkspaceIndex workspaceIndex, String uri, Range range,
			boolean supportedByClient, boolean excludeGrammarFiles, CancelChecker cancelChecker) {
		Path targetPath = FilesUtils.getPathOrNull(uri);
		// A uri that cannot be converted to a path gives a null targetPath, which counts 0 and so
		// produces no lens.
		int totalRefs = workspaceIndex.countReferencesTo(targetPath, excludeGrammarFiles);
		if (totalRefs == 0) {
			return null;
		}
		// A null range anchors both the command and the lens at the document start.
		Position position = range != null ? range.getStart() : new Position(0, 0);
		ReferenceCommand command = new ReferenceCommand(uri, position, supportedByClient);
		// One increment fewer than totalRefs, because the constructed command accounts for the
		// first. Example: 3 references give 2 increments.
		for (int i = 1; i < totalRefs; i++) {
			command.increment();
		}
		Range lensRange = range != null ? range : new Range(new Position(0, 0), new Position(0, 0));
		CodeLens codeLens = new CodeLens(lensRange);
		codeLens.setCommand(command);
		return codeLens;
	}

	/**
	 * Builds a {@code <N> references} lens for a catalog entry (located by
	 * {@code range}), counting the indexed non-grammar files that have a reference
	 * whose raw value equals {@code catalogIdentifier}. Catalog references carry
	 * their raw PUBLIC/SYSTEM identifier or catalog URI rather than a resolved
	 * local file, so they are matched exactly by value.
	 */
	public static CodeLens buildCatalogWorkspaceReferenceLens(WorkspaceIndex workspaceIndex, String catalogUri,
			String catalogIdentifier, Range range, boolean supportedByClient, CancelChecker cancelChecker) {
		if (catalogIdentifier == null) {
			return null;
		}
		// This counts files, not references: a file using the identifier twice adds 1, unlike the
		// path-based lens, which counts every reference. true excludes grammar files.
		int total = workspaceIndex.countFilesWithRefValue(catalogIdentifier, true);
		if (total == 0) {
			return null;
		}
		Position position = range != null ? range.getStart() : new Position(0, 0);
		// The command points at the catalog document, where the catalog participant answers the
		// follow-up references request.
		ReferenceCommand command = new ReferenceCommand(catalogUri, position, supportedByClient);
		for (int i = 1; i < total; i++) {
			command.increment();
		}
		Range lensRange = range != null ? range : new Range(new Position(0, 0), new Position(0, 0));
		CodeLens codeLens = new CodeLens(lensRange);
		codeLens.setCommand(command);
		return codeLens;
	}

}
