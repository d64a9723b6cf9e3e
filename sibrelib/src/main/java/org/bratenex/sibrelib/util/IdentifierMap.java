package org.bratenex.sibrelib.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.MethodGen;

/**
 * This class maps classes and methods to an integer value, to save
 * memory, and useful for map representations.
 */
public class IdentifierMap implements Serializable{

	/** The map that maps java class names and MethodIdentifier objects to Integer
	 * objects.
	 */
	protected HashMap identifierMap = null;

	/**
	 * The reverse map from Integers to methods and classes.
	 */
	protected HashMap reverseMap = null;

    /**
     * Creates empty IdentifierMap object.
     */
    public IdentifierMap() {
        this.identifierMap = new HashMap(1000);
        this.reverseMap = new HashMap(1000);
    }

	/**
	 * Creates an IdentifierMap from a given HashMap which maps method identifiers
	 * to integers.
	 * @param identifierMap The given HashMap.
	 */
	public IdentifierMap(HashMap identifierMap) {
        // Delegating first allocates both maps, so the reverse map built below is the only one
        // that is kept.
        this();
        // The entries are copied, so later changes to the caller's HashMap do not reach this
        // object.
        this.identifierMap.putAll(identifierMap);
        // The reverse map must be rebuilt from the copied entries; if two keys share one integer,
        // only one of them survives in the reverse map.
        this.reverseMap = createReverseMap(this.identifierMap);
	}


	/**
	 * This method creates a reverse map by inverting the given
	 * identifierMap which maps Strings and MethodIdentifier objects to
	 * Integers.
	 * @param identifierMap The given map.
	 * @return The reverse map.
	 */
	private HashMap createReverseMap(HashMap identifierMap) {
		HashMap result = new HashMap(identifierMap.size());
		Iterator scanner = identifierMap.keySet().iterator();
		while(scanner.hasNext()) {
			Object key = scanner.next();
			// Each integer value becomes a key here, so this inversion relies on the ids being
			// unique.
			result.put(identifierMap.get(key), key);
		}
		return result;
	}

	/**
	 * This method saves this object to disk, by saving the string
	 * representation of the idtentifierMap. To revert use the readFromFile
	 * function.
	 * @see {@link #readFromFile(String) readFromFile}
	 * @param fileName The file to save the map.
	 * @throws IOException If some problem occur, while writing to disk.
	 */
	public void saveIdentifierMap(String fileName) throws IOException {
		FileWriter writer = null;
		Iterator keyIterator =  null;
			try {
				writer = new FileWriter(fileName);
				keyIterator = this.identifierMap.keySet().iterator();
				while(keyIterator.hasNext()) {
					Object key = keyIterator.next();
					// Class names are stored as Strings and methods as MethodIdentifier objects,
					// and the leading tag tells readFromFile which kind to rebuild.
					if (key instanceof String) {
						writer.write("C " + key + " " + this.identifierMap.get(key) + "\n");
					} else {
						// The line is tag, entity, id separated by single spaces, so an entity
						// must not contain whitespace or readFromFile would read the wrong token
						// as the id.
						writer.write("M " + key.toString() + " " + this.identifierMap.get(key) + "\n");
					}
				}
				writer.flush();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						//happily ignore...
					}
				}
			}
	}

	/**
	 * This method returns the IdentifierMap as saved by the
	 * saveIdentifierMap method.
	 * @param fileName The name of the file where the mapping is saved.
	 * @return The mapping, as saved in the file.
	 * @throws IOException If something goes wrong, while reading the file.
	 * @see #saveIdentifierMap(String)
	 */
	public static IdentifierMap readFromFile(String fileName) throws IOException {
		FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(fileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
				String currentLine = null;
				HashMap initialMap = new HashMap();
				while((currentLine = reader.readLine()) != null) {
					StringTokenizer tokenizer = new StringTokenizer(currentLine);
					// This skips the one-letter tag; a blank or short line makes nextToken throw
					// NoSuchElementException.
					tokenizer.nextToken();
					String entity = tokenizer.nextToken();
					// A non-numeric id makes this throw NumberFormatException, which propagates
					// out as an unchecked exception.
					Integer identifier = new Integer(tokenizer.nextToken());
					// Any line that does not start with "C" is treated as a method entry.
					if (currentLine.startsWith("C")) {
						initialMap.put(entity, identifier);
					} else {
						// The entity has the form class#method#signature as written by
						// MethodIdentifier.toString.
						initialMap.put(MethodIdentifier.parseFromSerializedString(entity), identifier);
					}
				}
				return new IdentifierMap(initialMap);
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						//happily ignore...
					}
				}
			}
	}

	/**
	 * This method returns the MethodIdentifier for a given integer id.
	 * @param methodId The id for the method.
	 * @return The MethodIdentifier for the method with the given id.
	 */
	public MethodIdentifier getMethodIdentifier(int methodId) {
		// Returns null for an unknown id; the cast throws ClassCastException if the id belongs to
		// a class.
		return (MethodIdentifier) reverseMap.get(new Integer(methodId));
	}

	/**
	 * This method returns the class name for a given integer id.
	 * @param classId The id for the class.
	 * @return The className for the class with the given id.
	 */
	public String getClassName(int classId) {
		// Returns null for an unknown id; the cast throws ClassCastException if the id belongs to
		// a method.
		return (String) reverseMap.get(new Integer(classId));
	}
	
	/**
	 * This method returns true when the given id is an identifier for a class,
	 * false otherwise.
	 * @param id The id to check.
	 * @return true when the given id is an identifier for a class, false otherwise.
	 */
	public boolean isClassIdentifier(int id) {
		// An unknown id yields false, because null is never an instance of String.
		return reverseMap.get(new Integer(id)) instanceof String;
	}
	
	/**
	 * This method returns true when the given id is an identifier for a method,
	 * false otherwise.
	 * @param id The id to check.
	 * @return true when the given id is an identifier for a method, false otherwise.
	 */
	public boolean isMethodIdentifier(int id) {
		return reverseMap.get(new Integer(id)) instanceof MethodIdentifier;
	}
	
	/**
	 * This method returns the identifier which is used inside the graph for the given method.
	 * @param methodIdentifier The method to look up
	 * @return The identifier for the given method.
	 * @throws NoSuchElementException If the given methodIdentifier is not
	 * not found.
	 */
	public int getIdentifier(MethodIdentifier methodIdentifier) throws NoSuchElementException {
		return lookupIdentifier(methodIdentifier);
	}

	/**
	 * This method returns the identifier which is used inside the graph for the given method.
	 * @param className The full name (empty package also counts) of the class in which the method can be found.
	 * @param methodName The name of the method, like "methodName".
	 * @param signature The signature of the method, like "(ILjava/lang/String;)V"
	 * @return The identifier for the given method.
	 * @throws NoSuchElementException If the given class, method and or signature is not
	 * not found.
	 */
	public int getIdentifier(String className, String methodName, String signature) throws NoSuchElementException {
		return lookupIdentifier(new MethodIdentifier(className, methodName, signature));
	}
	
	/**
	 * This method returns the identifier which is used inside the graph for the given method.
	 * @param javaClass The JavaClass object which describes the containing class.
	 * @param methodGenerator The methodGenrator object which describes the method to get the identifier for.
	 * @return The identifier for the given method.
	 * @throws NoSuchElementException If javaClass or methodGeneraor cannot be found.
	 */
	public int getIdentifier(JavaClass javaClass, MethodGen methodGenerator) {
		// Class and method lookups share one map, so a class name and a method identifier can
		// never collide: their key types differ.
		return getIdentifier(javaClass.getClassName(), methodGenerator.getName(), methodGenerator.getSignature());
	}

	/**
	 * This method returns the identifier which is used inside the graph for the given method.
	 * @param javaClass The JavaClass object which describes the containing class.
	 * @param method The Method object which describes the method to get the identifier for.
	 * @return The identifier for the given method.
	 * @throws NoSuchElementException If javaClass or method cannot be found.
	 */
	public int getIdentifier(JavaClass javaClass, Method method) {
		return getIdentifier(javaClass.getClassName(), method.getName(), method.getSignature());
	}
	
	/**
	 * This method returns the identifier which is used inside the graph for the given class.
	 * @param className The name of the class.
	 * @return The identifier for the given class.
	 * @throws NoSuchElementException If the given class is not found.
	 */
	public int getIdentifier(String className) throws NoSuchElementException {
		return lookupIdentifier(className);
	}
	
	/**
	 * This method looks up the identifier used for methods and classes.
	 * @param key The key object to look up.
	 * @return The int identifier used to identifier the given type.
	 * @throws NoSuchElementException If the given key is not found.
	 */
	private int lookupIdentifier(Object key) throws NoSuchElementException {
		Integer result = (Integer) identifierMap.get(key);
		if (result != null) {
			return result.intValue();
		} else {
			// A null key that is not found makes key.toString() throw NullPointerException
			// instead.
			throw new NoSuchElementException(key.toString());
		}
	}

	/**
	 * This method returns all the mapped entities (class names and method identifiers).
	 * @return All the mapped entities.
	 */
	public Set getEntitySet() {
		// This returns the live key set, so removing from it also removes entries from the forward
		// map, but not from the reverse map.
		return this.identifierMap.keySet();
	}

	/**
	 * This method returns true, if the given element is contained in
	 * this object.
	 * @param element An element to check.
	 * @return True, if the given element is contained.
	 */
	public boolean containsIdentifierForElement(Object element) {
		return identifierMap.containsKey(element);
	}

	@Override
	public String toString() {
        StringBuffer result = new StringBuffer();
		Iterator scanner = identifierMap.keySet().iterator();
		while(scanner.hasNext()) {
            Object currentElement = scanner.next();
            result.append(currentElement + ":" + identifierMap.get(currentElement)
                    + "\n");
		}
        return result.toString();
	}

}
