package org.bratenex.sibrelib.source;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An abstract superclass for sources of classes. A source of classes provides
 * class bytes, a class path (i.e. a list of directories and zip or jar files
 * containing the classes a class depends on), etc.
 * 
 */
public abstract class ClassFileSource {
	
	/**
	 * Cache for classes created. Maps class names to <code>ClassFile</code>.
	 */
	protected Hashtable classesCreated = null;
	
	/**
	 * Creates a new source of classes.
	 *  
	 */
	public ClassFileSource() {
		classesCreated = new Hashtable();
	}

	/**
	 * Creates a BCEL class loader that can be used to load the classes provided
	 * by this source.
	 * 
	 * @return A BCEL class loader.
	 */
	public abstract ClassLoader createBCELClassLoader();

	/**
	 * Provides an iterator for reading all classes provided by this source.
	 * 
	 * @return An iterator which returns objects of type <code>ClassFile</code>.
	 */
	public abstract Iterator getClassIterator();
	
	public abstract void saveClassFileToDestination(ClassFile classFile) throws IOException;

	/**
	 * Stores the modified version of this archive.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public abstract void saveModifiedVersion() throws IOException;

	/**
	 * Returns the class path that is based on this class source.
	 * 
	 * @return The class path.
	 */
	public abstract String getClassPath();

	/**
	 * Locates and reads the file for a given class.
	 * 
	 * @param className
	 *            The fully dotted name of the class to read (such as
	 *            "java.lang.Object").
	 * @return The class file of the class.
	 * @throws NoSuchElementException
	 *             if the class could not be located.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	protected abstract ClassFile findClassFile(String className)
			throws NoSuchElementException, IOException;
	
	
	/**
	 * Results are cached by class name. An entry found by findClassFile is stored under the name
	 * it reports itself.
	 */
	public ClassFile getClassForName(String className) throws NoSuchElementException, IOException {
		ClassFile result = null;
	
		if ( classesCreated.containsKey(className) ) {
			result = (ClassFile) classesCreated.get(className);
		} else {
			result = findClassFile(className);
			// findClassFile must not return null, or this line throws.
			classesCreated.put(result.getClassName(), result);
		}
		
		return result;
	}

	/**
	 * An iterator reading class files for a sequence of class names, using
	 * and filling the cache of the enclosing source.
	 * 
	 */
	protected class ClassFileIterator implements Iterator {

		private Iterator iterator = null;

		/**
		 * Create a new instance reading the class files for the class names
		 * returned by the given iterator.
		 * 
		 */
		public ClassFileIterator(Iterator iterator) {
			this.iterator = iterator;
		}

		/**
		 * Reads the next class file.
		 * 
		 * @return An object of type <code>ClassFile</code>.
		 * @see java.util.Iterator#next()
		 */
		public Object next() {
			// Shares the cache of the enclosing source, so iterating and getClassForName return
			// the same ClassFile instances.
			String className = iterator.next().toString();
			
			if ( classesCreated.containsKey(className) ) {
				return (ClassFile) classesCreated.get(className);
			} else {
				try {
					ClassFile classFile = findClassFile(className);
					classesCreated.put(className, classFile);
					return classFile;
				} catch (IOException oops) {
					// An IOException is rethrown as a NoSuchElementException because Iterator.next
					// cannot throw checked exceptions.
					throw new NoSuchElementException(
							"Unable to read zip file entry: "
									+ oops.getMessage());
				}
			}
		}

		/**
		 * Checks if there are remaining class file entries to be read.
		 */
		public boolean hasNext() {
			return iterator.hasNext();
		}

		/**
		 * JarClassIterator does not support remove.
		 * 
		 */
		public void remove() {
			throw new UnsupportedOperationException(
					"JarClassIterator does not support remove");
		}
	}
}
