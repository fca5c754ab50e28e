/*
 * Records a namespace declaration as offsets into the owner document's text rather than as
 * strings, and rebuilds the prefix and URI text each time they are read. An offset of -1 means
 * that part was never set. In that case, or when the node has no owner document, the getters
 * return null. The URI getter also removes surrounding quotes.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;

/**
 * RELAX NG Compact Syntax namespace declaration.
 */
public class RNCNamespaceDecl extends RNCNode {

    /**
     * Each start/end pair is set together by setPrefix or setUri; only the start is tested for -1,
     * so the end is assumed to be valid whenever the start is.
     */
    private int prefixStart = -1;
    private int prefixEnd = -1;
    private int uriStart = -1;
    private int uriEnd = -1;
    private boolean isDefault;

    public RNCNamespaceDecl(int start, int end) {
        super(start, end);
    }

    @Override
    public RNCNodeType getNodeType() {
        return RNCNodeType.Namespaces;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setPrefix(int start, int end) {
        this.prefixStart = start;
        this.prefixEnd = end;
    }

    public String getPrefix() {
        if (prefixStart == -1) {
            return null;
        }
        RNCDocument doc = getOwnerDocument();
        return doc != null ? doc.getText(prefixStart, prefixEnd) : null;
    }

    public int getPrefixStart() {
        return prefixStart;
    }

    public int getPrefixEnd() {
        return prefixEnd;
    }

    public void setUri(int start, int end) {
        this.uriStart = start;
        this.uriEnd = end;
    }

    public String getUri() {
        if (uriStart == -1) {
            return null;
        }
        RNCDocument doc = getOwnerDocument();
        if (doc == null) {
            return null;
        }
        // Strip surrounding quotes, one or three on each side.
        return RNCPositionUtils.stripQuotes(doc.getText(uriStart, uriEnd));
    }

    public int getUriStart() {
        return uriStart;
    }

    public int getUriEnd() {
        return uriEnd;
    }
}
