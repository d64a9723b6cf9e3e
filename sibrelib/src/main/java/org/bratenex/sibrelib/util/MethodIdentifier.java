package org.bratenex.sibrelib.util;

import java.io.Serializable;

/**
 * This object identifies a certain method within a class.
 */
public class MethodIdentifier implements Serializable {

	/**
	 * The name of the method.
	 */
	private String methodName = null;

	/**
	 * The complete signature of the method.
	 */
	private String signature = null;

	/**
	 * The class name of the method. This can contain a "$" to delimit inner
	 * classes. The package name doesn't exist when empty.
	 */
	private String className = null;

	/**
	 * Creates a new MethodIdentifier object.
	 * @param className
	 *            The class name of the method. This can contain a "$" to
	 *            delimit inner classes. The package name doesn't exist when
	 *            empty.
	 * @param methodName
	 *            The name of the method.
	 * @param signature
	 *            The complete signature of the method.
	 */
	public MethodIdentifier(String className, String methodName, String signature) {
		super();
		this.methodName = methodName;
		this.signature = signature;
		this.className = className;
	}

	/**
	 * This constructor parses the given method identifier string.
	 *
	 * @param methodIdentifier
	 *            The string to parse.
	 */
	public MethodIdentifier(String methodIdentifier) {
		parseMethodIdentifier(methodIdentifier);
	}

	/**
	 * This method parses the method identifier to initialise the member fields.
	 *
	 * @param methodIdentifier
	 *            The method identifier.
	 */
	private void parseMethodIdentifier(String methodIdentifier) {
		// This parsing form uses '.' before the method name, which differs from toString's '#'
		// format; a string that has no '.' or '(' makes substring throw.
		this.className = methodIdentifier.substring(0, methodIdentifier
				.lastIndexOf('.'));
		this.methodName = methodIdentifier.substring(methodIdentifier
				.lastIndexOf('.') + 1, methodIdentifier.indexOf('('));
		this.signature = methodIdentifier.substring(methodIdentifier
				.indexOf('('), methodIdentifier.length());
	}

	/**
	 * @return The class name of the method. This can contain a "$" to delimit
	 *         inner classes.
	 */
	public String getClassName() {
		return this.className;
	}

	/**
	 * @return The name of the method.
	 */
	public String getMethodName() {
		return this.methodName;
	}

	/**
	 * @return The complete signature of the method.
	 */
	public String getSignature() {
		return this.signature;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// hashCode and equals both go through toString, so identifiers with equal class, method
		// and signature are equal map keys.
		return this.toString().hashCode();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		// This compares the strings only, so any object whose toString produces the same text
		// counts as equal; a null argument throws NullPointerException.
		return this.toString().equals(object.toString());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.className + "#" + this.methodName + "#" + this.signature;
	}

	/**
	 * Creates a MethodIdentifier from a string representation, using toString
	 * from another respective MethodIdentifier.
	 * @param methodIdentifier The string to parse the identifier from.
	 * @return A new MethodIdentifier object.
	 * @see #toString()
	 */
	public static MethodIdentifier parseFromSerializedString(
			String methodIdentifier) {
		// The first '#' ends the class name and the last '#' starts the signature. For example,
		// "a.B#run#()V" gives "a.B", "run" and "()V".
		String className = methodIdentifier.substring(0, methodIdentifier
				.indexOf('#'));
		String methodName = methodIdentifier.substring(methodIdentifier
				.indexOf('#') + 1, methodIdentifier.lastIndexOf('#'));
		String signature = methodIdentifier.substring(methodIdentifier
				.lastIndexOf('#') + 1, methodIdentifier.length());

		return new MethodIdentifier(className, methodName, signature);
	}
}
