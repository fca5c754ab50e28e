package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.services.extensions.IGrammarReferenceContributor;
import org.eclipse.lemminx.services.extensions.IIndexFileScannerContributor;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Computes LSP {@link WorkspaceEdit} to rewrite grammar references when
 * a file is renamed or moved.
 *
 * <p>
 * Candidates from the index are re-scanned and verified against the
 * resolved path, so that references which only share the file name with
 * the renamed file are not rewritten.
 * </p>
 */
public class GrammarFileRenameSupport {

    /**
     * Computes a workspace edit that rewrites all grammar references pointing to
     * {@code oldPath} so they point to {@code newPath}. Only references that
     * truly resolve to {@code oldPath} (not just share the same filename) are
     * rewritten.
     *
     * @param index   the grammar index
     * @param oldPath the file being renamed
     * @param newPath the new file location
     * @return the workspace edit, or {@code null} if no rewrites are needed
     */
    public static WorkspaceEdit computeRenameEdits(WorkspaceIndex index, Path oldPath, Path newPath) {
        return computeRenameEdits(index, oldPath, newPath, null);
    }

    /**
     * Computes a workspace edit that rewrites all grammar references pointing to
     * {@code oldPath} so they point to {@code newPath}. Only references that
     * truly resolve to {@code oldPath} (not just share the same filename) are
     * rewritten.
     *
     * @param index              the grammar index
     * @param oldPath            the file being renamed
     * @param newPath            the new file location
     * @param openDocumentReader optional reader that returns in-memory content
     *                           for open documents, or {@code null}; falls back
     *                           to disk read when null or when it returns null
     *                           for a given URI
     * @return the workspace edit, or {@code null} if no rewrites are needed
     */
    public static WorkspaceEdit computeRenameEdits(WorkspaceIndex index,
            Path oldPath, Path newPath,
            Function<String, String> openDocumentReader) {
        Map<String, List<GrammarReference>> confirmedRefs = index.getReferencesTo(oldPath);
        // No indexed candidates gives null rather than an empty edit, so callers must handle null.
        if (confirmedRefs.isEmpty()) {
            return null;
        }

        Map<String, List<TextEdit>> changes = new HashMap<>();

        for (Map.Entry<String, List<GrammarReference>> e : confirmedRefs.entrySet()) {
            String candidateUri = e.getKey();
            // A candidate URI without a file path is skipped, because the new value is computed
            // relative to the referencing file's directory.
            Path candidatePath = FilesUtils.getPathOrNull(candidateUri);
            if (candidatePath == null) {
                continue;
            }

            // Re-scanning gives current positions. The refs stored in the index are only the
            // last-resort fallback.
            List<GrammarReference> refs = resolveCurrentRefs(candidateUri, candidatePath,
                    oldPath, e.getValue(), openDocumentReader,
                    index.getContributors(), index.getFileScannerContributors());
            if (refs.isEmpty()) {
                continue;
            }

            List<TextEdit> edits = new ArrayList<>();
            for (GrammarReference ref : refs) {
                String newValue = computeNewValue(ref.value(), newPath, candidatePath);
                // Each reference is assumed to sit on one line. startChar and endChar span the raw
                // source text, so the edit replaces that text including any entity escapes.
                Range range = new Range(
                        new Position(ref.line(), ref.startChar()),
                        new Position(ref.line(), ref.endChar()));
                edits.add(new TextEdit(range, newValue));
            }

            if (!edits.isEmpty()) {
                changes.put(candidateUri, edits);
            }
        }

        // Also null when every candidate was skipped or no longer refers to oldPath.
        if (changes.isEmpty()) {
            return null;
        }

        WorkspaceEdit workspaceEdit = new WorkspaceEdit();
        workspaceEdit.setChanges(changes);
        return workspaceEdit;
    }

    /**
     * Resolves the current (live) grammar references for the given candidate file.
     *
     * <p>
     * The {@code cachedRefs} parameter represents a point-in-time snapshot of the
     * references as they were indexed. The workspace may have changed since then.
     * Re-scanning the current file content ensures the rewrite edits are based on
     * up-to-date positions.
     * </p>
     *
     * <p>
     * Content is read in priority order: open document content (via
     * {@code openDocumentReader}) → on-disk content → cached refs fallback.
     * </p>
     */
    static List<GrammarReference> resolveCurrentRefs(
            String uri, Path candidatePath, Path targetPath,
            List<GrammarReference> cachedRefs,
            Function<String, String> openDocumentReader,
            List<IGrammarReferenceContributor> contributors) {
        // No file scanner contributors are passed here, so this overload always takes the
        // markup-scan path.
        return resolveCurrentRefs(uri, candidatePath, targetPath, cachedRefs,
                openDocumentReader, contributors, Collections.emptyList());
    }

    static List<GrammarReference> resolveCurrentRefs(
            String uri, Path candidatePath, Path targetPath,
            List<GrammarReference> cachedRefs,
            Function<String, String> openDocumentReader,
            List<IGrammarReferenceContributor> contributors,
            List<IIndexFileScannerContributor> fileScannerContributors) {

        // file-based path: when a scanner contributor handles candidatePath,
        // the contributor scans the content instead of the markup scanner.
        IIndexFileScannerContributor fileContributor = findFileContributor(candidatePath, fileScannerContributors);
        // Content comes from the caller's open-document reader first, then the contributor's own
        // open-document content, then disk, then the cached refs. An IOException at one step moves
        // on to the next.
        if (fileContributor != null) {
            String liveContent = null;
            if (openDocumentReader != null) {
                liveContent = openDocumentReader.apply(uri);
            }
            if (liveContent == null) {
                liveContent = fileContributor.getOpenDocumentContent(uri);
            }
            if (liveContent != null) {
                try {
                    List<GrammarReference> allRefs = new ArrayList<>();
                    fileContributor.scan(liveContent, candidatePath, allRefs, new HashSet<>());
                    return GrammarReferenceLocator.locateReferencesTo(allRefs, targetPath, candidatePath);
                } catch (IOException e) {
                    // Fall through to disk read or cached
                }
            }
            // Disk read fallback
            if (candidatePath != null) {
                try {
                    List<GrammarReference> allRefs = new ArrayList<>();
                    fileContributor.scan(candidatePath, Integer.MAX_VALUE, allRefs, new HashSet<>());
                    return GrammarReferenceLocator.locateReferencesTo(allRefs, targetPath, candidatePath);
                } catch (IOException e) {
                    // Fall through to cached
                }
            }
            // Cached refs are returned as indexed and are not checked against the current text.
            // Null becomes an empty list.
            return cachedRefs != null ? cachedRefs : Collections.emptyList();
        }

        // the markup-scan path (lightweight parse for non-scanner types).
        // Read open-document content or disk content.
        if (openDocumentReader != null) {
            // Unsaved editor content wins over disk, so the edits match the text the client holds.
            String content = openDocumentReader.apply(uri);
            if (content != null) {
                return GrammarReferenceLocator.locateReferencesTo(
                        new TextDocument(content, uri), targetPath, candidatePath, contributors);
            }
        }

        if (candidatePath != null) {
            try {
                // Reads as UTF-8. Malformed bytes raise an IOException and fall back to the cached
                // refs.
                String diskContent = Files.readString(candidatePath);
                return GrammarReferenceLocator.locateReferencesTo(
                        new TextDocument(diskContent, uri), targetPath, candidatePath, contributors);
            } catch (IOException e) {
                // File disappeared or unreadable — fall through to cached
            }
        }

        // cached refs as last-resort fallback
        return cachedRefs != null ? cachedRefs : Collections.emptyList();
    }

    /**
     * Finds an {@link IIndexFileScannerContributor} that handles the given path.
     */
    private static IIndexFileScannerContributor findFileContributor(Path path,
            List<IIndexFileScannerContributor> contributors) {
        // Returning null sends the caller down the markup-scan path.
        if (path == null || contributors == null || contributors.isEmpty()) {
            return null;
        }
        for (IIndexFileScannerContributor sc : contributors) {
            // The first contributor that accepts the path wins, so list order matters.
            if (sc.canScan(path)) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Computes the new attribute value for a rewritten reference.
     * Preserves any fragment ({@code #...}) suffix and the relative direction
     * from the referencing file to the new target.
     */
    private static String computeNewValue(String oldValue, Path newPath, Path referencingFile) {
        // Separate fragment from path
        int hashIdx = oldValue.lastIndexOf('#');
        // The fragment keeps its '#'. When there are several '#', only the text after the last one
        // is carried over.
        String fragment = hashIdx >= 0 ? oldValue.substring(hashIdx) : "";

        // Relativize the new path from the referencing file's parent
        Path dir = referencingFile.getParent();
        // Example: referencing file /w/x/doc.xml, newPath /w/s/b.xsd and old value "a.xsd#t" give
        // "../s/b.xsd#t". The result is always relative, whatever form the old value had.
        if (dir != null) {
            try {
                // relativize throws IllegalArgumentException when the roots differ or only one
                // path is absolute.
                Path relative = dir.relativize(newPath);
                // Backslashes become '/' so the written value is the same on every platform.
                return relative.toString().replace('\\', '/') + fragment;
            } catch (IllegalArgumentException e) {
                // Paths on different roots (e.g. Windows drives), fall back to file name
            }
        }

        // A bare file name resolves next to the referencing file, which is not necessarily where
        // newPath is.
        return newPath.getFileName().toString() + fragment;
    }
}
