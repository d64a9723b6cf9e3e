package org.bratenex.sibrelib.source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Dummy class loader to be provided to BCEL to load those classes which are
 * provided by a <code>ClassFileSource</code>.
 * 
 * @see org.bratenex.sibrelib.source.ClassFileSource
 * 
 */
public class BCELClassLoader extends ClassLoader {

	private ClassFileSource source = null;

	private HashMap classFileMap = null;

	/**
	 * Creates a new dummy class loader.
	 * 
	 * @param source
	 *            A class file source.
	 */
	public BCELClassLoader(ClassFileSource source) {
		this.source = source;
		// Building the map reads every class from the source at construction time.
		Iterator classFileIterator = source.getClassIterator();
		this.classFileMap = getClassFileMap(classFileIterator);
	}

	/**
	 * Keys are slash paths ending in ".class", the form of name that getResourceAsStream receives.
	 */
	private HashMap getClassFileMap(Iterator classFileIterator) {
		HashMap result = new HashMap(1000);
		
		while ( classFileIterator.hasNext() ) {
			ClassFile classFile = (ClassFile) classFileIterator.next();
			result.put(classFile.getClassName().replace('.', '/')  + ".class", classFile);
		}
		
		return result;
	}

	/**
	 * Returns an input stream for the bytes of the named resource. If the
	 * source provides a class file for the name, its original bytes are
	 * returned; otherwise the resource is loaded by the class loader of this
	 * class.
	 * 
	 * @param name
	 *            the name of the resource.
	 * @return An input stream for bytes representing a class.
	 * 
	 */
	public InputStream getResourceAsStream(String name) {
		InputStream result = null;
		ClassFile classFile = (ClassFile) classFileMap.get(name);
		
		// Names not provided by the source fall back to the loader of this class. That may return
		// null.
		if ( classFile == null ) {
			result = this.getClass().getClassLoader().getResourceAsStream(name);
		} else {
			// The bytes are always the class bytes, never the modified bytes.
			byte[] bytes = classFile.getClassBytes();
			result = new ByteArrayInputStream(bytes);
		}
		
		return result;
	}
}
