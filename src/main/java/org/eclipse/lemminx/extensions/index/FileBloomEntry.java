package org.eclipse.lemminx.extensions.index;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.lemminx.utils.FilesUtils;

/**
 * Index entry for a file: its URI, the path resolved from that URI, a Bloom
 * filter and the grammar references found in the file.
 */
public final class FileBloomEntry {

    private final String fileUri;
    private final Path path;
    private final BloomFilter filter;
    private final List<GrammarReference> refs;

    public FileBloomEntry(String fileUri, BloomFilter filter, List<GrammarReference> refs) {
        this.fileUri = fileUri;
        // Best-effort URI→Path mapping; may be null
        // Callers must null-check path(); fileUri is kept either way, so the entry can still be
        // found by URI.
        this.path = FilesUtils.getPathOrNull(fileUri);
        this.filter = filter;
        // Stored as passed, not copied, so later changes to the list show through refs().
        this.refs = refs;
    }

    public String fileUri() {
        return fileUri;
    }

    public Path path() {
        return path;
    }

    public BloomFilter filter() {
        return filter;
    }

    public List<GrammarReference> refs() {
        return refs;
    }

}
