/*
 * Treats every .zip or .jar file in one directory as a separate JarSource and presents them as a
 * single class source. Each jar's output goes to a file with the same name in the target
 * directory. Iteration chains the jars' own iterators, lookups try the jars in list order, and
 * saving rewrites each jar into a freshly cleared target directory. Each JarSource keeps its own
 * cache, and its saveModifiedVersion reads that cache. So a class must be fetched through this
 * source for its modifications to reach the output jar.
 */
package org.bratenex.sibrelib.source;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.bratenex.sibrelib.runtime.util.Utilities;
import org.bratenex.sibrelib.util.MultipleIteratorIterator;

public class JarDirectorySource extends ClassFileSource {

	protected File jarDirectory = null;

	protected File targetDirectory = null;

	protected Vector jarFiles = null;

	protected FileFilter jarFilter = new JarFilter();

	public JarDirectorySource(File jarDirectory, File targetDirectory)
			throws IOException {
		this.jarDirectory = jarDirectory;
		// This must be set before openJarDirectory runs, because the output file name of each jar
		// is built from it.
		this.targetDirectory = targetDirectory;
		this.jarFiles = openJarDirectory(jarDirectory);
	}

	public String getClassPath() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < jarFiles.size(); i++) {
			JarSource jarSource = (JarSource) jarFiles.get(i);
			sb.append(jarSource.getClassPath());
			if (i != jarFiles.size() - 1) {
				sb.append(File.pathSeparatorChar);
			}
		}
		return sb.toString();
	}

	private Vector openJarDirectory(File jarDirectory) throws IOException {
		// Selection is by name suffix only, and the match is case-sensitive.
		File jars[] = jarDirectory.listFiles(jarFilter);
		Vector result = new Vector(10);
		for (int i = 0; i < jars.length; i++) {
			JarSource jarSource = new JarSource(new ZipFile(jars[i]), new File(
							targetDirectory.getAbsolutePath()
								+ File.separatorChar + jars[i].getName()));
			result.add(jarSource);
		}

		return result;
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

	public Iterator getClassIterator() {
		Vector iteratorVector = new Vector(jarFiles.size());
		for (int i = 0; i < jarFiles.size(); i++) {
			JarSource jarSource = (JarSource) jarFiles.get(i);
			iteratorVector.add(jarSource.getClassIterator());
		}
		// The jars' ClassFileIterators fill each jar's own cache, so changes made to the returned
		// objects are picked up when that jar is saved.
		return new MultipleIteratorIterator(iteratorVector);
	}

	public void saveModifiedVersion() throws IOException {
		// The whole target directory is deleted first, so anything else stored there is lost.
		if (targetDirectory.exists()) {
			Utilities.deleteDirectory(targetDirectory);
		}
		targetDirectory.mkdirs();
		for (int i = 0; i < jarFiles.size(); i++) {
			((JarSource) jarFiles.get(i)).saveModifiedVersion();
		}
	}

	protected ClassFile findClassFile(String className)
			throws NoSuchElementException, IOException {
		int currentIndex = 0;
		while (currentIndex < jarFiles.size()) {
			JarSource jarSource = (JarSource) jarFiles.get(currentIndex);
			try {
				// The first jar that holds the class wins, and later jars with the same class are
				// never consulted. If no jar matches, including when the directory held no jars,
				// the loop ends and NoSuchElementException is thrown.
				return jarSource.getClassForName(className);
			} catch (NoSuchElementException oops) {
				currentIndex++;
			}
		}
		throw new NoSuchElementException();
	}

	public void saveClassFileToDestination(ClassFile classFile) {
	}

	protected static class JarFilter implements FileFilter {
		public boolean accept(File file) {
			if (!file.getName().endsWith(".zip")
					&& !file.getName().endsWith(".jar")) {
				return false;
			} else {
				return true;
			}
		}
	}
}
