package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.format;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

/**
 * Computes whitespace edits for one RNC document from its token stream. The text itself is never
 * modified; every TextEdit refers to offsets of the original text.
 */
public class RNCFormatterDocument {

    private static final Logger LOGGER = Logger.getLogger(RNCFormatterDocument.class.getName());

    private final TextDocument textDocument;
    private final SharedSettings sharedSettings;
    private final RNCFormattingSettings rncFormattingSettings;
    private final String lineDelimiter;

    public RNCFormatterDocument(TextDocument textDocument, SharedSettings sharedSettings,
                                RNCFormattingSettings rncFormattingSettings) {
        this.textDocument = textDocument;
        this.sharedSettings = sharedSettings;
        // A null settings object falls back to default RNC formatting settings.
        this.rncFormattingSettings = rncFormattingSettings != null ? rncFormattingSettings : new RNCFormattingSettings();
        // Every inserted line break uses this separator, taken from the document.
        this.lineDelimiter = RNCPositionUtils.getLineSeparator(textDocument);
    }

    /**
     * Whitespace is changed only next to tokens whose rule applies; all other whitespace stays as
     * written.
     */
    public List<? extends TextEdit> format() {
        List<TextEdit> edits = new ArrayList<>();
        CharSequence text = textDocument.getTextSequence();
        RNCScanner scanner = RNCScanner.createScanner(text);

        int braceDepth = 0;
        boolean lastDefinitionWasDeclaration = false; // tracks namespace/default/datatypes declarations

        // Track name class mode: after element/attribute keyword, tokens are literal names
        boolean inNameClass = false;

        // singleLineBlocks: whether each currently open brace block is laid out on a single line.
        // braceExtraIndent: extra indent levels contributed by each currently open brace
        // (2 for a soft brace at top level, 1 for a nested soft brace, 0 for a normal brace).
        Deque<Boolean> singleLineBlocks = new ArrayDeque<>();
        Deque<Integer> braceExtraIndent = new ArrayDeque<>();

        // All tokens are collected before any edit is decided, because the rules look ahead and
        // behind by index (next assign, earlier pipe, whitespace on either side). Each offsets
        // entry is {start, length} in the original text. Edits never change the text during the
        // loop, so these offsets stay valid.
        List<RNCTokenType> types = new ArrayList<>();
        List<int[]> offsets = new ArrayList<>();
        RNCTokenType token = scanner.scan();
        while (token != RNCTokenType.EOS) {
            types.add(token);
            offsets.add(new int[]{scanner.getTokenOffset(), scanner.getTokenLength()});
            token = scanner.scan();
        }

        for (int i = 0; i < types.size(); i++) {
            RNCTokenType t = types.get(i);
            int tokOffset = offsets.get(i)[0];
            int tokLen = offsets.get(i)[1];

            if (t == RNCTokenType.BraceOpen) {
                inNameClass = false;
                // A soft brace is a { preceded on the same line by a | or & that is
                // itself on its own line.
                boolean isSoftBrace = isPrecededByChoiceOrInterleaveOnOwnLine(i, types, offsets, text);
                // Extra indent: 1 for a soft brace inside an existing brace context,
                // 2 for a soft brace at definition level, 0 for a normal block brace.
                int extraIndent = isSoftBrace ? (braceDepth == 0 ? 2 : 1) : 0;
                // Example: a soft brace at top level pushes 2. After the increment, its contents
                // sit at braceDepth 1 plus a stack sum of 2, which is three indent levels.
                braceExtraIndent.push(extraIndent);
                braceDepth++;

                replaceWhitespaceBefore(i, types, offsets, text, " ", edits);

                RNCTokenType nextMeaningful = getNextMeaningful(i, types);
                if (nextMeaningful != null && nextMeaningful != RNCTokenType.BraceClose) {
                    boolean singleLine = hasWhitespaceWithoutNewlineAfter(i, types, offsets, text);
                    // Every branch pushes exactly one entry, so the pop at the matching } stays
                    // paired with this brace.
                    singleLineBlocks.push(singleLine);
                    if (singleLine) {
                        replaceWhitespaceAfter(i, types, offsets, text, " ", edits);
                    } else {
                        // indent = braceDepth + sum of pending extra indents (including this one)
                        String afterBrace = lineDelimiter + getIndent(braceDepth + sumStack(braceExtraIndent));
                        replaceWhitespaceAfter(i, types, offsets, text, afterBrace, edits);
                    }
                } else if (nextMeaningful == RNCTokenType.BraceClose) {
                    // An empty block is kept as "{ }" on one line. Pushing true makes the } side
                    // write the single space, the one edit of that gap.
                    singleLineBlocks.push(true);
                } else {
                    // A { with nothing after it still pushes, keeping both stacks balanced.
                    singleLineBlocks.push(false);
                }

            } else if (t == RNCTokenType.BraceClose) {
                braceDepth--;
                // An unmatched } pops nothing. It counts as extra 0 and as not single-line.
                int poppedExtra = braceExtraIndent.isEmpty() ? 0 : braceExtraIndent.pop();
                boolean singleLine = !singleLineBlocks.isEmpty() && singleLineBlocks.pop();

                if (singleLine) {
                    replaceWhitespaceBefore(i, types, offsets, text, " ", edits);
                } else {
                    // The } is one level less than the block content:
                    // braceDepth (post-decrement) + poppedExtra + remaining stack
                    String expected = lineDelimiter + getIndent(braceDepth + poppedExtra + sumStack(braceExtraIndent));
                    replaceWhitespaceBefore(i, types, offsets, text, expected, edits);
                }

            } else if (t == RNCTokenType.Whitespace) {
                // Whitespace is handled by the neighbouring tokens
            } else if (t == RNCTokenType.Comment || t == RNCTokenType.DocumentationComment) {
                // Comments that were on their own line should stay on their own line
                if (isOnOwnLine(i, types, offsets, text)) {
                    RNCTokenType prevMeaningful = getPrevMeaningful(i, types);
                    // After a {, or a ',', '|', '&' or assign at a line end, that token's own rule
                    // sets this gap
                    if (prevMeaningful != RNCTokenType.BraceOpen && prevMeaningful != RNCTokenType.Comma
                            && prevMeaningful != RNCTokenType.Pipe && prevMeaningful != RNCTokenType.Ampersand
                            && !isAssign(prevMeaningful)) {
                        String indent = lineDelimiter + getIndent(braceDepth + sumStack(braceExtraIndent));
                        replaceWhitespaceBefore(i, types, offsets, text, indent, edits);
                    }
                }
            } else if (isAssign(t)) {
                replaceWhitespaceBefore(i, types, offsets, text, " ", edits);
                if (hasNewlineAfter(i, types, offsets, text)) {
                    // assign is at end of line; definition body on next line
                    String afterAssign = lineDelimiter + getIndent(braceDepth + sumStack(braceExtraIndent) + 1);
                    replaceWhitespaceAfter(i, types, offsets, text, afterAssign, edits);
                } else {
                    replaceWhitespaceAfter(i, types, offsets, text, " ", edits);
                }
            } else if (t == RNCTokenType.Pipe || t == RNCTokenType.Ampersand) {
                if (!inNameClass) {
                    if (isOnOwnLine(i, types, offsets, text)) {
                        // On its own line: indent this alternative/interleave
                        String beforePipe = lineDelimiter + getIndent(Math.max(braceDepth + sumStack(braceExtraIndent), 1));
                        replaceWhitespaceBefore(i, types, offsets, text, beforePipe, edits);
                    } else {
                        // Inline: one space before
                        replaceWhitespaceBefore(i, types, offsets, text, " ", edits);
                    }
                    // A comment on the next line stays there, indented as the alternative after it
                    RNCTokenType next = getNextMeaningful(i, types);
                    boolean commentBelow = hasNewlineAfter(i, types, offsets, text)
                            && (next == RNCTokenType.Comment || next == RNCTokenType.DocumentationComment);
                    String afterPipe = commentBelow
                            ? lineDelimiter + getIndent(Math.max(braceDepth + sumStack(braceExtraIndent), 1)) : " ";
                    replaceWhitespaceAfter(i, types, offsets, text, afterPipe, edits);
                }
            } else if (t == RNCTokenType.Comma) {
                // Comma always attaches directly to the token before it
                replaceWhitespaceBefore(i, types, offsets, text, "", edits);
                // A comma at a line end keeps the list one item per line.
                if (hasNewlineAfter(i, types, offsets, text)) {
                    // Comma is at end of a line in a list: next element goes on a new line
                    int indentLevel = Math.max(braceDepth + sumStack(braceExtraIndent), 1);
                    String afterComma = lineDelimiter + getIndent(indentLevel);
                    replaceWhitespaceAfter(i, types, offsets, text, afterComma, edits);
                } else {
                    replaceWhitespaceAfter(i, types, offsets, text, " ", edits);
                }
            } else if (isPostfixOperator(t)) {
                // ? * + are postfix: remove any whitespace between the preceding token
                // and the operator symbol.
                if (!inNameClass) {
                    replaceWhitespaceBefore(i, types, offsets, text, "", edits);
                }
            } else if (!inNameClass && isKeywordStartingDefinition(t, i, types)) {
                // Tokens that start a new definition go on their own line
                // (namespace, default, datatypes, start, include, div, or a defined name)
                RNCTokenType prevMeaningful = getPrevMeaningful(i, types);
                // Right after a {, the whitespace was already set by the brace's own
                // replaceWhitespaceAfter. Editing it again here would add a second edit over the
                // same range.
                if (prevMeaningful != RNCTokenType.BraceOpen) {
                    if (!isFirstNonWhitespace(i, types)) {
                        int blankLines = rncFormattingSettings.getBlankLinesBetweenDefines();
                        // At top level, a negative blank-line setting leaves the spacing before
                        // definitions untouched. Inside braces, a single line break is always
                        // enforced.
                        if (braceDepth != 0 || blankLines >= 0) {
                            // When the previous consecutive definition was also namespace/default/datatypes,
                            // apply minimal spacing: one newline only (don't use the blankLines setting).
                            int effectiveDepth = braceDepth + sumStack(braceExtraIndent);
                            String expected;
                            if (braceDepth == 0) {
                                // Consecutive namespace/default/datatypes declarations are
                                // separated by one line break only, regardless of the blank-line
                                // setting.
                                if (isDeclarationKeyword(t) && lastDefinitionWasDeclaration) {
                                    expected = lineDelimiter + getIndent(effectiveDepth);
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    // The loop writes blankLines + 1 delimiters: with 1, two
                                    // delimiters give one empty line between definitions.
                                    for (int b = 0; b <= blankLines; b++) {
                                        sb.append(lineDelimiter);
                                    }
                                    sb.append(getIndent(effectiveDepth));
                                    expected = sb.toString();
                                }
                            } else {
                                expected = lineDelimiter + getIndent(effectiveDepth);
                            }
                            replaceWhitespaceBefore(i, types, offsets, text, expected, edits);
                        }
                    } else if (isOnOwnLine(i, types, offsets, text)) {
                        int blankLines = rncFormattingSettings.getBlankLinesBetweenDefines();
                        if (braceDepth != 0 || blankLines >= 0) {
                            // Only comments precede this definition, so only one newline is needed (no blank lines)
                            int effectiveDepth = braceDepth + sumStack(braceExtraIndent);
                            String expected = lineDelimiter + getIndent(effectiveDepth);
                            replaceWhitespaceBefore(i, types, offsets, text, expected, edits);
                        }
                    }
                }
                // Track whether this definition itself was a namespace/default/datatypes declaration
                lastDefinitionWasDeclaration = isDeclarationKeyword(t);
            } else if (!inNameClass && isKeywordFollowedByName(t)) {
                // Keywords like namespace, datatypes, default need space after them,
                // but only if the next token is NOT an assign operator
                RNCTokenType nextMeaningful = getNextMeaningful(i, types);
                // When an assign follows, the assign sets the whitespace before itself, so
                // touching it here would duplicate that edit.
                if (!isAssign(nextMeaningful)) {
                    replaceWhitespaceAfter(i, types, offsets, text, " ", edits);
                }
            } else if (t == RNCTokenType.ParenOpen || t == RNCTokenType.ParenClose) {
                // Parentheses are left as they are
            } else if (t == RNCTokenType.Identifier) {
                // Definition names stay on their own line
                RNCTokenType nextMeaningful = getNextMeaningful(i, types);
                // This branch is reached for identifiers not taken as definition starts (inside a
                // name class or after a declaration keyword). If one still begins a line before an
                // assign, it is re-indented to the current depth.
                if (isAssign(nextMeaningful) && isOnOwnLine(i, types, offsets, text)) {
                    String beforeName = lineDelimiter + getIndent(braceDepth + sumStack(braceExtraIndent));
                    replaceWhitespaceBefore(i, types, offsets, text, beforeName, edits);
                }
            }

            // Update name class mode
            if (t == RNCTokenType.KeywordElement || t == RNCTokenType.KeywordAttribute) {
                // This is set after the keyword's own handling, so element or attribute itself
                // still gets one space after it. Until the next {, |, &, postfix operators and
                // definition starts are left as written.
                inNameClass = true;
            }
        }

        // These passes scan the original text, not the result of the token edits above. LSP forbids
        // overlapping edits, so an edit of theirs inside a gap a token rule edited is dropped.
        int tokenEditCount = edits.size();
        if (sharedSettings.getFormattingSettings().isTrimTrailingWhitespace()) {
            trimTrailingWhitespace(text, edits);
        }
        if (sharedSettings.getFormattingSettings().isInsertFinalNewline()) {
            int len = text.length();
            // An empty document gets no final newline. Only a trailing '\n' counts as already
            // ending in one.
            if (len > 0 && text.charAt(len - 1) != '\n') {
                try {
                    Position end = textDocument.positionAt(len);
                    edits.add(new TextEdit(new Range(end, end), lineDelimiter));
                } catch (BadLocationException e) {
                    // ignore
                }
            }
        }
        if (sharedSettings.getFormattingSettings().isTrimFinalNewlines()) {
            trimFinalNewlines(text, edits);
        }
        List<TextEdit> tokenEdits = new ArrayList<>(edits.subList(0, tokenEditCount));
        edits.subList(tokenEditCount, edits.size())
                .removeIf(edit -> tokenEdits.stream().anyMatch(tokenEdit -> overlaps(edit, tokenEdit)));
        return edits;
    }

    /**
     * True when the two edits change a common part of the text. An insert at either end of the
     * other edit's range does not overlap it.
     */
    private static boolean overlaps(TextEdit a, TextEdit b) {
        return isBefore(a.getRange().getStart(), b.getRange().getEnd())
                && isBefore(b.getRange().getStart(), a.getRange().getEnd());
    }

    private static boolean isBefore(Position p1, Position p2) {
        return p1.getLine() < p2.getLine()
                || (p1.getLine() == p2.getLine() && p1.getCharacter() < p2.getCharacter());
    }

    /** Build a full indentation string for a given level. */
    private String getIndent(int level) {
        StringBuilder sb = new StringBuilder();
        String singleIndent = getOneIndent();
        // A level of zero or less gives an empty string.
        for (int i = 0; i < level; i++) {
            sb.append(singleIndent);
        }
        return sb.toString();
    }

    /** Return a single indent unit based on tab settings. */
    private String getOneIndent() {
        if (sharedSettings.getFormattingSettings().isInsertSpaces()) {
            // With insertSpaces, one unit is tabSize spaces (a tab size of 4 gives four spaces);
            // otherwise it is a tab.
            int tabSize = sharedSettings.getFormattingSettings().getTabSize();
            StringBuilder sb = new StringBuilder(tabSize);
            for (int i = 0; i < tabSize; i++) {
                sb.append(' ');
            }
            return sb.toString();
        }
        return "\t";
    }

    /**
     * Ensure that the whitespace token immediately before {@code tokenIndex}
     * equals {@code expected}. If there is no whitespace token before, insert one.
     */
    private void replaceWhitespaceBefore(int tokenIndex, List<RNCTokenType> types, List<int[]> offsets,
                                          CharSequence text, String expected, List<TextEdit> edits) {
        // A token at index 0 has nothing before it.
        if (tokenIndex <= 0) {
            return;
        }
        int prevIndex = tokenIndex - 1;
        if (types.get(prevIndex) == RNCTokenType.Whitespace) {
            int wsOffset = offsets.get(prevIndex)[0];
            int wsLen = offsets.get(prevIndex)[1];
            String actual = text.subSequence(wsOffset, wsOffset + wsLen).toString();
            // The line break that ends a comment stays, else the token would become comment text
            boolean endsComment = prevIndex > 0 && (types.get(prevIndex - 1) == RNCTokenType.Comment
                    || types.get(prevIndex - 1) == RNCTokenType.DocumentationComment);
            // An edit is emitted only when the text differs, so already formatted input yields no
            // edit for this range.
            if (!actual.equals(expected) && !(endsComment && expected.indexOf('\n') < 0)) {
                createTextEdit(wsOffset, wsOffset + wsLen, expected, edits);
            }
        } else if (!expected.isEmpty()) {
            // Insert whitespace before the token (after previous token)
            int insertOffset = offsets.get(prevIndex)[0] + offsets.get(prevIndex)[1];
            createTextEdit(insertOffset, insertOffset, expected, edits);
        }
    }

    /**
     * Ensure that the whitespace token immediately after {@code tokenIndex}
     * equals {@code expected}. If there is no whitespace token after, insert one.
     */
    private void replaceWhitespaceAfter(int tokenIndex, List<RNCTokenType> types, List<int[]> offsets,
                                         CharSequence text, String expected, List<TextEdit> edits) {
        // Nothing follows the last token.
        if (tokenIndex + 1 >= types.size()) {
            return;
        }
        int nextIndex = tokenIndex + 1;
        if (types.get(nextIndex) == RNCTokenType.Whitespace) {
            int wsOffset = offsets.get(nextIndex)[0];
            int wsLen = offsets.get(nextIndex)[1];
            String actual = text.subSequence(wsOffset, wsOffset + wsLen).toString();
            if (!actual.equals(expected)) {
                createTextEdit(wsOffset, wsOffset + wsLen, expected, edits);
            }
        } else if (!expected.isEmpty()) {
            int insertOffset = offsets.get(tokenIndex)[0] + offsets.get(tokenIndex)[1];
            createTextEdit(insertOffset, insertOffset, expected, edits);
        }
    }

    private void createTextEdit(int from, int to, String replacement, List<TextEdit> edits) {
        try {
            Range range = new Range(textDocument.positionAt(from), textDocument.positionAt(to));
            edits.add(new TextEdit(range, replacement));
        } catch (BadLocationException e) {
            // A bad position drops only this edit; formatting continues with the rest.
            LOGGER.log(Level.SEVERE, "Error creating text edit", e);
        }
    }

    /**
     * Returns true if the token at {@code tokenIndex} is separated from the
     * previous token by a newline (i.e., it is the first thing on its line).
     */
    private boolean isOnOwnLine(int tokenIndex, List<RNCTokenType> types, List<int[]> offsets,
                                 CharSequence text) {
        // Index 0 counts as starting a line. Only '\n' is tested, so a lone '\r' is not a line
        // break here.
        if (tokenIndex <= 0) {
            return true;
        }
        int prevIndex = tokenIndex - 1;
        if (types.get(prevIndex) == RNCTokenType.Whitespace) {
            int wsOffset = offsets.get(prevIndex)[0];
            int wsLen = offsets.get(prevIndex)[1];
            for (int i = wsOffset; i < wsOffset + wsLen; i++) {
                if (text.charAt(i) == '\n') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the token at {@code tokenIndex} is the very first
     * non-whitespace, non-comment token in the document.
     */
    private boolean isFirstNonWhitespace(int tokenIndex, List<RNCTokenType> types) {
        // Comments don't count, so a definition preceded only by comments is still the first.
        for (int i = 0; i < tokenIndex; i++) {
            RNCTokenType t = types.get(i);
            if (t != RNCTokenType.Whitespace && t != RNCTokenType.Comment && t != RNCTokenType.DocumentationComment) {
                return false;
            }
        }
        return true;
    }

    /** Returns the next meaningful (non-whitespace) token after {@code tokenIndex}, or null. */
    private RNCTokenType getNextMeaningful(int tokenIndex, List<RNCTokenType> types) {
        // Only whitespace is skipped, so comments count as meaningful tokens. Null means nothing
        // follows.
        for (int i = tokenIndex + 1; i < types.size(); i++) {
            if (types.get(i) != RNCTokenType.Whitespace) {
                return types.get(i);
            }
        }
        return null;
    }

    // -- Predicates over RNCTokenType --

    private static boolean isAssign(RNCTokenType t) {
        return t == RNCTokenType.Assign
                || t == RNCTokenType.AssignChoice
                || t == RNCTokenType.AssignInterleave;
    }

    private static boolean isDeclarationKeyword(RNCTokenType t) {
        return t == RNCTokenType.KeywordNamespace
                || t == RNCTokenType.KeywordDefault
                || t == RNCTokenType.KeywordDatatypes;
    }

    private static boolean isPostfixOperator(RNCTokenType t) {
        return t == RNCTokenType.QuestionMark
                || t == RNCTokenType.Star
                || t == RNCTokenType.Plus;
    }

    private static boolean isKeywordFollowedByName(RNCTokenType t) {
        return t == RNCTokenType.KeywordElement
                || t == RNCTokenType.KeywordAttribute
                || t == RNCTokenType.KeywordNamespace
                || t == RNCTokenType.KeywordDatatypes
                || t == RNCTokenType.KeywordDefault;
    }

    /**
     * Returns true for tokens that start a new definition:
     * namespace, default, datatypes, start, include, div, and a defined name.
     * Note: 'namespace' after 'default' does NOT start a new definition.
     */
    private boolean isKeywordStartingDefinition(RNCTokenType t, int index, List<RNCTokenType> types) {
        if (t == RNCTokenType.KeywordDefault || t == RNCTokenType.KeywordDatatypes
                || t == RNCTokenType.KeywordStart || t == RNCTokenType.KeywordInclude
                || t == RNCTokenType.KeywordDiv) {
            return true;
        }
        // 'namespace' starts a definition UNLESS it was preceded by 'default'
        if (t == RNCTokenType.KeywordNamespace) {
            // In "default namespace", namespace continues the default declaration rather than
            // starting a new one.
            RNCTokenType prev = getPrevMeaningful(index, types);
            return prev != RNCTokenType.KeywordDefault;
        }
        // An identifier followed by an assign operator (= |= &=) starts a definition,
        // unless it is the name of a namespace/datatypes/default declaration
        if (t == RNCTokenType.Identifier) {
            RNCTokenType next = getNextMeaningful(index, types);
            if (isAssign(next)) {
                // This excludes the prefix in declarations such as "namespace p = ...", where the
                // identifier is also followed by an assign.
                RNCTokenType prev = getPrevMeaningful(index, types);
                // Not preceded by namespace/datatypes/default keywords
                return prev != RNCTokenType.KeywordNamespace
                        && prev != RNCTokenType.KeywordDatatypes
                        && prev != RNCTokenType.KeywordDefault;
            }
        }
        return false;
    }

    /**
     * Returns true if the next token is whitespace without any newline, indicating
     * that the brace content starts on the same line (single-line brace group).
     */
    private boolean hasWhitespaceWithoutNewlineAfter(int tokenIndex, List<RNCTokenType> types,
                                                      List<int[]> offsets, CharSequence text) {
        if (tokenIndex + 1 >= types.size()) {
            return false;
        }
        // A token glued directly to the { counts as multi-line, so a line break is inserted after
        // the brace.
        if (types.get(tokenIndex + 1) != RNCTokenType.Whitespace) {
            return false;
        }
        int wsOffset = offsets.get(tokenIndex + 1)[0];
        int wsLen = offsets.get(tokenIndex + 1)[1];
        for (int i = wsOffset; i < wsOffset + wsLen; i++) {
            if (text.charAt(i) == '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the token immediately after {@code tokenIndex} is whitespace
     * that contains a newline (end-of-line separator).
     */
    private boolean hasNewlineAfter(int tokenIndex, List<RNCTokenType> types,
                                     List<int[]> offsets, CharSequence text) {
        if (tokenIndex + 1 >= types.size()) {
            return false;
        }
        // A token glued directly to this one counts as no newline.
        if (types.get(tokenIndex + 1) != RNCTokenType.Whitespace) {
            return false;
        }
        int wsOffset = offsets.get(tokenIndex + 1)[0];
        int wsLen = offsets.get(tokenIndex + 1)[1];
        for (int i = wsOffset; i < wsOffset + wsLen; i++) {
            if (text.charAt(i) == '\n') {
                return true;
            }
        }
        return false;
    }

    /** Returns the previous meaningful (non-whitespace) token before tokenIndex, or null. */
    private RNCTokenType getPrevMeaningful(int tokenIndex, List<RNCTokenType> types) {
        // Only whitespace is skipped, so a comment between { and a definition hides the brace.
        // Null means nothing precedes.
        for (int i = tokenIndex - 1; i >= 0; i--) {
            if (types.get(i) != RNCTokenType.Whitespace) {
                return types.get(i);
            }
        }
        return null;
    }

    /**
     * Returns true if a {@code {} token at position {@code braceOpenIndex}
     * is preceded on the same line by a {@code |} or {@code &}
     * that is itself at the start of a line.  In that case the brace is a "soft brace"
     * that should be indented extra relative to its normal position.
     */
    private boolean isPrecededByChoiceOrInterleaveOnOwnLine(int braceOpenIndex,
                                                             List<RNCTokenType> types,
                                                             List<int[]> offsets,
                                                             CharSequence text) {
        // This walks back along the current line only. The first | or & found decides, and
        // whitespace containing '\n' ends the search. Example: in a line "| element a {", the { is
        // soft when the | begins that line.
        for (int i = braceOpenIndex - 1; i >= 0; i--) {
            RNCTokenType t = types.get(i);
            if (t == RNCTokenType.Pipe || t == RNCTokenType.Ampersand) {
                return isOnOwnLine(i, types, offsets, text);
            }
            if (t == RNCTokenType.Whitespace) {
                // Stop at the start of the current line
                int wsOffset = offsets.get(i)[0];
                int wsLen = offsets.get(i)[1];
                for (int j = wsOffset; j < wsOffset + wsLen; j++) {
                    if (text.charAt(j) == '\n') {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /** Sum the extra indent values in the stack. */
    private static int sumStack(Deque<Integer> stack) {
        int sum = 0;
        for (int v : stack) {
            sum += v;
        }
        return sum;
    }

    /**
     * Remove trailing whitespace at the end of each line.
     * Does not affect newlines themselves.
     */
    private void trimTrailingWhitespace(CharSequence text, List<TextEdit> edits) {
        int len = text.length();
        int i = 0;
        while (i < len) {
            // Find end of line
            int lineEnd = i;
            // Lines end at '\n' or '\r'. A "\r\n" pair is stepped over as one break below.
            while (lineEnd < len && text.charAt(lineEnd) != '\n' && text.charAt(lineEnd) != '\r') {
                lineEnd++;
            }
            // Check for trailing whitespace before line end
            int lastNonSpace = lineEnd;
            // Only whitespace other than line breaks is trimmed, so a line holding only whitespace
            // becomes empty.
            while (lastNonSpace > i && Character.isWhitespace(text.charAt(lastNonSpace - 1))
                    && text.charAt(lastNonSpace - 1) != '\n' && text.charAt(lastNonSpace - 1) != '\r') {
                lastNonSpace--;
            }
            if (lastNonSpace < lineEnd) {
                createTextEdit(lastNonSpace, lineEnd, "", edits);
            }
            // Move past the newline sequence
            if (lineEnd >= len) {
                break;
            }
            if (text.charAt(lineEnd) == '\r' && lineEnd + 1 < len && text.charAt(lineEnd + 1) == '\n') {
                i = lineEnd + 2;
            } else {
                i = lineEnd + 1;
            }
        }
    }

    /**
     * Remove excess trailing newlines so the file ends with at most one newline.
     */
    private void trimFinalNewlines(CharSequence text, List<TextEdit> edits) {
        int len = text.length();
        if (len == 0) {
            return;
        }
        // Find the last non-newline character
        int end = len;
        // Both '\n' and '\r' are skipped to find the last content character.
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        if (sharedSettings.getFormattingSettings().isInsertFinalNewline() && end < len) {
            // Keep one newline sequence; remove all extra trailing newlines
            int keepEnd = end;
            // Example: "a\n\n\n" gives end 1 and keepEnd 2, so offsets 2 to 4 are removed and one
            // '\n' remains.
            if (keepEnd < len && text.charAt(keepEnd) == '\r') keepEnd++;
            if (keepEnd < len && text.charAt(keepEnd) == '\n') keepEnd++;
            if (keepEnd < len) {
                // There are more trailing newlines to remove
                createTextEdit(keepEnd, len, "", edits);
            }
        } else if (!sharedSettings.getFormattingSettings().isInsertFinalNewline()) {
            // More than one trailing newline character: keep only the first newline sequence
            if (end < len - 1) {
                int keepEnd = end;
                if (keepEnd < len && text.charAt(keepEnd) == '\r') keepEnd++;
                if (keepEnd < len && text.charAt(keepEnd) == '\n') keepEnd++;
                if (keepEnd < len) {
                    createTextEdit(keepEnd, len, "", edits);
                }
            }
        }
    }

}
