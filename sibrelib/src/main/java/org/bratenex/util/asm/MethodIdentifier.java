package org.bratenex.util.asm;

import java.io.Serializable;

/**
 * Identifies a method by its class, name and descriptor; the string form is
 * "className#methodName#signature". The access flags are carried along but
 * take no part in equality, so an identifier read without them finds the
 * method.
 */
public class MethodIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The internal name of the class, such as "a/b/C". */
    private String className;

    /** The name of the method. */
    private String methodName;

    /** The descriptor of the method, such as "(I)V". */
    private String signature;

    /** The access flags of the method. */
    private int access;

    /**
     * @param className The internal name of the class.
     * @param methodName The name of the method.
     * @param signature The descriptor of the method.
     * @param access The access flags of the method.
     */
    public MethodIdentifier(final String className, final String methodName,
            final String signature, final int access) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
        this.access = access;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public String getSignature() {
        return this.signature;
    }

    public int getAccess() {
        return this.access;
    }

    /**
     * Reads the string form written by {@link #toString()}, without access
     * flags.
     *
     * @param identifier The string form.
     * @return The method identifier.
     */
    public static MethodIdentifier parseFromIdentifier(final String identifier) {
        // Access 0 is harmless for lookups because equality ignores access.
        return parseFromIdentifier(identifier, 0);
    }

    /**
     * Reads the string form written by {@link #toString()}.
     *
     * @param identifier The string form.
     * @param access The access flags of the method.
     * @return The method identifier.
     */
    public static MethodIdentifier parseFromIdentifier(final String identifier,
            final int access) {
        // The class name ends at the first '#' and the descriptor starts after the last, so any
        // '#' between them stays in the method name: "a/B#run#()V" gives "a/B", "run" and "()V". A
        // string without '#' makes substring throw.
        int first = identifier.indexOf('#');
        int last = identifier.lastIndexOf('#');
        return new MethodIdentifier(identifier.substring(0, first),
                identifier.substring(first + 1, last),
                identifier.substring(last + 1), access);
    }

    @Override
    public String toString() {
        return this.className + "#" + this.methodName + "#" + this.signature;
    }

    @Override
    public boolean equals(final Object object) {
        // Only the string form is compared, so two identifiers differing only in access are equal.
        return object instanceof MethodIdentifier
                && toString().equals(object.toString());
    }

    @Override
    public int hashCode() {
        // Built from the same string as equals, so equal identifiers hash alike.
        return toString().hashCode();
    }
}
