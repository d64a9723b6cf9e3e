package org.bratenex.sibrelib.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bratenex.sibrelib.runtime.util.Utilities;

/**
 * Container for class bytes. The bytes can be set and get. They are deleted
 * when they are not needed anymore to save memory.
 * 
 */
public class DirectoryClassFile extends ClassFile {

	private File sourceFile;

	/**
	 * Creates a new file for storing the bytes of some class.
	 * 
	 * @param className
	 *            The fully-qualified dotted name of the class (e.g.,
	 *            "java.lang.String").
	 * @param sourceFile
	 *            The file the bytes of the class are read from on demand.
	 */
	public DirectoryClassFile(String className, File sourceFile) {
		super(className, null);
		this.sourceFile = sourceFile;
	}

	/**
	 * Reads lazily from sourceFile and caches the result until classBytes is cleared.
	 */
	public byte[] getClassBytes() {
		if (classBytes != null) {
			return classBytes;
		} else {
			try {
				classBytes = Utilities
						.readAllBytes(new FileInputStream(sourceFile));
			} catch (IOException oops) {
				// I/O failure becomes an unchecked exception that carries only the exception type
				// and message.
				throw new RuntimeException(oops.getClass().getName() + ": "
						+ oops.getMessage());
			}
			return classBytes;
		}
	}
}
