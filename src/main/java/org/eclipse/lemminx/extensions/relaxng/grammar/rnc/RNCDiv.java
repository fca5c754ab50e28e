/*
 * AST node for a div block that records where its body opens and closes. Both offsets stay -1
 * until their setters are called, so -1 means that position was never recorded.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

public class RNCDiv extends RNCNode {

    private int bodyOpenOffset = -1;
    private int bodyCloseOffset = -1;

    public RNCDiv(int start, int end) {
        super(start, end);
    }

    @Override
    public RNCNodeType getNodeType() {
        return RNCNodeType.Div;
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
