/*
 * Supplies class files from a directory tree and writes them, possibly modified, to a target
 * directory. The constructor walks the tree once to collect dotted class names. getClassIterator
 * and getClassForName turn those names into ClassFile objects through the inherited cache, and
 * findClassFile creates DirectoryClassFile objects that read their bytes only when first asked.
 * saveModifiedVersion copies the whole tree to the target and writes modified bytes for classes
 * found in the cache. For a change to be written, the class must have gone through that cache
 * before saving.
 */
package org.bratenex.sibrelib.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bratenex.sibrelib.runtime.util.Utilities;

/**
 * This class provides classes from directory.
 * 
 */
public class DirectorySource extends ClassFileSource {

	/**
	 * The directory in which the class files reside.
	 */
	private File directory = null;

	/**
	 * Where saveModifiedVersion and saveClassFileToDestination write their output; it may be the
	 * same directory as the source.
	 */
	private File targetDirectory = null;

	/**
	 * Dotted names of every .class file found under the directory when the source was built;
	 * getClassIterator walks this set.
	 */
	private HashSet classNames = null;

	/**
	 * Creates an instance based on the given directory.
	 * 
	 * @param directory
	 *            The directory in which the class files reside.
	 * @throws IOException
	 */
	public DirectorySource(File directory, File targetDirectory)
			throws IOException {
		this.directory = directory;
		this.targetDirectory = targetDirectory;
		this.classNames = new HashSet();
		// The name set is filled only here, so class files added to the directory later are not
		// iterated.
		findClassNames(directory);
	}

	private void findClassNames(File currentDir) {
		File files[] = currentDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				findClassNames(files[i]);
			} else {
				if (files[i].getName().endsWith(".class")) {
					// The base directory is stripped before conversion, so /base/com/x/Y.class
					// becomes com/x/Y.class and then com.x.Y.
					classNames.add(Utilities.getClassNameForFileName(Utilities
							.removeBaseDirectoryPart(files[i], directory)));
				}
			}
		}
	}

	/**
	 * Returns the directory in which the class files reside.
	 * 
	 * @see org.bratenex.sibrelib.source.ClassFileSource#getClassPath()
	 */
	public String getClassPath() {
		return directory.getAbsolutePath();
	}

	/**
	 * Stores the modified version of this directory.
	 * 
	 * @throws IOException
	 *             if the directory cannot be updated.
	 */
	public void saveModifiedVersion() throws IOException {
		// The target is cleared only when it differs from the source, so saving in place never
		// deletes the classes being saved.
		if (targetDirectory.exists() && !targetDirectory.equals(directory)) {
			Utilities.deleteDirectory(targetDirectory);
		}
		targetDirectory.mkdirs();
		copyDirectory(directory, targetDirectory);
	}

	private void copyDirectory(File sourceDirectory, File destDirectory)
			throws IOException {
		FileOutputStream out = null;

		// This branch runs unless the target is the very same File object as the source directory;
		// then the else branch below only rewrites modified classes in place.
		if (directory != this.targetDirectory) {
			File sourceFiles[] = sourceDirectory.listFiles();

			for (int i = 0; i < sourceFiles.length; i++) {
				if (sourceFiles[i].isDirectory()) {
					// Each subdirectory is recreated under the destination with the same relative
					// name before recursing into it.
					File destDir = new File(
							destDirectory.getAbsolutePath()
									+ File.separatorChar
									+ Utilities.removeBaseDirectoryPart(
											sourceFiles[i], sourceDirectory));
					destDir.mkdir();
					copyDirectory(sourceFiles[i], destDir);
				} else {
					byte[] bytes = null;
					if (sourceFiles[i].getName().endsWith(".class")) {
						// The path is made relative to the root directory, not the current
						// subdirectory, so the class name keeps its full package.
						String fileName = Utilities.removeBaseDirectoryPart(
								sourceFiles[i], directory);
						String className = Utilities
								.getClassNameForFileName(fileName);
						// Only classes already in the cache can carry modified bytes; all other
						// files are copied byte for byte from disk.
						if (classesCreated.containsKey(className)) {
							System.out.println("Classes created contains "
									+ className);
							ClassFile classFile = (ClassFile) classesCreated
									.get(className);
							if (classFile.isModified()) {
								System.out.println(className
										+ " is modified.");
								bytes = classFile.getModifiedClassBytes();
							} else {
								System.out
										.println(className
												+ " is NOT modified.");
								bytes = classFile.getClassBytes();
							}
						} else {
							bytes = Utilities
									.readAllBytes(new FileInputStream(
											sourceFiles[i]));
						}
					} else {
						bytes = Utilities.readAllBytes(new FileInputStream(
								sourceFiles[i]));
					}
					File destinationFile = new File(destDirectory
							.getAbsolutePath()
							+ File.separatorChar + sourceFiles[i].getName());
					try {
						out = new FileOutputStream(destinationFile);
						out.write(bytes);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException ignore) {
								// ignore
							}
						}
					}
				}
			}

		} else {
			File files[] = sourceDirectory.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					File destDir = new File(
							destDirectory.getAbsolutePath()
									+ File.separatorChar
									+ Utilities.removeBaseDirectoryPart(
											files[i], sourceDirectory));
					copyDirectory(files[i], destDir);
				} else {
					if (files[i].getName().endsWith(".class")) {
						String fileName = Utilities.removeBaseDirectoryPart(
								files[i], directory);
						String className = Utilities
								.getClassNameForFileName(fileName);
						// In place, classes that are not cached or not modified are left untouched
						// on disk.
						if (classesCreated.containsKey(className)) {
							ClassFile classFile = (ClassFile) classesCreated
									.get(className);
							if (classFile.isModified()) {
								// Source and target are the same: overwrite in place
								try {
									out = new FileOutputStream(files[i]);
									out.write(classFile.getModifiedClassBytes());
								} finally {
									if (out != null) {
										try {
											out.close();
										} catch (IOException ignore) {
											// ignore
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a dummy class loader that provides the content of the directory.
	 * 
	 * @see org.bratenex.sibrelib.source.ClassFileSource#createBCELClassLoader()
	 * @see org.bratenex.sibrelib.source.BCELClassLoader
	 */
	public ClassLoader createBCELClassLoader() {
		return new BCELClassLoader(this);
	}

	protected ClassFile findClassFile(String className)
			throws NoSuchElementException, IOException {
		String fileName = Utilities.getFileNameForClassName(className);
		// The class name becomes a relative path under the source root, for example a.B gives
		// root/a/B.class.
		File classFile = new File(directory.getAbsolutePath()
				+ File.separatorChar + fileName);
		if (!classFile.exists()) {
			throw new NoSuchElementException(
					"Unable to locate file for class " + className
							+ " in directory " + directory);
		} else {
			// The returned object holds only the file; its bytes are read when getClassBytes is
			// first called.
			return new DirectoryClassFile(Utilities
					.getClassNameForFileName(className), classFile);
		}
	}

	public Iterator getClassIterator() {
		return new ClassFileIterator(classNames.iterator());
	}

	public void saveClassFileToDestination(ClassFile classFile)
			throws IOException {
		FileOutputStream out = null;
		String fileName = Utilities.getFileNameForClassName(classFile
				.getClassName());
		File destinationFile = new File(targetDirectory.getAbsolutePath()
				+ File.separator + fileName);
		// Parent package directories are created on demand, so a class can be written before any
		// full-tree copy.
		File destDirectory = destinationFile.getParentFile();
		if (!destDirectory.exists()) {
			destDirectory.mkdirs();
		}
		
		// Unmodified classes are not written here.
		if (classFile.isModified()) {
			try {
				out = new FileOutputStream(destinationFile);
				out.write(classFile.getModifiedClassBytes());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignore) {
						// ignore
					}
				}
			}
		}
		
		// Both byte arrays are dropped to free memory; a DirectoryClassFile reloads its original
		// bytes from its source file if asked again.
		classFile.classBytes = null;
		classFile.modifiedClassBytes = null;
	}
}
