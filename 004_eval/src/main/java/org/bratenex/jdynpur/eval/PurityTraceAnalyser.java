package org.bratenex.jdynpur.eval;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.asm.MethodIdentifierMapGenerator;

/**
 * PurityTraceAnalyser analyses the trace of a program execution and
 * determines which methods have been called during the execution and whether
 * they have been pure, impure or modified this during execution.
 * 
 */
public class PurityTraceAnalyser {

	protected String fileName = null;

	protected String resultsFileName = null;

	protected MethodIdentifierMapGenerator identifierMap = null;

	protected HashMap<Integer, HashSet<String>> impureMethodIds = null;

	protected HashMap<Integer, HashSet<String>> executedMethodIds = null;

	protected HashMap<Integer, HashSet<String>> methodsModifyingThisObject = null;

	protected HashMap<MethodIdentifier, HashSet<String>> pureMethodIdentifiers = null;

	protected HashMap<MethodIdentifier, HashSet<String>> thisModifyingMethodIdentifiers = null;

	protected HashMap<MethodIdentifier, HashSet<String>> impureMethodIdentifiers = null;

	protected HashMap<MethodIdentifier, HashSet<String>> executedMethodIdentifiers = null;

	protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToCreatedObjectSetStackMap = null;

	protected HashMap<Integer, Stack<HashMap<Integer, Integer>>> threadIdToParameterSetStackMap = null;

	protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToModifiedObjectSetStackMap = null;

	protected HashMap<Integer, Stack<Integer>> threadIdToMethodCallStackMap = null;

	protected HashMap<Integer, Stack<Integer>> threadIdToThisStackMap = null;

	protected HashMap<Integer, Stack<String>> threadIdToThisTypeMap = null;
	
	protected HashMap<MethodIdentifier, ParameterMutabilityInformation> parameterMutabilityInformation = null;

	protected boolean verbose = false;

	protected boolean printResults = false;

	protected boolean saveResults = false;
	
	protected boolean excludeAPIMethodsFromResults = true;
	
	protected boolean ignoreEffectsOfStaticInitializers = true;
	
	/**
	 * Creates a PurityTraceAnalyser.
	 * 
	 * @param fileName
	 *            the name of the trace file to analyse.
	 * @param resultsFileName
	 * 			  the name of the XML file to save the results to.
	 * @param saveResults
	 *            whether to save the results to an XML file.
	 * @param excludeAPIMethodsFromResults
	 *            whether to exclude API methods from the result set.
	 */
	public PurityTraceAnalyser(String fileName, String resultsFileName,
			boolean saveResults, boolean excludeAPIMethodsFromResults) {
		this.fileName = fileName;
		this.resultsFileName = resultsFileName;
		this.saveResults = saveResults;
		this.excludeAPIMethodsFromResults = excludeAPIMethodsFromResults;
		this.identifierMap = new MethodIdentifierMapGenerator();
		this.impureMethodIds = new HashMap<Integer, HashSet<String>>();
		this.executedMethodIds = new HashMap<Integer, HashSet<String>>();
		this.methodsModifyingThisObject = new HashMap<Integer, HashSet<String>>();
		this.threadIdToMethodCallStackMap = new HashMap<Integer, Stack<Integer>>();
		this.threadIdToCreatedObjectSetStackMap = new HashMap<Integer, Stack<HashSet<Integer>>>();
		this.threadIdToModifiedObjectSetStackMap = new HashMap<Integer, Stack<HashSet<Integer>>>();
		this.threadIdToParameterSetStackMap = new HashMap<Integer, Stack<HashMap<Integer, Integer>>>();
		this.threadIdToThisStackMap = new HashMap<Integer, Stack<Integer>>();
		this.threadIdToThisTypeMap = new HashMap<Integer, Stack<String>>();
		this.parameterMutabilityInformation 
			= new HashMap<MethodIdentifier, ParameterMutabilityInformation>();
	}

	/**
	 * Analyses the execution trace, sends the results to stdout and saves them
	 * to an XML file.
	 * 
	 * @param verbose
	 *            turns verbose mode on or off.
	 * @param printResults
	 *            whether to print the results to stdout.
	 * @throws IOException
	 *             in case there are problems reading the tracing file.
	 */
	@SuppressWarnings("unchecked")
	public void analyse(boolean verbose, boolean printResults)
			throws IOException {
		int loopCounter = 0;
		this.verbose = verbose;
		this.printResults = printResults;
		DataInputStream dataInputStream = new DataInputStream(
				new BufferedInputStream(new FileInputStream(this.fileName)));
		// Results are produced only when EOF is reached. If the counter wraps past
		// Integer.MAX_VALUE, the loop exits without closing the stream or calling handleTraceEnd.
		while (loopCounter >= 0) {
			loopCounter++;
			try {
				// Each record starts with a short event type. Type 10 carries an int id and a UTF
				// name. All other types carry an int thread id and an int value, with type 4
				// adding an int this id and a UTF class name, and type 11 adding an int object id.
				short eventType = dataInputStream.readShort();
				// event 10 registers a method id with its identifier
				if (eventType == 10) {
					int methodId = dataInputStream.readInt();
					String methodName = dataInputStream.readUTF();
					MethodIdentifier identifier = MethodIdentifier
							.parseFromIdentifier(methodName);
					this.identifierMap.add(methodId, identifier);
					continue;
				}
				int threadId = dataInputStream.readInt();
				int value = dataInputStream.readInt();

				switch (eventType) {
				case 1: { // object creation
					handleObjectCreation(value, threadId);
					break;
				}
				case 8: { // array creation
					handleArrayCreation(value, threadId);
					break;
				} 
				case 4: { // dynamic method start
					int thisObjectId = dataInputStream.readInt();
					// Dots become slashes, so runtime class names take the slash-separated form.
					String className = dataInputStream.readUTF().replace('.', '/');
					handleDynamicMethodStart(value,thisObjectId, threadId,className);
					break;
				}
				case 6: { // dynamic method end
					if (this.identifierMap.getMethodIdentifier(value) == null) {
						System.out.println("Ignoring method end " + value
								+ " for thread " + threadId);
						// An end for an unregistered method id skips to the next event and pops
						// nothing from the per-thread stacks.
						continue;
					}
					handleDynamicMethodEnd(value, threadId);
					break;
				}
				case 5: { // static method start
					handleStaticMethodStart(value, threadId);
					break;
				}
				case 7: { // static method end
					handleStaticMethodEnd(value, threadId);
					break;
				}
				case 11: { // parameter
					int objectId = dataInputStream.readInt();	
					handleParameter(value,objectId);
					break;
				}
				case 2: { // field write
					handleFieldWrite(value, threadId);
					break;
				}
				case 3: { // static field write
					handleStaticFieldWrite(threadId);
					break;
				}
				case 9: { // array modification
					handleArrayModification(value, threadId);
					break;
				}
				default: {
					throw new RuntimeException("Illegal trace event code "
							+ eventType);
				}
				} // switch
			} catch (EOFException eof) {
				dataInputStream.close();
				handleTraceEnd();
				break;
			}
		}
	}

	private void handleParameter(int value, int objectId) {
	}

	/**
	 * Returns the stack of calling types - one per thread - for dynamic method calls.
	 * 
	 * @param threadId
	 *            the id of the thread to return the type stack for.
	 * @return the stack of calling types.
	 */
	protected Stack<String> getThisTypeStack(int threadId) {
		// The per-thread stacks are created lazily on first use, so any thread id seen in the
		// trace gets its own empty stack.
		Stack<String> result = (Stack<String>) this.threadIdToThisTypeMap
				.get(Integer.valueOf(threadId));
		if (result == null) {
			result = new Stack<String>();
			this.threadIdToThisTypeMap.put(Integer.valueOf(threadId), result);
		}
		return result;
	}
	
	/**
	 * Returns the stack of this objects - one per thread - for dynamic method calls.
	 * 
	 * @param threadId
	 *            the id of the thread to return the this object stack for.
	 * @return the stack of calling objects.
	 */
	protected Stack<Integer> getThisObjectStack(int threadId) {
		Stack<Integer> result = (Stack<Integer>) this.threadIdToThisStackMap
				.get(Integer.valueOf(threadId));
		if (result == null) {
			result = new Stack<Integer>();
			this.threadIdToThisStackMap.put(Integer.valueOf(threadId), result);
		}
		return result;
	}
	
	/**
	 * Returns the stack of executed methods - one per thread.
	 * 
	 * @param threadId
	 *            the id of the thread to return the method call stack for.
	 * @return the stack of executed methods.
	 */

	protected Stack<Integer> getMethodCallStack(int threadId) {
		Stack<Integer> result = (Stack<Integer>) this.threadIdToMethodCallStackMap
				.get(Integer.valueOf(threadId));
		if (result == null) {
			result = new Stack<Integer>();
			this.threadIdToMethodCallStackMap.put(Integer.valueOf(threadId), result);
		}
		return result;
	}

	/**
	 * Returns the stack containing the created object sets for a thread.
	 * 
	 * @param threadId
	 *            the id of the thread to return the stack for.
	 * @return the created object set stack for the thread.
	 */
	protected Stack<HashSet<Integer>> getCreatedObjectSetStack(int threadId) {
		Stack<HashSet<Integer>> result = (Stack<HashSet<Integer>>) this.threadIdToCreatedObjectSetStackMap
				.get(Integer.valueOf(threadId));
		if (result == null) {
			result = new Stack<HashSet<Integer>>();
			this.threadIdToCreatedObjectSetStackMap.put(Integer
					.valueOf(threadId), result);
		}
		return result;
	}
	
	/**
	 * Returns the stack containing the modified object sets for a thread.
	 * 
	 * @param threadId
	 *            the id of the thread to return the stack for.
	 * @return the modified object set stack for the thread.
	 */
	protected Stack<HashSet<Integer>> getModifiedObjectSetStack(int threadId) {
		Stack<HashSet<Integer>> result = (Stack<HashSet<Integer>>) this.threadIdToModifiedObjectSetStackMap
				.get(Integer.valueOf(threadId));
		if (result == null) {
			result = new Stack<HashSet<Integer>>();
			this.threadIdToModifiedObjectSetStackMap.put(Integer
					.valueOf(threadId), result);
		}
		return result;
	}

	protected Stack<HashMap<Integer, Integer>> getParameterSetStack(int threadId) {
		Stack<HashMap<Integer, Integer>> result = (Stack<HashMap<Integer, Integer>>) this.threadIdToParameterSetStackMap
		.get(Integer.valueOf(threadId));
		if(result == null) {
			result = new Stack<HashMap<Integer, Integer>>();
			this.threadIdToParameterSetStackMap.put(Integer
					.valueOf(threadId), result);
		}
		return result;
	}
	
	protected boolean isAPIMethod (int methodId) {
		MethodIdentifier identifier =
			this.identifierMap.getMethodIdentifier(methodId);
		// This is a plain prefix match on the class name, so any class name beginning with "java"
		// or "sun" counts as API.
		if(identifier.getClassName().startsWith("java") || identifier.getClassName().startsWith("sun")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the HashMap and substitutes identifiers with MethodIdentifier instances.
	 * If the excludeAPIMethodsFromResults field is set, 
	 * then API methods are not added to the result.
	 * 
	 * @param map
	 *            the HashMap to convert.
	 * @return a copy of map with MethodIdentifiers instead of ids as keys.
	 */
	protected HashMap<MethodIdentifier, HashSet<String>> convertMap(
	        HashMap<Integer, HashSet<String>> map) {
		HashMap<MethodIdentifier, HashSet<String>> result = new HashMap<MethodIdentifier, HashSet<String>>();
		// Keys are converted through identifierMap, and with API exclusion on, ids of API classes
		// are skipped. The value sets are put into the result as they are, not copied.
		Iterator<Integer> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			int methodId = (iterator.next()).intValue();
			if(this.excludeAPIMethodsFromResults && isAPIMethod(methodId))
					continue;
			result.put(this.identifierMap
					.getMethodIdentifier(methodId), map.get(Integer
					.valueOf(methodId)));
		}
		return result;
	}
	
	/**
	 * Called when the trace file has finished.
	 */
	protected void handleTraceEnd() {
		Iterator<Integer> iterator = this.executedMethodIds.keySet().iterator();
		Vector<String> pureMethodNames = new Vector<String>(
				this.executedMethodIds.size());
		// The result maps are assigned only here, so the getters return null until analyse has
		// reached the end of the trace.
		this.pureMethodIdentifiers = new HashMap<MethodIdentifier, HashSet<String>>();
		this.impureMethodIdentifiers = convertMap(this.impureMethodIds);
		this.thisModifyingMethodIdentifiers = convertMap(this.methodsModifyingThisObject);
		this.executedMethodIdentifiers = convertMap(this.executedMethodIds);
		while (iterator.hasNext()) {
			int methodId = (iterator.next()).intValue();
			if (!this.impureMethodIds.containsKey(Integer.valueOf(methodId))) {
				// The printed names and count are collected before the API filter below, so they
				// include API methods even when these are excluded from the result maps.
				pureMethodNames.add(this.identifierMap.getMethodIdentifier(
						methodId).toString());
				if(this.excludeAPIMethodsFromResults && isAPIMethod(methodId))
					continue;
				this.pureMethodIdentifiers.put(this.identifierMap
						.getMethodIdentifier(methodId), this.executedMethodIds.get(methodId));
			}
		}
		if (this.printResults) {
			Collections.sort(pureMethodNames);
			Iterator<String> methodNameIterator = pureMethodNames.iterator();
			System.out.println("Pure methods:");
			while (methodNameIterator.hasNext()) {
				System.out.println(methodNameIterator.next());
			}
			System.out.println("Number of pure methods: "
					+ pureMethodNames.size());
			System.out.println("Number of executed methods: "
					+ this.executedMethodIds.size());
		}
		System.out.println("Saving results to " + this.resultsFileName);
		PurityResults results = new PurityResults(
				this.pureMethodIdentifiers, this.impureMethodIdentifiers,
				this.thisModifyingMethodIdentifiers,
				this.executedMethodIdentifiers,
				this.parameterMutabilityInformation);
		if (this.saveResults) {
			try {
				results.saveXML(this.resultsFileName);
			} catch (Exception exception) {
				System.out.println("An exception occured saving results.");
				exception.printStackTrace(System.out);
			}
		}

	}

	/**
	 * Creation and modification events require an active method frame on the thread. Otherwise
	 * peek on the empty stack throws EmptyStackException.
	 */
	protected void handleArrayCreation(int objectId, int threadId) {
		if (this.verbose) {
			System.out.println("Array created with id " + objectId
					+ " in thread " + threadId + ".");
		}
		(getCreatedObjectSetStack(threadId).peek()).add(Integer
				.valueOf(objectId));
	}
	
	protected void handleArrayModification(int objectId, int threadId) {
		if (this.verbose) {
			System.out.println("Array " + objectId
					+ " modified in thread " + threadId + ".");
		}
		(getModifiedObjectSetStack(threadId).peek()).add(Integer
				.valueOf(objectId));
	}
	
	protected void handleStaticFieldWrite(int threadId) {
		if (this.verbose)
			System.out.println("Static field written in thread " + threadId
					+ ".");
		// The top of the call stack is the method doing the write. With no active method on this
		// thread, peek throws EmptyStackException.
		MethodIdentifier methodIdentifier = this.identifierMap
			.getMethodIdentifier((this.getMethodCallStack(threadId).peek()).intValue());
		// Static writes inside a class initializer are left out while
		// ignoreEffectsOfStaticInitializers is set. It defaults to true, so class initialization
		// alone does not make methods impure.
		if(this.ignoreEffectsOfStaticInitializers
				&& methodIdentifier.getMethodName().equals("<clinit>")) {
			if(this.verbose)
				System.out.println("Ignoring static field write in <clinit> of class "
						+ methodIdentifier.getClassName());
		}
		else {		
			// -1 serves as pseudo object id for static fields
			(this.getModifiedObjectSetStack(threadId).peek()).add(Integer.valueOf(-1));
		}
	}

	protected void handleFieldWrite(int objectId, int threadId) {
		if (this.verbose) {
			System.out.println("Field written in object " + objectId
					+ " in thread " + threadId + ".");
		}
		(getModifiedObjectSetStack(threadId).peek()).add(Integer
				.valueOf(objectId));
	}

	protected void handleObjectCreation(int objectId, int threadId) {
		if (this.verbose) {
			System.out.println("Object created with id " + objectId
					+ " in thread " + threadId + ".");
		}
		(getCreatedObjectSetStack(threadId).peek()).add(Integer
				.valueOf(objectId));
	}

	/**
	 * The method id is registered even when className is null, leaving an empty type set. That is
	 * enough for the id to count as a key in the map.
	 */
	protected void addToHashMap(HashMap<Integer,HashSet<String>> map, int methodId, String className) {
		HashSet<String> types =
			map.get(methodId);		
		if(types == null) {
			types = new HashSet<String>();
			map.put(methodId, types);
		}
		if(className != null) {
			types.add(className);
		}
	}
	
	protected void handleMethodStart(int methodId, int threadId, String className) {
		if (this.verbose)
			System.out.println("Method "
					+ this.identifierMap.getMethodIdentifier(methodId)
					+ " in thread " + threadId + " started.");
		// Static starts pass null, so only dynamically dispatched methods are recorded as
		// executed, keyed to the receiver's runtime class. Static methods can still land in the
		// impure map, with an empty type set.
		if(className != null) {
			addToHashMap(this.executedMethodIds,methodId, className);
		}
		// These four stacks are pushed together here and popped together in handleMethodEnd, so
		// their depths stay equal per thread. Every creation, write and parameter event applies to
		// the top frame.
		this.getMethodCallStack(threadId).push(Integer.valueOf(methodId));
		this.getCreatedObjectSetStack(threadId).push(
				new HashSet<Integer>());
		this.getModifiedObjectSetStack(threadId).push(
				new HashSet<Integer>());
		this.getParameterSetStack(threadId).push(
				new HashMap<Integer, Integer>());
	}

	protected void handleDynamicMethodStart(int methodId, int thisObjectId, int threadId, String className) {
		this.getThisObjectStack(threadId).push(Integer.valueOf(thisObjectId));
		this.getThisTypeStack(threadId).push(className);
		this.handleMethodStart(methodId, threadId,className);
	}
	
	protected void handleStaticMethodStart(int methodId, int threadId) {
		this.handleMethodStart(methodId, threadId,null);
	}

	protected void handleStaticMethodEnd(int methodId, int threadId) {
		this.handleMethodEnd(methodId, threadId, null);
	}
	
	protected void handleDynamicMethodEnd(int methodId, int threadId) {
		if (this.verbose) {
			System.out.println("Dynamic method "
					+ this.identifierMap.getMethodIdentifier(methodId)
					+ " (" + methodId
					+ ") in thread " + threadId + " finished.");
		}
		// The modified set must be read before handleMethodEnd pops it. By now it already holds
		// the writes merged in from finished callees, so a callee writing to this also marks this
		// method.
		@SuppressWarnings("unchecked")		
		HashSet<Integer> modifiedObjects = (HashSet<Integer>) this
				.getModifiedObjectSetStack(threadId).peek();
		// The this-object and this-type stacks are pushed only by dynamic starts. Every dynamic
		// end must therefore pair with a dynamic start on the same thread, or these stacks fall
		// out of step with the call stack.
		int thisObjectId = this.getThisObjectStack(threadId).pop();
		String className = this.getThisTypeStack(threadId).pop();
		if (modifiedObjects.contains(thisObjectId)) {
			addToHashMap(this.methodsModifyingThisObject,methodId, className);
		}
		this.handleMethodEnd(methodId, threadId, className);
	}
	
	@SuppressWarnings("unchecked")
	protected void handleMethodEnd(int methodId, int threadId, String className) {
		if (this.verbose) {
			System.out.println("Method "
					+ this.identifierMap.getMethodIdentifier(methodId)
					+ " in thread " + threadId + " finished.");
		}
		// This pops the top frame whatever methodId says. A start/end mismatch is only reported,
		// and impurity is recorded against the popped id while parameter information uses
		// methodId.
		int activeMethodId = this.getMethodCallStack(threadId).pop().intValue();
		HashSet<Integer> createdObjects = (HashSet<Integer>) this
				.getCreatedObjectSetStack(threadId).pop();
		HashSet<Integer> modifiedObjects = (HashSet<Integer>) this
				.getModifiedObjectSetStack(threadId).pop();
		HashMap<Integer,Integer> parameters = (HashMap<Integer, Integer>) this
				.getParameterSetStack(threadId).pop();
		if(methodId != activeMethodId) {
			System.out.println("Method Start/End mismatch for thread " + threadId);
			System.out.println("Method that finished: " + this.identifierMap.getMethodIdentifier(methodId)
					+ " (" + methodId + ")");
			System.out.println("Method that should have finished: " + this.identifierMap.getMethodIdentifier(activeMethodId)
					+ " (" + activeMethodId + ")");
		}
		// The finished frame's sets are merged into the caller's frame. The caller then sees its
		// callees' writes, and objects a callee created count as created by the caller. The
		// outermost frame has no parent, so its sets are simply dropped.
		if (this.getCreatedObjectSetStack(threadId).size() > 0) {
			(this.getCreatedObjectSetStack(threadId).peek())
					.addAll(createdObjects);
		}
		if (this.getModifiedObjectSetStack(threadId).size() > 0) {
			(this.getModifiedObjectSetStack(threadId).peek())
					.addAll(modifiedObjects);
		}
		// A method counts as impure when it or a callee wrote to an object it did not itself
		// create (callees included). For example, created {5, 7} and modified {5} leaves it pure.
		// Modified {5, -1} makes it impure, because the static-field pseudo id -1 never appears in
		// a created set.
		if (!createdObjects.containsAll(modifiedObjects)) {
			addToHashMap(this.impureMethodIds,activeMethodId, className);
		}
		// The parameters map goes from parameter index to object id. An index is kept when its
		// object was not written during the call, callees included, and an empty map yields an
		// empty set.
		HashSet<Integer> unmodifiedParameters = new HashSet<Integer> (parameters.size()); 
		for (int parameterIndex : parameters.keySet()) {
			int objectId = parameters.get(parameterIndex);
			if(!modifiedObjects.contains(objectId)) {
				unmodifiedParameters.add(parameterIndex);							
			}
		}
		MethodIdentifier identifier = this.identifierMap.getMethodIdentifier(methodId);
		ParameterMutabilityInformation information =
			this.parameterMutabilityInformation.get(identifier);
		if(information == null) {
			information = new ParameterMutabilityInformation(identifier);
		}
		information.updateUnmodifiedParameters(className, unmodifiedParameters);
	}

	/**
	 * Runs the PurityTraceAnalyser.
	 * 
	 * @param args
	 *            the arguments are as follows:
	 *            <code>traceFileName resultsFileName excludeAPIFromResults</code>.
	 * @throws IOException
	 *             in case there are problems reading the trace file.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.out.println("Usage: java org.bratenex.jdynpur.PurityTraceAnalyser"
					+ " <traceFileName> <resultsFileName> <excludeAPIFromResults>");
		} else {
			PurityTraceAnalyser traceAnalyser = new PurityTraceAnalyser(
					args[0], args[1], true,new Boolean(args[2]).booleanValue());
			traceAnalyser.analyse(false, true);
		}
	}

	public HashMap<MethodIdentifier, HashSet<String>> getImpureMethodIdentifiers() {
		return impureMethodIdentifiers;
	}
	
	public HashMap<MethodIdentifier, HashSet<String>> getPureMethodIdentifiers() {
		return pureMethodIdentifiers;
	}

	public HashMap<MethodIdentifier, HashSet<String>> getThisModifyingMethodIdentifiers() {
		return thisModifyingMethodIdentifiers;
	}

	public HashMap<MethodIdentifier, HashSet<String>> getExecutedMethodIdentifiers() {
		return executedMethodIdentifiers;
	}

	public static class ParameterMutabilityInformation
		implements Serializable {
		
		private static final long serialVersionUID = 3550107163836583142L;

		private MethodIdentifier methodIdentifier; 

		private HashMap<String, HashSet<Integer>> runtimeClassNameToUnmodifiedParametersMap; 

		public ParameterMutabilityInformation(MethodIdentifier methodIdentifier) {
			this.methodIdentifier = methodIdentifier;
			this.runtimeClassNameToUnmodifiedParametersMap =
				new HashMap<String, HashSet<Integer>>();
		}

		public MethodIdentifier getMethodIdentifier() {
			return methodIdentifier;
		}
		
		@SuppressWarnings("unchecked")
		public void updateUnmodifiedParameters
			(String runtimeClassName,
					HashSet<Integer> unmodifiedParameters) {
			HashSet<Integer> oldUnmodifiedParameters =
				this.runtimeClassNameToUnmodifiedParametersMap
					.get(runtimeClassName);
			// Repeated calls keep the intersection, so a parameter stays unmodified only if no
			// call with this runtime class modified it. For example, {0, 2} followed by {2} leaves
			// {2}.
			if(oldUnmodifiedParameters != null) {
				Iterator<Integer> parameterIterator = oldUnmodifiedParameters.iterator();
				while (parameterIterator.hasNext()) {
					Integer unmodifiedParameter = parameterIterator.next();
					if(!unmodifiedParameters.contains(unmodifiedParameter)){
						parameterIterator.remove();
					}				
				}
			}
			else {
				// The first set is cloned, so later intersections never change the caller's set. A
				// null runtime class name, as static methods pass, is an ordinary key here.
				this.runtimeClassNameToUnmodifiedParametersMap
					.put(runtimeClassName, (HashSet<Integer>) unmodifiedParameters.clone());
			}
		}

		public HashMap<String, HashSet<Integer>> getRuntimeClassNameToUnmodifiedParametersMap() {
			return runtimeClassNameToUnmodifiedParametersMap;
		} 

	}

	public HashMap<MethodIdentifier, ParameterMutabilityInformation> getParameterMutabilityInformation() {
		return parameterMutabilityInformation;
	}
}
