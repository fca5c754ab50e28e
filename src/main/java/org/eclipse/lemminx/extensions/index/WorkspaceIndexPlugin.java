package org.eclipse.lemminx.extensions.index;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.progress.ProgressMonitor;
import org.eclipse.lemminx.commons.progress.ProgressSupport;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.extensions.catalog.participants.XMLCatalogRenameParticipant;
import org.eclipse.lemminx.extensions.contentmodel.settings.ContentModelSettings;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.IReferenceParticipant;
import org.eclipse.lemminx.services.extensions.IWatchedFilesContext;
import org.eclipse.lemminx.services.extensions.IWorkspaceServiceParticipant;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.codelens.ICodeLensParticipant;
import org.eclipse.lemminx.services.extensions.rename.IRenameParticipant;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.settings.AllXMLSettings;
import org.eclipse.lemminx.settings.InitializationOptionsSettings;
import org.eclipse.lemminx.settings.XMLGeneralClientSettings;
import org.eclipse.lemminx.settings.XMLWorkspaceIndexSettings;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.FileRename;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.RenameFilesParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Main entry point for the Workspace Index feature. Discovers and indexes all
 * XML files under every workspace folder once the client is initialized, then
 * maintains the index incrementally as documents are saved or change on disk.
 * 
 * The index is exposed as a {@link WorkspaceIndex} component and supplies:
 * <ul>
 * <li>cross-file rename of grammar files</li>
 * <li>"find all references" and code lenses for grammar files and catalog
 * entries</li>
 * <li>code lens and diagnostics refresh when an indexed file changes</li>
 * </ul>
 */
public class WorkspaceIndexPlugin implements IXMLExtension, IWorkspaceServiceParticipant {
    private static final Logger LOGGER = Logger.getLogger(WorkspaceIndexPlugin.class.getName());

    // ── State ─────────────────────────────────────────────────────────────────

    private final WorkspaceIndex workspaceIndex;
    private final IReferenceParticipant referenceParticipant;
    private final IReferenceParticipant catalogReferenceParticipant;
    private final ICodeLensParticipant codeLensParticipant;
    private final IRenameParticipant catalogRenameParticipant;

    // Single background thread for all scanning work so it never blocks the
    // lifecycle methods that are called on the LSP message-processing thread.
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lemminx-workspace-index-scan");
        // A daemon thread does not keep the JVM alive, so a scan still running when the server
        // exits never delays process termination.
        t.setDaemon(true);
        return t;
    });

    private volatile boolean enabled = false;
    /**
     * Set once in initialized(); gates scans requested by settings or folder changes so none start
     * before the handshake.
     */
    private volatile boolean clientInitialized;
    /**
     * Set to {@code true} by {@link #stop} so a running {@link #scanExecutor}
     * task can exit early after the server shuts down.
     */
    private volatile boolean scanCanceled = false;
    /**
     * Null until start(); the document-provider suppliers built in the constructor check for that.
     */
    private XMLExtensionsRegistry registry;

    // Stored at start() so the async scan can be triggered in initialized()
    private List<WorkspaceFolder> workspaceFolders;
    private String rootUri;

    /** Catalog paths currently indexed from settings (tracks changes on settings save). */
    private volatile String[] currentCatalogPaths = new String[0];

    /** Directory names to exclude from workspace scanning. */
    private volatile Set<String> currentExcludeDirectories = new HashSet<>(XMLWorkspaceIndexSettings.DEFAULT_EXCLUDE_DIRECTORIES);

    // ── Constructor ───────────────────────────────────────────────────────────

    public WorkspaceIndexPlugin() {
        this.workspaceIndex = new WorkspaceIndex();
        // The supplier reads registry lazily, because registry is only assigned in start(), after
        // construction.
        this.referenceParticipant = new WorkspaceIndexReferenceParticipant(workspaceIndex,
                () -> registry != null ? registry.getDocumentProvider() : null);
        this.catalogReferenceParticipant = new WorkspaceIndexCatalogReferenceParticipant(workspaceIndex,
                () -> registry != null ? registry.getDocumentProvider() : null);
        this.codeLensParticipant = new WorkspaceIndexCodeLensParticipant(workspaceIndex);
        this.catalogRenameParticipant = new XMLCatalogRenameParticipant(workspaceIndex,
                () -> registry != null ? registry.getDocumentProvider() : null);
    }

    // ── IXMLExtension ─────────────────────────────────────────────────────────

    @Override
    public void start(InitializeParams params, XMLExtensionsRegistry registry) {
        this.registry = registry;
        // Register the WorkspaceIndex as a shared component.
        registry.registerComponent(workspaceIndex);

        // Register all participants immediately.
        registry.registerReferenceParticipant(referenceParticipant);
        registry.registerReferenceParticipant(catalogReferenceParticipant);
        registry.registerCodeLensParticipant(codeLensParticipant);
        registry.registerRenameParticipant(catalogRenameParticipant);
        registry.registerWorkspaceServiceParticipant(this);

        // Read enabled flag and workspace folders; the actual scan fires in
        // initialized() once the client confirms the handshake is complete.
        if (params != null) {
            this.workspaceFolders = params.getWorkspaceFolders();
            this.rootUri = params.getRootUri();

            Object xmlSettings = AllXMLSettings.getAllXMLSettings(InitializationOptionsSettings.getSettings(params));
            XMLGeneralClientSettings clientSettings = XMLGeneralClientSettings.getGeneralXMLSettings(xmlSettings);
            if (clientSettings != null && clientSettings.getWorkspaceIndex() != null) {
                XMLWorkspaceIndexSettings idxSettings = clientSettings.getWorkspaceIndex();
                this.enabled = idxSettings.isEnabled();
                List<String> excludeDirs = idxSettings.getExcludeDirectories();
                if (excludeDirs != null) {
                    // The field is always replaced by a new set, never mutated, so a scan holding
                    // the old reference keeps a stable set.
                    this.currentExcludeDirectories = new HashSet<>(excludeDirs);
                }
                this.workspaceIndex.setHeadLimits(idxSettings.getHeadLimits());
            }
            // Capture the catalog paths from the initial settings.
            ContentModelSettings cmSettings = ContentModelSettings.getContentModelXMLSettings(xmlSettings);
            if (cmSettings != null) {
                this.currentCatalogPaths = cmSettings.getCatalogs();
            }
        }
    }

    @Override
    public void initialized(InitializedParams params, XMLExtensionsRegistry registry) {
        // The LSP handshake is complete; fire the workspace scan here if the
        // user enabled the index.
        this.clientInitialized = true;
        // While disabled, neither contributors nor a scan are set up; enabling later through
        // doSave does both. No scan is pending, so references of a grammar file do not wait.
        if (!enabled) {
            workspaceIndex.markScanCompleted();
            return;
        }
        // Make grammar-contributed language handlers available before scanning starts.
        workspaceIndex.setContributors(registry.getGrammarReferenceContributors());
        workspaceIndex.setFileScannerContributors(registry.getIndexFileScannerContributors());
        triggerAsyncScan();
    }

    @Override
    public void stop(XMLExtensionsRegistry registry) {
        registry.unregisterReferenceParticipant(this.referenceParticipant);
        registry.unregisterReferenceParticipant(this.catalogReferenceParticipant);
        registry.unregisterCodeLensParticipant(this.codeLensParticipant);
        registry.unregisterRenameParticipant(this.catalogRenameParticipant);
        registry.unregisterWorkspaceServiceParticipant(this);
        workspaceIndex.clear();
        // Stop any in-progress scan so the executor can shut down promptly.
        scanCanceled = true;
        // scanCanceled is polled between folders and inside scanDirectory; shutdownNow also
        // interrupts the worker and drops queued tasks.
        scanExecutor.shutdownNow();
    }

    // ── IWorkspaceServiceParticipant ──────────────────────────────────────────

    @Override
    public void doSave(ISaveContext context) {
        if (context.getType() == ISaveContext.SaveContextType.DOCUMENT) {
            if (!enabled) {
                return;
            }
            String uri = context.getUri();
            // Skip documents that are no longer open.
            if (context.getDocument(uri) == null) {
                return;
            }
            try {
                Path path = FilesUtils.getPath(uri);

                // A code-lens refresh is requested only when indexFile returns true.
                if (path != null && workspaceIndex.indexFile(path)) {
                    context.requestCodeLensRefresh();
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.fine("WorkspaceIndex: failed to re-index on save " + uri + ": " + e.getMessage());
            }
            return;
        }

        if (context.getType() != ISaveContext.SaveContextType.SETTINGS) {
            return;
        }
        // Register/unregister catalogs that may have been added/removed in the settings.
        ContentModelSettings cmSettings = ContentModelSettings.getContentModelXMLSettings(context.getSettings());
        // When settings carry no content-model section, the current paths are kept, so the diff
        // below sees no change.
        String[] newCatalogPaths = cmSettings != null ? cmSettings.getCatalogs() : currentCatalogPaths;

        // If the user has just enabled WorkspaceIndex, kick off the async workspace scan
        boolean wasEnabled = enabled;
        XMLGeneralClientSettings clientSettings = XMLGeneralClientSettings.getGeneralXMLSettings(context.getSettings());
        if (clientSettings != null) {
            XMLWorkspaceIndexSettings newSettings = clientSettings.getWorkspaceIndex();
            if (newSettings != null) {
                this.enabled = newSettings.isEnabled();
                if (!this.enabled) {
                    // Disabling empties the index at once, so references and code lenses from it
                    // return nothing, without waiting for a scan, until re-enabled.
                    workspaceIndex.clear();
                    workspaceIndex.markScanCompleted();
                }
                List<String> excludeDirs = newSettings.getExcludeDirectories();
                // A missing exclude list falls back to the defaults here, whereas start() keeps
                // the existing set.
                this.currentExcludeDirectories = (excludeDirs != null) ? new HashSet<>(excludeDirs)
                        : new HashSet<>(XMLWorkspaceIndexSettings.DEFAULT_EXCLUDE_DIRECTORIES);
                workspaceIndex.setHeadLimits(newSettings.getHeadLimits());
            }
        }
        // A scan starts only on a false-to-true change and only after the handshake. When the
        // index is enabled before initialized(), the scan fires there instead.
        if (!wasEnabled && enabled && clientInitialized) {
            // Must be assigned before triggerAsyncScan, which snapshots currentCatalogPaths; the
            // full scan indexes the new list, so the diff in updateCatalogPaths is not needed.
            currentCatalogPaths = newCatalogPaths;
            // Make grammar-contributed language handlers available before scanning starts.
            workspaceIndex.setContributors(registry.getGrammarReferenceContributors());
            workspaceIndex.setFileScannerContributors(registry.getIndexFileScannerContributors());
            // a fresh scan-completed future, which the scan completes
            workspaceIndex.clear();
            triggerAsyncScan();
        } else {
            // Register newly added catalogs and evict removed ones from the index.
            boolean catalogsChanged = updateCatalogPaths(newCatalogPaths);
            if (catalogsChanged) {
                context.requestCodeLensRefresh();
            }
        }
    }

    /**
     * Diffs the new catalog path list against the currently indexed set. Files that were removed are
     * evicted from the index (unless under the workspace root); files that were added are indexed.
     * Returns {@code true} if any change was applied.
     */
    private boolean updateCatalogPaths(String[] newPaths) {
        // Order and duplicates are ignored: ["a","b"] and ["b","a","a"] compare equal and cause no
        // work.
        Set<String> oldSet = new HashSet<>(Arrays.asList(currentCatalogPaths));
        Set<String> newSet = new HashSet<>(Arrays.asList(newPaths));

        if (oldSet.equals(newSet)) {
            return false;
        }

        // Evict catalogs that were removed (and are not under the workspace root).
        for (String removed : oldSet) {
            if (!newSet.contains(removed)) {
                try {
                    Path path = FilesUtils.getPath(removed);
                    // Catalogs under a workspace folder stay indexed because they are ordinary
                    // workspace files.
                    if (path != null && !isUnderWorkspaceRoot(path)) {
                        workspaceIndex.removeFile(path);
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.fine("WorkspaceIndex: failed to evict catalog " + removed + ": " + e.getMessage());
                }
            }
        }

        // Index newly added catalogs.
        if (enabled) {
            for (String added : newSet) {
                if (!oldSet.contains(added)) {
                    try {
                        Path path = FilesUtils.getPath(added);
                        if (path != null) {
                            workspaceIndex.indexFile(path);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        LOGGER.fine("WorkspaceIndex: failed to index catalog " + added + ": " + e.getMessage());
                    }
                }
            }
        }

        // Returns true whenever the lists differ, even if every individual eviction or index
        // attempt failed.
        currentCatalogPaths = newPaths;
        return true;
    }

    @Override
    public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
        if (params.getEvent() == null) {
            return;
        }

        List<WorkspaceFolder> removed = params.getEvent().getRemoved();
        if (removed != null && workspaceFolders != null) {
            List<WorkspaceFolder> updated = new ArrayList<>(workspaceFolders);
            // Only the folder list changes; entries already indexed from a removed folder remain
            // in workspaceIndex.
            updated.removeAll(removed);
            // The list is replaced rather than mutated, so snapshots taken by triggerAsyncScan and
            // the iteration in isUnderWorkspaceRoot are unaffected.
            workspaceFolders = updated;
        }

        List<WorkspaceFolder> added = params.getEvent().getAdded();
        if (added == null || added.isEmpty()) {
            return;
        }
        List<WorkspaceFolder> updated = workspaceFolders != null ? new ArrayList<>(workspaceFolders) : new ArrayList<>();
        updated.addAll(added);
        workspaceFolders = updated;
        // Added folders are recorded in any state, so the full scan on enabling covers them; they
        // are scanned now only past this check.
        if (!enabled || !clientInitialized) {
            return;
        }

        final ProgressSupport progressSupport = registry.getProgressSupport();

        final Set<String> excludedDirs = currentExcludeDirectories;
        // Runs on the single-thread scanExecutor, so a folder scan queues behind a running full
        // scan and the two never walk the index concurrently.
        CompletableFuture.runAsync(() -> {
            scanFolders(added, progressSupport, excludedDirs);
            // Only the added folders are scanned; catalog files are not re-indexed here.
            workspaceIndex.markScanCompleted();
            registry.refreshCodeLenses(WorkspaceIndexReferenceParticipant::isGrammarFile);
        }, scanExecutor);
    }

    @Override
    public void didChangeWatchedFiles(List<FileEvent> changes, IWatchedFilesContext context) {
        for (FileEvent change : changes) {
            String uri = change.getUri();
            try {
                Path path = FilesUtils.getPath(uri);
                if (path == null) {
                    continue;
                }

                // Deletions are evicted and refreshed even while the index is disabled.
                if (change.getType() == FileChangeType.Deleted) {
                    // The index entry is stale; evict it so that find-references,
                    // code lens and rename never act on a ghost entry.
                    workspaceIndex.removeFile(path);
                    // The file no longer exists, so diagnostics that referenced it must be
                    // refreshed even though no new content can be read from it.
                    context.requestCodeLensRefresh();
                    context.requestDiagnosticsRefresh();
                    continue;
                }

                // Created and changed events both re-index; refreshes are requested only when
                // indexFile returns true.
                if (enabled && workspaceIndex.indexFile(path)) {
                    context.requestCodeLensRefresh();
                    context.requestDiagnosticsRefresh();
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.fine("WorkspaceIndex: failed to update entry for " + uri + ": " + e.getMessage());
            }
        }
    }

    @Override
    public WorkspaceEdit willRenameFiles(RenameFilesParams params, CancelChecker cancelChecker) {
        // Aggregate per-URI edits so multiple renamed files don't overwrite one another.
        Map<String, List<TextEdit>> allChanges = new HashMap<>();
        for (FileRename rename : params.getFiles()) {
            cancelChecker.checkCanceled();
            // Only grammar files, judged by the old URI's extension, have references to rewrite.
            if (!WorkspaceIndexReferenceParticipant.isGrammarFile(rename.getOldUri())) {
                continue;
            }
            Path oldPath = FilesUtils.getPathOrNull(rename.getOldUri());
            Path newPath = FilesUtils.getPathOrNull(rename.getNewUri());
            if (oldPath == null || newPath == null) {
                continue;
            }
            IXMLDocumentProvider docProvider = registry.getDocumentProvider();
            // null is passed when no document provider is available.
            Function<String, String> openDocContent = (docProvider != null)
                    ? uri -> WorkspaceIndexPlugin.openDocumentContent(docProvider, uri)
                    : null;
            WorkspaceEdit edit = GrammarFileRenameSupport.computeRenameEdits(
                    workspaceIndex, oldPath, newPath, openDocContent);
            if (edit != null && edit.getChanges() != null) {
                // Merging keeps edits from every rename: two renamed grammar files referenced by
                // one document both contribute edits to that URI.
                edit.getChanges().forEach((uri, edits) ->
                        allChanges.computeIfAbsent(uri, k -> new ArrayList<>()).addAll(edits));
            }
        }
        if (allChanges.isEmpty()) {
            // Returns null rather than an empty edit when no indexed document references a renamed
            // grammar file.
            return null;
        }
        WorkspaceEdit result = new WorkspaceEdit();
        result.setChanges(allChanges);
        return result;
    }

    // ── Async scan ────────────────────────────────────────────────────────────

    /**
     * Submits the workspace scan to the background executor so the lifecycle
     * thread (LSP message processing) is never blocked by progress-notification
     * round-trips.
     */
    private void triggerAsyncScan() {
        // Snapshots taken on the calling thread; settings or folder changes made while the scan
        // runs do not alter this run.
        final List<WorkspaceFolder> folders = workspaceFolders;
        final String root = rootUri;
        final String[] catalogPaths = currentCatalogPaths;
        final Set<String> excludedDirs = currentExcludeDirectories;
        final ProgressSupport progressSupport = registry.getProgressSupport();
        // Reset here so a scan can run again after an earlier cancellation; stop() sets it back to
        // true.
        scanCanceled = false;
        CompletableFuture.runAsync(() -> {
            if (scanCanceled) {
                return;
            }
            // rootUri is used only when the client sent no workspace folders.
            if (folders != null && !folders.isEmpty()) {
                scanFolders(folders, progressSupport, excludedDirs);
            } else if (root != null) {
                scanSingle(root, progressSupport, excludedDirs);
            }
            // A canceled scan returns before markScanCompleted, so callers waiting on the
            // scan-completed future are not released by a partial index.
            if (scanCanceled) {
                return;
            }
            // Always index files from the catalog list, even if they are not
            // physically located under any workspace folder.
            indexCatalogFiles(catalogPaths);
            // Marked only after catalog files are indexed, so waiters on the scan-completed future
            // see catalog entries too.
            workspaceIndex.markScanCompleted();
            // Fire code-lens refresh only after the scan fully completes so that the
            // client re-requests code lenses with the populated index.
            registry.refreshCodeLenses(WorkspaceIndexReferenceParticipant::isGrammarFile);
        }, scanExecutor);
    }

    /**
     * Indexes every file listed in the {@code xml.catalogs} setting.
     */
    private void indexCatalogFiles(String[] catalogPaths) {
        for (String catalogUri : catalogPaths) {
            try {
                Path path = FilesUtils.getPath(catalogUri);
                if (path != null) {
                    workspaceIndex.indexFile(path);
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.fine("WorkspaceIndex: failed to index catalog " + catalogUri + ": " + e.getMessage());
            }
        }
    }

    /**
     * Returns {@code true} if the given path falls under any of the current
     * workspace folders (or root URI), meaning it would be re-indexed by a
     * scan anyway and should therefore not be eagerly evicted.
     */
    private boolean isUnderWorkspaceRoot(Path path) {
        // Both sides are normalized, and Path.startsWith compares whole name elements, so /ws/foo
        // does not count as under /ws/foobar.
        Path normalized = path.normalize();
        List<WorkspaceFolder> folders = workspaceFolders;
        if (folders != null) {
            for (WorkspaceFolder folder : folders) {
                Path folderPath = FilesUtils.getPathOrNull(folder.getUri());
                if (folderPath != null && normalized.startsWith(folderPath.normalize())) {
                    return true;
                }
            }
        }
        String root = rootUri;
        if (root != null) {
            Path rootPath = FilesUtils.getPathOrNull(root);
            if (rootPath != null && normalized.startsWith(rootPath.normalize())) {
                return true;
            }
        }
        return false;
    }

    private void scanFolders(List<WorkspaceFolder> folders, ProgressSupport progressSupport, Set<String> excludedDirs) {
        final long start = System.currentTimeMillis();
        // Without progress support the scan still runs, just without notifications.
        ProgressMonitor monitor = progressSupport != null ? progressSupport.createProgressMonitor() : null;
        if (monitor != null) {
            monitor.begin("Indexing XML workspace", null, null, false);
        }
        for (WorkspaceFolder folder : folders) {
            // Cancellation is checked between folders here and within a folder through the
            // supplier passed to scanDirectory.
            if (scanCanceled)
                break;
            scanUri(folder.getUri(), monitor, excludedDirs);
        }
        logAndEnd(monitor, start);
    }

    private void scanSingle(String uri, ProgressSupport progressSupport, Set<String> excludedDirs) {
        final long start = System.currentTimeMillis();
        ProgressMonitor monitor = progressSupport != null ? progressSupport.createProgressMonitor() : null;
        if (monitor != null) {
            monitor.begin("Indexing XML workspace", null, null, false);
        }
        scanUri(uri, monitor, excludedDirs);
        logAndEnd(monitor, start);
    }

    private void scanUri(String uri, ProgressMonitor monitor, Set<String> excludedDirs) {
        try {
            Path path = FilesUtils.getPath(uri);
            WorkspaceIndex.IndexProgressListener listener = monitor != null ? buildProgressListener(monitor) : null;
            workspaceIndex.scanDirectory(path, listener, excludedDirs, () -> scanCanceled);
        } catch (IOException | IllegalArgumentException e) {
            // A failing folder is logged and skipped; the remaining folders are still scanned.
            LOGGER.warning("WorkspaceIndex: failed to scan " + uri + ": " + e.getMessage());
        }
    }

    private void logAndEnd(ProgressMonitor monitor, long start) {
        // Counts the whole index, not just this scan: after adding a folder it includes files
        // indexed earlier.
        int total = workspaceIndex.size();
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("WorkspaceIndex: indexed " + total + " file"
                + (total != 1 ? "s" : "") + " in " + elapsed + " ms");
        if (monitor != null) {
            monitor.end("Workspace index ready (" + total + " file" + (total != 1 ? "s" : "") + " indexed)");
        }
    }

    private static WorkspaceIndex.IndexProgressListener buildProgressListener(ProgressMonitor monitor) {
        return (indexed, total, file) -> {
            // A total of 0 marks the collection phase, when the file count is not yet known, so
            // only the found count is shown, without a percentage.
            if (total == 0) {
                monitor.report("Collecting XML files... (" + indexed + " found)", null, false);
            } else {
                // Aims at about 20 updates: total 450 gives step 22, reporting at 22, 44, ..., 440
                // and at 450. Any total under 20 gives step 1, so every file is reported.
                int step = Math.max(1, total / 20);
                if (indexed % step == 0 || indexed == total) {
                    // Integer percent: 225 of 450 gives 50. The product stays in int range up to
                    // about 21 million files.
                    int percentage = (indexed * 100) / total;
                    monitor.report("Indexed " + indexed + " / " + total + " files", percentage, false);
                }
            }
        };
    }

    // ── Shared utility ────────────────────────────────────────────────────────

    /**
     * Returns the open-document content for {@code uri} from {@code docProvider} (matched by URI or by
     * file path), or {@code null} if the document is not currently open. Used by rename/reference
     * participants to inject open-editor content into index operations.
     */
    public static String openDocumentContent(IXMLDocumentProvider docProvider, String uri) {
        // Exact URI match first; the path comparison below lets two URI spellings of one file
        // still match.
        DOMDocument d = docProvider.getDocument(uri);
        if (d != null)
            return d.getText();
        Path path = FilesUtils.getPathOrNull(uri);
        if (path != null) {
            for (DOMDocument doc : docProvider.getAllDocuments()) {
                if (path.equals(FilesUtils.getPathOrNull(doc.getDocumentURI()))) {
                    return doc.getText();
                }
            }
        }
        return null;
    }

}
