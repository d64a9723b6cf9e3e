package org.bratenex.sibrelib.source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bratenex.sibrelib.runtime.util.Utilities;

/**
 * This class provides classes from a jar file.
 * 
 */
public class JarSource extends ClassFileSource {

	/**
	 * Zip file containing the classes.
	 */
	private ZipFile zipFile = null;

	/**
	 * Map holding the zip entry of a class for a given class name.
	 */
	private HashMap classesInZip = null;

	private File destination = null;

	/**
	 * Creates an instance based on the given zip file.
	 * 
	 * @param zipFile
	 *            A zip file containing class files.
	 * @throws IOException
	 *             if I/O related problems occur.
	 */
	public JarSource(ZipFile zipFile, File destination) throws IOException {
		this.zipFile = zipFile;
		this.destination = destination;
		classesInZip = Utilities.getClassesInZip(zipFile.getName());
	}

	/**
	 * Stores the modified version of this archive.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public void saveModifiedVersion() throws IOException {
		// Rewrites every entry of the original archive. Only class entries cached in
		// classesCreated may be replaced.
		OutputStream out = null;
		try {
			out = new FileOutputStream(destination);
			ZipOutputStream zout = new ZipOutputStream(out);
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				byte[] bytes = null;
				ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				if (zipEntry.getName().endsWith(".class")) {
					ClassFile classFile = (ClassFile) classesCreated
							.get(Utilities.getClassNameForFileName(zipEntry
									.getName()));
					if (classFile != null) {
						if (classFile.isModified()) {
							bytes = classFile.getModifiedClassBytes();
						} else {
							bytes = classFile.getClassBytes();
						}
					} else {
						bytes = Utilities.readAllBytes(zipFile
								.getInputStream(zipEntry));
					}
				} else {
					bytes = Utilities.readAllBytes(zipFile
							.getInputStream(zipEntry));
				}
				// New entries copy only the name. Timestamps, comments and compression settings of
				// the original are not carried over.
				zout.putNextEntry(new ZipEntry(zipEntry.getName()));
				zout.write(bytes);
			}
			// finish writes the central directory. Closing out alone would leave a truncated
			// archive.
			zout.finish();
		} finally {
			if (out != null) {
				try {
					// Closing the underlying stream, not zout, is enough here because finish has
					// already flushed the zip data.
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Returns the file name of the zip file.
	 * 
	 * @see org.bratenex.sibrelib.source.ClassFileSource#getClassPath()
	 */
	public String getClassPath() {
		return zipFile.getName();
	}

	/**
	 * Creates a dummy class loader that provides the content of the zip file.
	 * 
	 * @see org.bratenex.sibrelib.source.ClassFileSource#createBCELClassLoader()
	 * @see org.bratenex.sibrelib.source.BCELClassLoader
	 */
	public ClassLoader createBCELClassLoader() {
		return new BCELClassLoader(this);
	}

	protected ClassFile findClassFile(String className)
			throws NoSuchElementException, IOException {
		if (classesInZip.containsKey(className)) {
			ZipEntry zipEntry = (ZipEntry) classesInZip.get(className);
			// Bytes are read eagerly into a plain ClassFile, so clearing them later loses the
			// class contents.
			return new ClassFile(className, Utilities
					.readAllBytes(zipFile.getInputStream(zipEntry)));
		} else {
			throw new NoSuchElementException("Zip file " + zipFile.getName()
					+ " does not contain class " + className);
		}
	}

	/**
	 * Provide an iterator for reading the zip file's content.
	 * 
	 * @return An iterator which returns objects of type <code>ClassFile</code>.
	 */
	public Iterator getClassIterator() {
		return new ClassFileIterator(classesInZip.keySet().iterator());
	}

	public void saveClassFileToDestination(ClassFile classFile) {
	}
}
