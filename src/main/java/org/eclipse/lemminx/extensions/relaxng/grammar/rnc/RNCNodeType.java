package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * RELAX NG Compact Syntax node type.
 */
public enum RNCNodeType {

    /**
     * Kind reported by getNodeType, e.g. Start for RNCStart, Namespaces for RNCNamespaceDecl.
     */
    Start,
    Attribute,
    Element,
    Datatypes,
    Define,
    Div,
    Document,
    External,
    Include,
    Namespaces;
}
