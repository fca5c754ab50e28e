/*
 * Root AST node for one RNC source. It spans offsets 0 to the source length, is marked closed when
 * built, and collects errors reported against it. The namespace, datatypes, include and start
 * lookups look only at direct children, while the define, external and file-reference lookups walk
 * the whole tree through collectNodes. Child nodes read their text back from the stored source
 * through their owner document's getText, as RNCElement.getName does.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;

public class RNCDocument extends RNCNode {

    private final CharSequence source;
    private final String uri;
    private TextDocument textDocument;
    private final List<RNCError> errors;

    public RNCDocument(CharSequence source, String uri) {
        super(0, source.length());
        this.source = source;
        this.uri = uri;
        this.errors = new ArrayList<>();
        setClosed(true);
    }

    @Override
    public RNCNodeType getNodeType() {
        return RNCNodeType.Document;
    }

    public TextDocument getTextDocument() {
        return textDocument;
    }

    public void setTextDocument(TextDocument textDocument) {
        this.textDocument = textDocument;
    }

    /**
     * Errors are kept in the order added with no deduplication, and getErrors hands out this same
     * list, so callers see later additions.
     */
    public void addError(RNCErrorCode errorCode, String message, int start, int end) {
        errors.add(new RNCError(errorCode, message, start, end));
    }

    public List<RNCError> getErrors() {
        return errors;
    }

    public static class RNCError {
        private final RNCErrorCode errorCode;
        private final String message;
        private final int start;
        private final int end;

        public RNCError(RNCErrorCode errorCode, String message, int start, int end) {
            this.errorCode = errorCode;
            this.message = message;
            this.start = start;
            this.end = end;
        }

        public RNCErrorCode getErrorCode() {
            return errorCode;
        }

        public String getMessage() {
            return message;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    public String getUri() {
        return uri;
    }

    public CharSequence getSource() {
        return source;
    }

    /**
     * Offsets are a half-open range [start, end) into the source; subSequence throws if they fall
     * outside it or if start exceeds end.
     */
    public String getText(int start, int end) {
        return source.subSequence(start, end).toString();
    }

    public List<RNCNamespaceDecl> getNamespaceDecls() {
        List<RNCNamespaceDecl> result = new ArrayList<>();
        for (RNCNode child : getChildren()) {
            if (child instanceof RNCNamespaceDecl) {
                result.add((RNCNamespaceDecl) child);
            }
        }
        return result;
    }

    public List<RNCDatatypesDecl> getDatatypesDecls() {
        List<RNCDatatypesDecl> result = new ArrayList<>();
        for (RNCNode child : getChildren()) {
            if (child instanceof RNCDatatypesDecl) {
                result.add((RNCDatatypesDecl) child);
            }
        }
        return result;
    }

    /**
     * Searches the whole tree, so defines nested under any child, such as an include body, are
     * returned too, in depth-first document order.
     */
    public List<RNCDefine> getDefines() {
        List<RNCDefine> result = new ArrayList<>();
        collectNodes(this, RNCDefine.class, result);
        return result;
    }

    public RNCStart getStartDecl() {
        for (RNCNode child : getChildren()) {
            if (child instanceof RNCStart) {
                return (RNCStart) child;
            }
        }
        return null;
    }

    /**
     * A define anywhere in the tree rules this out, even when an element or attribute sits
     * directly under the document; otherwise it is true only if some direct child is an element or
     * attribute.
     */
    public boolean hasTopLevelPattern() {
        if (!getDefines().isEmpty()) {
            return false;
        }
        for (RNCNode child : getChildren()) {
            if (child instanceof RNCElement || child instanceof RNCAttribute) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDefaultNamespace() {
        for (RNCNode child : getChildren()) {
            if (child instanceof RNCNamespaceDecl && ((RNCNamespaceDecl) child).isDefault()) {
                return true;
            }
        }
        return false;
    }

    public List<RNCInclude> getIncludes() {
        List<RNCInclude> result = new ArrayList<>();
        for (RNCNode child : getChildren()) {
            if (child instanceof RNCInclude) {
                result.add((RNCInclude) child);
            }
        }
        return result;
    }

    public List<RNCExternal> getExternals() {
        List<RNCExternal> result = new ArrayList<>();
        collectNodes(this, RNCExternal.class, result);
        return result;
    }

    public List<RNCFileReferenceNode> getFileReferences() {
        List<RNCFileReferenceNode> result = new ArrayList<>();
        collectNodes(this, RNCFileReferenceNode.class, result);
        return result;
    }

    public boolean isOnElementOrAttributeName(int offset) {
        return isOnElementOrAttributeName(this, offset);
    }

    /**
     * Depth-first check of whether offset falls in the half-open name span of any element or
     * attribute; a nameStart of -1 means no name was recorded. For example, a name span of 10 to
     * 14 matches offsets 10 through 13, but not 14.
     */
    private boolean isOnElementOrAttributeName(RNCNode node, int offset) {
        for (RNCNode child : node.getChildren()) {
            RNCNodeType type = child.getNodeType();
            if (type == RNCNodeType.Element) {
                RNCElement element = (RNCElement) child;
                int ns = element.getNameStart();
                if (ns != -1 && offset >= ns && offset < element.getNameEnd()) {
                    return true;
                }
            } else if (type == RNCNodeType.Attribute) {
                RNCAttribute attribute = (RNCAttribute) child;
                int ns = attribute.getNameStart();
                if (ns != -1 && offset >= ns && offset < attribute.getNameEnd()) {
                    return true;
                }
            }
            if (isOnElementOrAttributeName(child, offset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-order walk: a matching node is added before its descendants, and the descendants of a
     * match are still searched, so nested matches are included.
     */
    private static <T> void collectNodes(RNCNode node, Class<T> type, List<T> result) {
        for (RNCNode child : node.getChildren()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            collectNodes(child, type, result);
        }
    }

    /**
     * Local defines come first, then those of each included document in include order. The seen
     * set keeps only the first define per name, so a local define hides an included one of the
     * same name, and null names are dropped. excludeInclude is compared by identity. Only direct
     * includes are read, since includedDoc.getDefines does not follow includes, and those the
     * provider cannot supply are skipped.
     */
    public List<RNCDefine> getAllVisibleDefines(RNCInclude excludeInclude, IRNCDocumentProvider documentProvider) {
        List<RNCDefine> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (RNCDefine def : getDefines()) {
            String name = def.getName();
            if (name != null && seen.add(name)) {
                result.add(def);
            }
        }
        for (RNCInclude inc : getIncludes()) {
            if (inc == excludeInclude) {
                continue;
            }
            String resolvedUri = RNCIncludeUtils.resolveUri(inc, getUri());
            RNCDocument includedDoc = documentProvider.getDocument(resolvedUri);
            if (includedDoc != null) {
                for (RNCDefine def : includedDoc.getDefines()) {
                    String name = def.getName();
                    if (name != null && seen.add(name)) {
                        result.add(def);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first match in depth-first order; name must be non-null because equals is called
     * on it.
     */
    public RNCDefine findDefine(String name) {
        for (RNCDefine def : getDefines()) {
            if (name.equals(def.getName())) {
                return def;
            }
        }
        return null;
    }

    /**
     * Any parsed declaration makes the document non-empty. Otherwise the raw source counts as
     * empty only if it holds nothing but whitespace and # comments, each running to the next CR or
     * LF. For example, "  # note\n" is empty, while "# a\nx" is not.
     */
    public boolean hasNoContent() {
        if (getStartDecl() != null || !getDefines().isEmpty() || !getNamespaceDecls().isEmpty()
                || !getDatatypesDecls().isEmpty() || !getIncludes().isEmpty()) {
            return false;
        }
        boolean inComment = false;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (inComment) {
                if (ch == '\n' || ch == '\r') {
                    inComment = false;
                }
            } else if (ch == '#') {
                inComment = true;
            } else if (!Character.isWhitespace(ch)) {
                return false;
            }
        }
        return true;
    }
}
