package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.lemminx.AbstractTextDocumentService;
import org.eclipse.lemminx.commons.ModelTextDocument;
import org.eclipse.lemminx.extensions.index.GrammarReference;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.services.extensions.IIndexFileScannerContributor;
import org.eclipse.lemminx.utils.FilesUtils;

/**
 * Index file-scanner contributor for RelaxNG Compact ({@code .rnc}). Scans
 * files to extract:
 *
 * <ul>
 *   <li>{@code external "..."} and {@code include "..."} declarations as
 *       {@link GrammarReference}s, with the span starting at the URI inside
 *       the quotes.</li>
 *   <li>the referenced paths and their file names as names.</li>
 * </ul>
 */
public class RNCIndexFileScannerContributor implements IIndexFileScannerContributor {

    /**
     * Volatile so a service set on one thread is visible to readers on others. It stays null until
     * setDocumentService is called.
     */
    private static volatile AbstractTextDocumentService<?> documentService;

    static void setDocumentService(AbstractTextDocumentService<?> service) {
        documentService = service;
    }

    @Override
    public String getOpenDocumentContent(String uri) {
        // Read once into a local so a concurrent reset cannot change it between the null check and
        // its use.
        AbstractTextDocumentService<?> svc = documentService;
        if (svc == null) return null;
        ModelTextDocument<?, ?> doc = svc.getDocument(uri);
        if (doc != null) return doc.getText();
        // When the exact URI is not open, open documents are matched by file path. This lets
        // different spellings of the same file still find its live text.
        Path path = FilesUtils.getPathOrNull(uri);
        if (path != null) {
            for (ModelTextDocument<?, ?> d : svc.allDocuments()) {
                if (path.equals(FilesUtils.getPathOrNull(d.getUri()))) {
                    return d.getText();
                }
            }
        }
        return null;
    }

    @Override
    public boolean canScan(Path path) {
        // Lower-cased with Locale.ROOT so .RNC also matches and the default locale cannot change
        // the result.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".rnc");
    }

    /**
     * Returns true when reading stopped at maxChars. This also happens when a read exactly reaches
     * the limit, even if the file ends there. For example, with maxChars 10000 the first read
     * takes 8192 and the second is cut to 1808.
     */
    @Override
    public boolean scan(Path path, int maxChars, List<GrammarReference> refs,
            Set<String> names) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean partial = false;
        try (Reader reader = Files.newBufferedReader(path)) {
            char[] buf = new char[8192];
            int total = 0;
            int read;
            while ((read = reader.read(buf)) != -1) {
                int remaining = maxChars - total;
                if (read >= remaining) {
                    sb.append(buf, 0, remaining);
                    total += remaining;
                    partial = true;
                    break;
                }
                sb.append(buf, 0, read);
                total += read;
            }
        }

        scanContent(sb.toString(), refs, names);
        return partial;
    }

    @Override
    public void scan(String content, Path path, List<GrammarReference> refs,
            Set<String> names) {
        scanContent(content, refs, names);
    }

    /**
     * Tolerant text scanner for RNC: finds `external "..."` / `include "..."`
     * declarations regardless of trailing body. Built on {@link RNCScanner}
     * tokens so comments, string literals, and whitespace are handled
     * correctly.
     */
    private static void scanContent(String content, List<GrammarReference> refs,
            Set<String> names) {
        RNCScanner scanner = RNCScanner.createScanner(content);
        boolean awaitingLiteral = false;
        RNCTokenType token;
        while ((token = scanner.scan()) != RNCTokenType.EOS) {
            switch (token) {
            case KeywordInclude:
            case KeywordExternal:
                awaitingLiteral = true;
                break;
            case Literal:
                // A literal is indexed only while an include or external keyword is pending. Other
                // string literals are ignored.
                if (awaitingLiteral) {
                    String literalText = scanner.getTokenText();
                    String val = RNCPositionUtils.stripQuotes(literalText);
                    // Empty URIs produce neither a name nor a reference.
                    if (!val.isEmpty()) {
                        int litOffset = scanner.getTokenOffset();
                        // The reference starts at the first URI character after the opening
                        // quote(s). For example, a """ literal at offset 10 starts at 13.
                        int contentStart = litOffset + quotePrefixLen(literalText);
                        int[] lineCol = lineAndCol(content, contentStart);
                        addFilePath(names, val);
                        // The column range assumes the URI is on one line: the end column is the
                        // start column plus the URI length.
                        refs.add(new GrammarReference(contentStart, lineCol[0], lineCol[1],
                                lineCol[1] + val.length(), val, GrammarReference.Kind.HREF));
                    }
                    awaitingLiteral = false;
                }
                break;
            case Whitespace:
            case Comment:
            case DocumentationComment:
                // Skip and keep waiting for the literal after the keyword.
                break;
            default:
                // Any other token (including a different keyword or punctuation)
                // means the keyword wasn't directly followed by a URI literal —
                // stop tracking and let the next keyword reset state.
                awaitingLiteral = false;
                break;
            }
        }
    }

    private static int quotePrefixLen(String literalText) {
        // Three for triple-quoted literals, otherwise one, matching what
        // RNCPositionUtils.stripQuotes removes.
        if (literalText.startsWith("\"\"\"") || literalText.startsWith("'''")) return 3;
        return 1;
    }

    /**
     * Zero-based line and column. Only \n starts a new line, so a \r counts as a column. Offsets
     * past the end stop at the end of the content.
     */
    private static int[] lineAndCol(String content, int offset) {
        int line = 0, col = 0;
        for (int i = 0; i < offset && i < content.length(); i++) {
            if (content.charAt(i) == '\n') {
                line++;
                col = 0;
            } else {
                col++;
            }
        }
        return new int[] { line, col };
    }

    /**
     * Adds the path as written, plus the final segment after the last / or \ when one exists. For
     * example, schemas/a.rnc adds schemas/a.rnc and a.rnc, while dir/ adds only dir/.
     */
    private static void addFilePath(Set<String> names, String path) {
        if (path == null || path.isEmpty()) return;
        names.add(path);
        int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (lastSlash >= 0 && lastSlash < path.length() - 1) {
            names.add(path.substring(lastSlash + 1));
        }
    }
}
