package org.eclipse.lemminx.extensions.index;

/**
 * Immutable record of a single grammar reference found in an XML file.
 * Captures the raw reference string (e.g. a file path from
 * {@code schemaLocation}) and its location within the source document.
 */
public final class GrammarReference {

    /**
     * Kind of XML grammar reference.
     */
    public enum Kind {
        /** href in xml-model processing instruction. */
        XML_MODEL_HREF,
        /** location in a schemaLocation attribute. */
        SCHEMA_LOCATION,
        /** value of a noNamespaceSchemaLocation attribute. */
        NO_NS_SCHEMA_LOCATION,
        /** System ID in DOCTYPE declaration. */
        DOCTYPE_SYSTEM,
        /** Public ID in DOCTYPE declaration. */
        DOCTYPE_PUBLIC,
        /** value of include/import schemaLocation attribute (XSD). */
        INCLUDE_SCHEMA_LOCATION,
        /** href/location attribute referencing an external file. */
        HREF,
        /** Catalog URI in an XML catalog file. */
        CATALOG_URI,
        /** Namespace URI from an xmlns declaration or a schemaLocation pair. */
        NAMESPACE_DECL
    }

    /**
     * Absolute char index into the whole text where the value starts, after any opening quote.
     */
    private final int offset;
    private final int line;
    private final int startChar;
    /**
     * startChar plus the raw source length. For "a&amp;b", endChar - startChar is 7 while value()
     * has 3 chars.
     */
    private final int endChar;
    private final String value;
    private final Kind kind;

    /**
     * No validation is done. Line and columns are taken as given, and the range is assumed to lie
     * on one line.
     */
    public GrammarReference(int offset, int line, int startChar, int endChar,
            String value, Kind kind) {
        this.offset = offset;
        this.line = line;
        this.startChar = startChar;
        this.endChar = endChar;
        this.value = value;
        this.kind = kind;
    }

    /**
     * @return offset of the reference value within the file text.
     */
    public int offset() {
        return offset;
    }

    /**
     * @return line number (0-based) of the reference.
     */
    public int line() {
        return line;
    }

    /**
     * @return start character offset (0-based) within the line.
     */
    public int startChar() {
        return startChar;
    }

    /**
     * @return end character offset (0-based, exclusive) within the line.
     */
    public int endChar() {
        return endChar;
    }

    /**
     * @return length of the reference value text.
     */
    public int length() {
        // This is the source span, which is longer than value().length() when entities were
        // decoded.
        return endChar - startChar;
    }

    /**
     * @return the raw reference string (e.g. a file path or URI).
     */
    public String value() {
        return value;
    }

    /**
     * @return kind of grammar reference (XML model, schemaLocation, DOCTYPE, etc).
     */
    public Kind kind() {
        return kind;
    }
}
