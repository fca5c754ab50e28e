/*
 * AST node for an include declaration that inherits the URI span and adds optional body offsets.
 * hasBody looks at the open offset alone, so -1 there means no body.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.HashSet;
import java.util.Set;

public class RNCInclude extends RNCFileReferenceNode {

    private int bodyOpenOffset = -1;
    private int bodyCloseOffset = -1;

    public RNCInclude(int start, int end) {
        super(start, end);
    }

    @Override
    public RNCNodeType getNodeType() {
        return RNCNodeType.Include;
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

    public boolean hasBody() {
        return bodyOpenOffset != -1;
    }

    /**
     * Gathers the names the body redefines from direct children only. Each named define adds its
     * name and a start declaration adds the literal "start", so a define named start and a start
     * block give the same entry.
     */
    public Set<String> getOverriddenNames() {
        Set<String> names = new HashSet<>();
        for (RNCNode child : getChildren()) {
            if (child instanceof RNCDefine) {
                String name = ((RNCDefine) child).getName();
                if (name != null) {
                    names.add(name);
                }
            } else if (child instanceof RNCStart) {
                names.add("start");
            }
        }
        return names;
    }
}
