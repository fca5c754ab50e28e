package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import com.thaiopensource.datatype.DatatypeLibraryLoader;
import com.thaiopensource.relaxng.parse.IllegalSchemaException;
import com.thaiopensource.relaxng.parse.compact.CompactParseable;
import com.thaiopensource.relaxng.pattern.AnnotationsImpl;
import com.thaiopensource.relaxng.pattern.CommentListImpl;
import com.thaiopensource.relaxng.pattern.NameClass;
import com.thaiopensource.relaxng.pattern.Pattern;
import com.thaiopensource.relaxng.pattern.SchemaBuilderImpl;
import com.thaiopensource.relaxng.pattern.SchemaPatternBuilder;
import com.thaiopensource.resolver.BasicResolver;
import com.thaiopensource.resolver.xml.sax.SAX;
import com.thaiopensource.resolver.xml.sax.SAXResolver;
import com.thaiopensource.util.VoidValue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.impl.XMLEntityManager;
import org.eclipse.lemminx.commons.CharSequenceReader;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.GrammarReference;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCSearchUtils;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

/**
 * Validator for RELAX NG Compact (RNC) syntax files.
 * 
 * <p>Provides syntax validation and best practice checks (hints) for RNC files.
 * Reports parser errors, undefined pattern references, missing include files,
 * and also hints for unused defines (see the {@link RNCErrorCode} enum). </p>
 *
 */
public class RNCValidator {

    private static final Logger LOGGER = Logger.getLogger(RNCValidator.class.getName());

    /**
     * Source label set on every diagnostic built in this class; Jing diagnostics get theirs from
     * the reporter.
     */
    private static final String SOURCE = "rnc";

    /**
     * Validates an RNC document with default settings (unnecessary tags supported, no workspace context).
     *
     * @param document the document to validate
     * @param cancelChecker checker for cancelling the operation
     * @return list of diagnostics (errors and hints)
     */
    public static List<Diagnostic> validate(TextDocument document, CancelChecker cancelChecker) {
        // A null workspace index means no referring grammar can override "start", so a file
        // without start, includes or a top-level pattern always gets the missing start error.
        return validate(document, null, true, cancelChecker);
    }

    /**
     * Validates an RNC document.
     *
     * @param document the document to validate
     * @param unnecessaryTagSupported whether to use hints with Unnecessary tag (true) or all warnings (false)
     * @param cancelChecker checker for cancelling the operation
     * @return list of diagnostics (errors and hints)
     */
    public static List<Diagnostic> validate(TextDocument document, boolean unnecessaryTagSupported, CancelChecker cancelChecker) {
        return validate(document, null, unnecessaryTagSupported, cancelChecker);
    }

    /**
     * Validates an RNC document with workspace context for cross-file validation.
     *
     * @param document the document to validate
     * @param workspaceIndex the workspace index for cross-file lookups (may be null)
     * @param unnecessaryTagSupported whether to use hints with Unnecessary tag (true) or all warnings (false)
     * @param cancelChecker checker for cancelling the operation
     * @return list of diagnostics (errors and hints)
     */
    public static List<Diagnostic> validate(TextDocument document, WorkspaceIndex workspaceIndex, boolean unnecessaryTagSupported, CancelChecker cancelChecker) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        // Checked before parsing so a cancelled request does no work at all.
        cancelChecker.checkCanceled();

        RNCDocument rncDocument = RNCParser.getInstance().parse(document.getTextSequence(), document.getUri());

        // This flag decides two things: whether semantic checks run and how strictly Jing
        // diagnostics are filtered.
        boolean hasParserErrors = !rncDocument.getErrors().isEmpty();

        // Parser errors
        if (hasParserErrors) {
            for (RNCDocument.RNCError error : rncDocument.getErrors()) {
                Range range = RNCPositionUtils.createRange(document, error.getStart(), error.getEnd());
                // An error whose offsets cannot be mapped to a range is dropped rather than
                // reported at a guessed position.
                if (range != null) {
                    Diagnostic d = new Diagnostic(range, error.getMessage(), DiagnosticSeverity.Error, SOURCE);
                    d.setCode(error.getErrorCode().getCode());
                    diagnostics.add(d);
                }
            }
        }

        // Semantic validation on AST (only if no parse errors)
        if (!hasParserErrors) {
            // With parser errors present, only the parser diagnostics and the filtered Jing ones
            // are reported.
            validateSemantics(rncDocument, document, workspaceIndex, unnecessaryTagSupported, diagnostics);
        }

        // Jing Validator validation: catches undefined patterns, etc.
        // Suppressions:
        // - MissingStartElement is always handled by our own semantics
        // - If parser errors exist: only UndefinedPattern & DuplicateDefinition (everything else is cascading noise from broken grammar)
        boolean hasContent = rncDocument.getStartDecl() != null || !rncDocument.getDefines().isEmpty()
                || !rncDocument.getIncludes().isEmpty() || rncDocument.hasTopLevelPattern();
        // A document with no start, define, include or top-level pattern skips Jing entirely. Its
        // only missing start error comes from the semantic check, at the zero range.
        if (hasContent) {
            // Collected apart from the main list so they can be filtered before merging.
            List<Diagnostic> jingDiagnostics = new ArrayList<>();
            LSPErrorReporterForRNC reporter = new LSPErrorReporterForRNC(document, jingDiagnostics, cancelChecker);
            try {
                cancelChecker.checkCanceled();
                InputSource inputSource = new InputSource();
                // Jing reads the in-memory text, so unsaved edits are validated. The system id
                // lets relative includes resolve against the document URI.
                inputSource.setCharacterStream(new CharSequenceReader(document.getTextSequence()));
                inputSource.setSystemId(document.getUri());

                SAXResolver saxResolver = new SAXResolver(BasicResolver.getInstance());
                CompactParseable<Pattern, NameClass, Locator, VoidValue, CommentListImpl, AnnotationsImpl> parseable = new CompactParseable<>(
                        SAX.createInput(inputSource), saxResolver.getResolver(), reporter);
                SchemaPatternBuilder spb = new SchemaPatternBuilder();
                SchemaBuilderImpl.parse(parseable, reporter, new DatatypeLibraryLoader(), spb, false);
            } catch (IllegalSchemaException e) {
                // Errors already reported via error handler
            } catch (Exception e) {
                // Any other failure is only logged; the diagnostics gathered so far are still
                // sorted and returned.
                LOGGER.log(Level.SEVERE, "Error validating RNC document: " + document.getUri(), e);
            }
            // In case of parse errors, suppress everything except UndefinedPattern & DuplicateDefinition (cascading noise in all other cases)
            for (Diagnostic jingDiag : jingDiagnostics) {
                // A Jing diagnostic without a code gets a null code here. It is kept only when
                // there are no parser errors.
                RNCErrorCode code = jingDiag.getCode() != null
                        ? RNCErrorCode.fromCode(jingDiag.getCode().getLeft()) : null;
                // Always suppress MissingStartElement from jing — handled by our own semantic validation
                // (context-aware: suppress if includes with starts exist, diagnostic on first define otherwise)
                if (code == RNCErrorCode.MissingStartElement) {
                    continue;
                }
                if (hasParserErrors) {
                    if (code == RNCErrorCode.UndefinedPattern || code == RNCErrorCode.DuplicateDefinition) {
                        diagnostics.add(jingDiag);
                    }
                } else {
                    diagnostics.add(jingDiag);
                }
            }
        }

        // Sort by position
        diagnostics.sort((a, b) -> {
            // List.sort is stable, so diagnostics at the same position keep their insertion order:
            // parser and semantic ones before Jing ones. Example: (2,5) sorts before (2,9), which
            // sorts before (3,0).
            int lineCmp = a.getRange().getStart().getLine() - b.getRange().getStart().getLine();
            if (lineCmp != 0) return lineCmp;
            return a.getRange().getStart().getCharacter() - b.getRange().getStart().getCharacter();
        });

        return diagnostics;
    }

    /**
     * Adds, in this order, the missing start error, missing include file errors and unused define
     * hints; the caller re-sorts them by position.
     */
    private static void validateSemantics(RNCDocument rncDocument, TextDocument document, WorkspaceIndex workspaceIndex, boolean unnecessaryTagSupported, List<Diagnostic> diagnostics) {
        List<RNCDefine> defines = rncDocument.getDefines();
        // Check that a start element exists (as own pattern, via include), or via parent include override
        if (rncDocument.getStartDecl() == null && rncDocument.getIncludes().isEmpty() && !rncDocument.hasTopLevelPattern()
                && !isIncludedWithStartOverride(workspaceIndex, document)) {
            Range range;
            // The error is anchored on the first define's name. If that define has no name
            // position, nothing is reported; with no defines it goes at the document start.
            if (!defines.isEmpty()) {
                RNCDefine firstDefine = defines.get(0);
                range = firstDefine.getNameStart() != -1
                        ? RNCPositionUtils.createRange(document, firstDefine.getNameStart(), firstDefine.getNameEnd())
                        : null;
            } else {
                range = RNCPositionUtils.ZERO_RANGE;
            }
            if (range != null) {
                Diagnostic d = new Diagnostic(range, "missing \"start\" element", DiagnosticSeverity.Error,
                        SOURCE);
                d.setCode(RNCErrorCode.MissingStartElement.getCode());
                diagnostics.add(d);
            }
        }

        // Check include file existence
        validateIncludes(rncDocument, document, diagnostics);

        // Unused define hints
        validateUnusedDefines(rncDocument, document, unnecessaryTagSupported, diagnostics);
    }

    private static void validateIncludes(RNCDocument rncDocument, TextDocument document, List<Diagnostic> diagnostics) {
        String documentURI = rncDocument.getUri();
        // Existence is checked on the file system, so only documents with file: URIs are checked.
        if (documentURI == null || !documentURI.startsWith("file:")) {
            return;
        }
        for (RNCNode child : rncDocument.getChildren()) {
            if (child instanceof RNCInclude) {
                RNCInclude include = (RNCInclude) child;
                String uri = include.getUri();
                // An include with no URI text, or no URI position to anchor a diagnostic, is
                // skipped.
                if (uri == null || uri.isEmpty() || include.getUriStart() == -1) {
                    continue;
                }
                // Relative locations resolve against this document's URI; a malformed location
                // gives null and is skipped.
                String resolvedURI = resolveURI(documentURI, uri);
                if (resolvedURI != null) {
                    try {
                        // If the resolved URI cannot be turned into a path, for example because it
                        // has a non-file scheme, the exception is swallowed below and no
                        // diagnostic is reported.
                        Path path = Paths.get(new URI(resolvedURI));
                        if (!Files.exists(path)) {
                            Range range = RNCPositionUtils.selectUri(document, include);
                            if (range != null) {
                                Diagnostic d = new Diagnostic(range, "File \"" + uri + "\" not found.",
                                        DiagnosticSeverity.Error, SOURCE);
                                d.setCode(RNCErrorCode.FileNotFound.getCode());
                                diagnostics.add(d);
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    private static void validateUnusedDefines(RNCDocument rncDocument, TextDocument document, boolean unnecessaryTagSupported, List<Diagnostic> diagnostics) {
        // If the document has includes, defines might be used in the included files
        // and/or be overridden in this file. This cannot be detected at the level of a single file,
        // so the check is skipped when includes exist.
        if (!rncDocument.getIncludes().isEmpty()) {
            return;
        }
        // Only check for unused defines when :start can be found on the document level (not nested) and not via include(s) (see above)
        if (rncDocument.getStartDecl() == null) {
            return;
        }
        for (RNCDefine define : rncDocument.getDefines()) {
            if (define.getNameStart() == -1) {
                continue;
            }
            // A define with no reference in this document counts as unused.
            List<Location> references = RNCSearchUtils.findReferences(document, define, false);
            if (references.isEmpty()) {
                Range range = RNCPositionUtils.createRange(document, define.getNameStart(), define.getNameEnd());
                if (range != null) {
                    Diagnostic d = new Diagnostic(range,
                            "'" + define.getName() + "' is declared but never used",
                            unnecessaryTagSupported ? DiagnosticSeverity.Hint : DiagnosticSeverity.Warning, SOURCE);
                    d.setCode(RNCErrorCode.UnusedDefine.getCode());
                    if (unnecessaryTagSupported) {
                        d.setTags(Arrays.asList(DiagnosticTag.Unnecessary));
                    }
                    diagnostics.add(d);
                }
            }
        }
    }

    /**
     * Checks whether an RNC grammar that includes this file overrides "start" in the include body,
     * which makes skipping the missing start diagnostic safe.
     * 
     */
    private static boolean isIncludedWithStartOverride(WorkspaceIndex workspaceIndex, TextDocument document) {
        if (workspaceIndex == null) {
            return false;
        }
        String uri = document.getUri();
        if (uri == null || !uri.startsWith("file:")) {
            return false;
        }
        Path thisPath = FilesUtils.getPathOrNull(uri);
        if (thisPath == null) {
            return false;
        }

        // Every workspace file that references this one is considered. Only referrers ending in
        // ".rnc", ignoring case, are parsed from disk, and this happens on each validation.
        Map<String, List<GrammarReference>> refs = workspaceIndex.getReferencesTo(thisPath);
        for (String refUri : refs.keySet()) {
            if (!refUri.toLowerCase().endsWith(".rnc")) {
                continue;
            }
            // A referrer that cannot be parsed is skipped.
            RNCDocument refDoc = RNCIncludeUtils.parseFile(refUri);
            if (refDoc != null && includesWithStartOverride(refDoc, refUri, thisPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a top-level include in refDoc has a body that overrides "start" and its URI
     * resolves to the same path as this file. Includes without a body, or without a start
     * override, do not count.
     */
    private static boolean includesWithStartOverride(RNCDocument refDoc, String refUri, Path thisPath) {
        for (RNCNode child : refDoc.getChildren()) {
            if (!(child instanceof RNCInclude)) {
                continue;
            }
            RNCInclude inc = (RNCInclude) child;
            if (!inc.hasBody() || !inc.getOverriddenNames().contains("start")) {
                continue;
            }
            String incUri = inc.getUri();
            if (incUri == null) {
                continue;
            }
            String resolved = resolveURI(refUri, incUri);
            if (resolved == null) {
                continue;
            }
            Path resolvedPath = FilesUtils.getPathOrNull(resolved);
            // thisPath is never null here, so a null resolvedPath just fails to match.
            if (thisPath.equals(resolvedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the location cannot be resolved against documentURI.
     */
    private static String resolveURI(String documentURI, String location) {
        try {
            return XMLEntityManager.expandSystemId(location, documentURI, false);
        } catch (org.apache.xerces.util.URI.MalformedURIException e) {
            return null;
        }
    }
}
