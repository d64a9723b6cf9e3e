package org.bratenex.util.asm;

/**
 * Identifies a field by its class, name and type descriptor; the string form
 * is "className#fieldName#typeDescriptor".
 */
public class FieldIdentifier {

    /** The internal name of the class that declares the field. */
    private String className;

    /** The name of the field. */
    private String fieldName;

    /** The type descriptor of the field, such as "I" or "Ljava/lang/String;". */
    private String typeDescriptor;

    /**
     * @param className The internal name of the class.
     * @param fieldName The name of the field.
     * @param typeDescriptor The type descriptor of the field.
     */
    public FieldIdentifier(final String className, final String fieldName,
            final String typeDescriptor) {
        // Null parts print as "null" in toString. A null descriptor makes isComplexType throw
        // NullPointerException.
        this.className = className;
        this.fieldName = fieldName;
        this.typeDescriptor = typeDescriptor;
    }

    /**
     * @return True if the field holds a reference: an object or an array.
     */
    public boolean isComplexType() {
        // Primitive descriptors are single letters. For example, "[I" and "Ljava/lang/Object;"
        // give true, while "J" gives false.
        return this.typeDescriptor.startsWith("L")
                || this.typeDescriptor.startsWith("[");
    }

    /**
     * Reads the string form written by {@link #toString()}.
     *
     * @param identifier The string form.
     * @return The field identifier.
     */
    public static FieldIdentifier parseIdentifierFromString(final String identifier) {
        // With limit 3, the descriptor part keeps any further '#' characters. For example,
        // "a/B#x#I" splits into "a/B", "x" and "I". A string with fewer than two '#' characters
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = identifier.split("#", 3);
        return new FieldIdentifier(parts[0], parts[1], parts[2]);
    }

    @Override
    public String toString() {
        return this.className + "#" + this.fieldName + "#" + this.typeDescriptor;
    }

    @Override
    public boolean equals(final Object object) {
        // Equality compares the joined string, so identifiers whose parts join to the same text
        // are equal.
        return object instanceof FieldIdentifier
                && toString().equals(object.toString());
    }

    @Override
    public int hashCode() {
        // Matches equals because both use toString. The string is rebuilt on every call.
        return toString().hashCode();
    }
}
