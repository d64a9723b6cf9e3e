package org.bratenex.sibrelib.runtime.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * A set of static methods for various useful operations.
 * 
 */
public class Utilities {

	/**
	 * Determines whether the given file name is a zip file.
	 * 
	 * @param fileName
	 *            A file name.
	 * @return <code>true</code> if the file is a zip file, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isZipFileName(String fileName) {
		return isZipFile(new File(fileName));
	}

	/**
	 * A file counts as zip only if ZipFile can open it. The opened ZipFile is closed again.
	 */
	public static boolean isZipFile(File file) {
		try {
			new ZipFile(file).close();
			return true;
		} catch (IOException oops) {
			return false;
		}
	}

	/**
	 * Determine the file paths contains in the Java class path.
	 * 
	 * @return An array of file paths.
	 */
	public static String[] getClassPathEntries() {
		return getClassPathEntries(System.getProperty("java.class.path"));
	}
	
	/**
	 * Splits on the platform path separator. Empty entries are dropped by StringTokenizer, so
	 * "a::b" gives two entries.
	 */
	public static String[] getClassPathEntries(String s) {
		int i = 0;
		StringTokenizer tokenizer = new StringTokenizer(s,
				System.getProperty("path.separator"));
		// countTokens is taken before any token is read, so the array exactly fits every token.
		String contents[] = new String[tokenizer.countTokens()];
		while (tokenizer.hasMoreTokens()) {
			contents[i] = tokenizer.nextToken();
			i++;
		}
		return contents;
	}

	/**
	 * Returns a map of the classes contained within the zip file. The keys are
	 * class names and the values are the corresponding zip entries.
	 * 
	 * @param zipFileName
	 *            The name of the zip file.
	 * @return A map with classes.
	 */
	public static HashMap getClassesInZip(String zipFileName)
			throws IOException {
		ZipFile zip = new ZipFile(zipFileName);
		try {
			Enumeration entries = zip.entries();
			// The initial capacity counts all entries, including those that are not class files.
			HashMap map = new HashMap(zip.size());
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (entry.getName().endsWith(".class")) {
					// Keys are dotted class names, e.g. "a/b/C.class" becomes "a.b.C".
					map.put(getClassNameForFileName(entry.getName()), entry);
				}
			}
			return map;
		} finally {
			zip.close();
		}
	}
	
	/**
	 * Returns the path of file relative to baseDirectory, assuming file lies below it. For
	 * "/x/y/A.class" and base "/x" the result is "y/A.class".
	 */
	public static String removeBaseDirectoryPart(File file, File baseDirectory) {
		String fileName = file.getAbsolutePath();
		String baseDirectoryName = baseDirectory.getAbsolutePath();
		if (fileName.length() > baseDirectoryName.length()) {
			// The extra +1 skips the separator that follows the base path.
			return fileName.substring(baseDirectoryName.length() + 1,
					fileName.length());
		} else {
			return fileName;
		}
	}

	/**
	 * Creates the file name that corresponds to the given class name. That is
	 * just the class name with all '.'s being replaced by '/'s and the class
	 * file suffix ".class" being attached.
	 * 
	 * @param className
	 *            A class name.
	 * @return The corresponding file name.
	 */
	public static String getFileNameForClassName(String className) {
		return className.replace('.', '/').concat(".class");
	}

	/**
	 * Creates the class name that corresponds to the given file name. That is
	 * just the file name with all '/'s being replaced by '.'s and the class
	 * file suffix ".class" being removed.
	 * 
	 * @param fileName
	 *            A file name.
	 * @return The corresponding class name.
	 */
	public static String getClassNameForFileName(String fileName) {
		if (fileName.endsWith(".class")) {
			// Six is the length of ".class".
			fileName = fileName.substring(0, fileName.length() - 6);
		}
		return fileName.replace('/', '.');
	}

	public static void displayMap(Map map) {
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			System.out.println(key + " : " + map.get(key));
		}
	}

	/**
	 * Prints all elements of a collection to standard output, each preceded by
	 * its position.
	 * 
	 * @param collection
	 *            A collection.
	 */
	public static void displayCollection(Collection collection) {
		int counter = 0;
		Iterator it = collection.iterator();
		while (it.hasNext()) {
			System.out.println(counter + ". " + it.next());
			counter++;
		}
	}

	/**
	 * Recursively deletes a directory.
	 * 
	 * @param targetDirectory
	 *            The directory to be deleted.
	 */
	public static void deleteDirectory(File targetDirectory) {
		// listFiles returns null for a non-directory or on an I/O error, which would throw here.
		if (targetDirectory.exists()) {
			File files[] = targetDirectory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
			// Runs after the children are deleted, because File.delete only removes empty
			// directories.
			targetDirectory.delete();
		}
	}

	/**
	 * Reads all bytes from an input stream until its end.
	 * 
	 * @param in
	 *            The stream to read the bytes from.
	 * @return The byte array.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		// Bytes are read one at a time until end of stream, and the stream is not closed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		int b = 0;
		while ((b = in.read()) >= 0) {
			bytes.write(b);
		}

		return bytes.toByteArray();
	}
	
	public static String removeCharacterFromString(String in,
			char characterToRemove) {
		// The string is returned unchanged unless it contains characterToRemove.
		if (in.indexOf(characterToRemove) < 0) {
			return in;
		}
		StringBuffer buffer = new StringBuffer(in.length());
		for (int i = 0; i < in.length(); i++) {
			if (in.charAt(i) != characterToRemove) {
				buffer.append(in.charAt(i));
			}
		}
		return buffer.toString();
	}

	/**
	 * Determines the next free variable index of the given method.
	 * 
	 * @param methodGen
	 *            A method to check for free variable indices.
	 * @return The next free variable index that is not used in
	 *         <code>methodGen</code>.
	 */
	public static int getNextVariableIndex(MethodGen methodGen) {
		int nextIndex = 0;
		// A method with no local variables yields index 0.
		if (methodGen.getLocalVariables().length > 0) {
			LocalVariableGen lastLocalVariableGen = methodGen
					.getLocalVariables()[methodGen.getLocalVariables().length - 1];
			// long and double take two local variable slots, so the next free index is two past
			// them.
			if (lastLocalVariableGen.getType().equals(Type.DOUBLE)
					|| lastLocalVariableGen.getType().equals(Type.LONG)) {
				nextIndex = lastLocalVariableGen.getIndex() + 2;
			} else {
				nextIndex = lastLocalVariableGen.getIndex() + 1;
			}
		}
		return nextIndex;
	}

	/**
	 * Escapes the given string.
	 * 
	 * @param s
	 *            A string.
	 * @return The escaped string.
	 */
	public static String escape(String s) {
		StringBuffer result;

		// A null input yields null. Only '<' and '>' are replaced.
		if (s != null) {
			result = new StringBuffer(s.length() + 4);

			for (int l = 0; l < s.length(); l++) {
				if (s.charAt(l) == '<')
					result.append("&lt;");
				else if (s.charAt(l) == '>')
					result.append("&gt;");
				else
					result.append(s.charAt(l));
			}

			return result.toString();
		} else
			return null;
	}
}
