package org.bratenex.sibrelib.util;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

/**
 * This class overwrites the IdentifierMap in this sense, that it allows to add classes
 * the the map. When a new class is added, adequate ids are used for this new class.
 */
public class MutableIdentifierMap extends IdentifierMap {

	public MutableIdentifierMap() {
	}

	/**
	 * calculate the highest id and sets ist to idCounter.
	 */
	protected void calcMaxId() {
		// Starting from 0 means an empty map yields idCounter 1, and id 0 is then left unused.
		int maxId = 0;
		Iterator keyIterator = this.reverseMap.keySet().iterator();
		while(keyIterator.hasNext()) {
			maxId = Math.max(((Integer)keyIterator.next()).intValue(), maxId);
		}
		// New ids start after the highest id in use, so added entries cannot overwrite existing
		// reverse entries.
		this.idCounter = maxId + 1;
	}

	/**
	 * Counter for the number of classes and methods that exist.
	 */
	private int idCounter = 0;

	/**
	 * This class maps a mapping from Strings (classes) and MethodIdentifier
	 * objects to integers. The string values have to be the class names of the
	 * respective classes. MethodIdentifier objects have to be created filling in
	 * the class names.
	 *
	 * @param initialMap
	 *            See class description.
	 */
	public MutableIdentifierMap(HashMap initialMap) {
		super(initialMap);
		calcMaxId();
	}

	/**
	 * Creates a mutable IdentifierMap from an existing IdentifierMap(without copiein another reference).
	 * @param identifierMap
	 */
	public MutableIdentifierMap(IdentifierMap identifierMap) {
		// The protected field is passed through, but the super constructor copies its entries, so
		// the two maps do not share state.
		this(identifierMap.identifierMap);
	}


	/**
	 * adds the javaClass object and all its methods to the map.
	 * @param javaClass
	 */
	public synchronized void addClassAndMethods(JavaClass javaClass) {
		// This uses the same numbering scheme as the generator: one id for the class, followed by
		// consecutive ids for its methods.
		Integer key = new Integer(this.idCounter);
		this.reverseMap.put(key, javaClass.getClassName());
		// Adding a class that is already present replaces its forward ids, but the old ids stay in
		// the reverse map.
		this.identifierMap.put(javaClass.getClassName(), key);
		this.idCounter++;
		Method[] methods = javaClass.getMethods();
		for (int counter  = 0; counter < methods.length; counter++) {
			key = new Integer(this.idCounter);
			MethodIdentifier identifier = new MethodIdentifier(javaClass.getClassName(),
					methods[counter].getName(), methods[counter].getSignature());
			this.reverseMap.put(key, identifier);
			this.identifierMap.put(identifier, key);
			this.idCounter++;
		}
	}
}
