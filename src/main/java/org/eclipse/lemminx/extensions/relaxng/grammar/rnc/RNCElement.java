/*
 * AST node for an element pattern that holds its name span and body offsets, each -1 until set.
 * getName reads the name text from the owner document's source over the half-open span, and
 * returns null when no name was set or there is no owner document.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

public class RNCElement extends RNCNode {

    private int nameStart = -1;
    private int nameEnd = -1;
    private int bodyOpenOffset = -1;
    private int bodyCloseOffset = -1;

    public RNCElement(int start, int end) {
        super(start, end);
    }

    @Override
    public RNCNodeType getNodeType() {
        return RNCNodeType.Element;
    }

    /**
     * nameEnd is an exclusive end, and no check is made that it is at or after nameStart.
     */
    public void setName(int nameStart, int nameEnd) {
        this.nameStart = nameStart;
        this.nameEnd = nameEnd;
    }

    public String getName() {
        if (nameStart == -1) {
            return null;
        }
        RNCDocument doc = getOwnerDocument();
        return doc != null ? doc.getText(nameStart, nameEnd) : null;
    }

    public int getNameStart() {
        return nameStart;
    }

    public int getNameEnd() {
        return nameEnd;
    }

    public int getBodyOpenOffset() {
        return bodyOpenOffset;
    }

    public void setBodyOpenOffset(int bodyOpenOffset) {
        this.bodyOpenOffset = bodyOpenOffset;
    }

    public int getBodyCloseOffset() {
        return bodyCloseOffset;
    }

    public void setBodyCloseOffset(int bodyCloseOffset) {
        this.bodyCloseOffset = bodyCloseOffset;
    }
}
