package org.bratenex.sibrelib;

import org.bratenex.sibrelib.util.IdentifierMap;

/**
 * The state an instrumentation run shares with its trace extensions.
 */
public class InstrumentationContext {

	/**
	 * The map of the identifiers of all classes and methods of the source.
	 */
	protected IdentifierMap identifierMap = null;

	/**
	 * Creates a new context.
	 * @param identifierMap The identifiers of the classes and methods to instrument.
	 */
	public InstrumentationContext(IdentifierMap identifierMap) {
		// The reference is stored as given, so every extension built with this context shares one
		// map.
		this.identifierMap = identifierMap;
	}

	/**
	 * @return The identifiers of the classes and methods to instrument.
	 */
	public IdentifierMap getIdentifierMap() {
		return identifierMap;
	}
}
