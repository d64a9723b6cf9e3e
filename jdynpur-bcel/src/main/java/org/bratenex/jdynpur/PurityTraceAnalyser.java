/*
 * Reads a binary trace of runtime events and sorts each executed method into pure or impure. Each
 * record is a short event type, an int thread id and an int value, with one more int (the receiver
 * id) for dynamic method starts; each record goes to a handler. Per thread, parallel stacks hold
 * the active method ids, the objects created and modified in each active frame, and the receivers
 * of dynamic calls. When a method ends, its sets are merged into the caller's frame, and the
 * method is impure if it modified any object not created within that frame. At end of file the ids
 * become MethodIdentifier sets, which can be printed.
 */
package org.bratenex.jdynpur;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.bratenex.sibrelib.util.IdentifierMap;
import org.bratenex.sibrelib.util.MethodIdentifier;

public class PurityTraceAnalyser {
	protected String fileName = null;
	protected IdentifierMap identifierMap = null;
	
	/**
	 * A method id is added here once any single invocation modifies an object outside its own
	 * created set, and it is never removed.
	 */
	protected HashSet<Integer> impureMethodIds = null;
	protected HashSet<Integer> executedMethodIds = null;
	protected HashSet<Integer> methodsModifyingThisObject = null;
	/**
	 * These three result sets stay null until handleTraceEnd runs, which happens only when analyse
	 * reaches the end of the trace.
	 */
	protected HashSet<MethodIdentifier> pureMethodIdentifiers = null;
	protected HashSet<MethodIdentifier> impureMethodIdentifiers = null;
	protected HashSet<MethodIdentifier> executedMethodIdentifiers = null;

	/**
	 * Each thread's stacks get a push at every method start and a pop at every method end, so
	 * their tops belong to the same active frame. The receiver stack is the exception: it changes
	 * only for dynamic calls.
	 */
	protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToCreatedObjectSetStackMap = null;
	protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToModifiedObjectSetStackMap = null;
	protected HashMap<Integer, Stack<Integer>> threadIdToMethodCallStackMap = null;
	protected HashMap<Integer, Stack<Integer>> threadIdToThisStackMap = null;
	
	protected boolean verbose = false;
	protected boolean printResults = false;
	
	/**
	 * Classes whose names start with "java" or "sun" are left out of the three result sets. They
	 * are still included in the printed pure-method list.
	 */
	protected boolean excludeAPIMethodsFromResults = true;
	protected boolean ignoreEffectsOfStaticInitializers = true;
	
	public PurityTraceAnalyser(String fileName, IdentifierMap identifierMap) {
		this.fileName = fileName;
		this.identifierMap = identifierMap;
		
		impureMethodIds = new HashSet<Integer>();
		executedMethodIds = new HashSet<Integer>();
		methodsModifyingThisObject = new HashSet<Integer>();
		
		threadIdToMethodCallStackMap = new HashMap<Integer, Stack<Integer>>();
		threadIdToCreatedObjectSetStackMap = new HashMap<Integer, Stack<HashSet<Integer>>>();
		threadIdToModifiedObjectSetStackMap = new HashMap<Integer, Stack<HashSet<Integer>>>();
		threadIdToThisStackMap = new HashMap<Integer, Stack<Integer>>();
	}
	
	public void analyse(boolean verbose, boolean printResults) throws IOException {
		int loopCounter = 0;
		this.verbose = verbose;
		this.printResults = printResults;
		
		DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
		
		// loopCounter is only ever incremented, so this loop ends through the break on end of file
		// or through a thrown exception.
		while(loopCounter >= 0) {
			loopCounter++;
			
			try {
				short eventType = dataInputStream.readShort();
				int threadId = dataInputStream.readInt();
				int value = dataInputStream.readInt();
				// Unknown event types are skipped without reading more. Their record is taken as
				// 10 bytes: 2 for the type and 4 each for thread and value. A type 4 record takes
				// 14 bytes.
				switch(eventType) {
				case 1:
					handleObjectCreation(value, threadId);
					break;
				case 2:
					handleFieldWrite(value, threadId);
					break;
				case 3:
					handleStaticFieldWrite(threadId);
					break;
				case 4:
					int thisObjectId = dataInputStream.readInt();
					handleDynamicMethodStart(value, thisObjectId, threadId);
					break;
				case 5:
					handleStaticMethodStart(value, threadId);
					break;
				case 6:
					handleDynamicMethodEnd(value, threadId);
					break;
				case 7:
					handleStaticMethodEnd(value, threadId);
					break;
				case 8:
					handleArrayCreation(value, threadId);
					break;
				case 9:
					handleArrayModification(value, threadId);
					break;
				}
			} catch (EOFException eof) {
				dataInputStream.close();
				handleTraceEnd();
				break;
			} catch (IOException | RuntimeException failure) {
				// Any other failure ends the analysis too; the trace is closed first.
				dataInputStream.close();
				throw failure;
			}
		}
	}
	
	/**
	 * Creates an empty stack the first time a thread id is seen; the three getters below do the
	 * same for their own maps.
	 */
	protected Stack<Integer> getThisObjectStack(int threadId) {
		Stack<Integer> result = threadIdToThisStackMap.get(threadId);
		
		if(result == null) {
			result = new Stack<Integer>();
			threadIdToThisStackMap.put(threadId, result);
		}
		
		return result;
	}
	
	protected Stack<Integer> getMethodCallStack(int threadId) {
		Stack<Integer> result = threadIdToMethodCallStackMap.get(threadId);
		
		if(result == null) {
			result = new Stack<Integer>();
			threadIdToMethodCallStackMap.put(threadId, result);
		}
		
		return result;
	}
	
	protected Stack<HashSet<Integer>> getCreatedObjectSetStack(int threadId) {
		Stack<HashSet<Integer>> result = threadIdToCreatedObjectSetStackMap.get(threadId);
		
		if(result == null) {
			result = new Stack<HashSet<Integer>>();
			threadIdToCreatedObjectSetStackMap.put(threadId, result);
		}
		
		return result;
	}
	
	protected Stack<HashSet<Integer>> getModifiedObjectSetStack(int threadId) {
		Stack<HashSet<Integer>> result = threadIdToModifiedObjectSetStackMap.get(threadId);
		
		if(result == null) {
			result = new Stack<HashSet<Integer>>();
			threadIdToModifiedObjectSetStackMap.put(threadId, result);
		}
		
		return result;
	}

	protected boolean isAPIMethod(int methodId) {
		MethodIdentifier identifier = identifierMap.getMethodIdentifier(methodId);
		
		if(identifier.getClassName().startsWith("java") || identifier.getClassName().startsWith("sun")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Pure means executed and not in impureMethodIds. For example, if methods 1, 2 and 3 executed
	 * and 2 is impure, the pure results are 1 and 3.
	 */
	protected void handleTraceEnd() {
		Iterator<Integer> iterator = executedMethodIds.iterator();
		Vector<String> pureMethodNames = new Vector<String>(executedMethodIds.size());
		pureMethodIdentifiers = new HashSet<MethodIdentifier>();
		impureMethodIdentifiers = new HashSet<MethodIdentifier>();
		executedMethodIdentifiers = new HashSet<MethodIdentifier>();
		
		while(iterator.hasNext()) {
			int methodId = iterator.next();
			if (!impureMethodIds.contains(methodId)) {
				// Names are added before the API filter, so the printed pure count can be larger
				// than pureMethodIdentifiers.
				pureMethodNames.add(identifierMap.getMethodIdentifier(methodId).toString());
				
				if(excludeAPIMethodsFromResults && isAPIMethod(methodId)) {
					continue;
				}
				
				pureMethodIdentifiers.add(identifierMap.getMethodIdentifier(methodId));
			}
		}
		
		iterator = impureMethodIds.iterator();
		while(iterator.hasNext()) {
			int methodId = iterator.next();

			if(excludeAPIMethodsFromResults && isAPIMethod(methodId)) {
				continue;
			}
			
			impureMethodIdentifiers.add(identifierMap.getMethodIdentifier(methodId));
		}
		
		iterator = executedMethodIds.iterator();
		while(iterator.hasNext()) {
			int methodId = iterator.next();

			if(excludeAPIMethodsFromResults && isAPIMethod(methodId)) {
				continue;
			}
			
			executedMethodIdentifiers.add(identifierMap.getMethodIdentifier(methodId));
		}

		if(printResults) {
			Collections.sort(pureMethodNames);
			Iterator<String> methodNameIterator = pureMethodNames.iterator();
			System.out.println("Pure methods:");
			while(methodNameIterator.hasNext()) {
				System.out.println(methodNameIterator.next());
			}
			System.out.println("Number of pure methods: " + pureMethodNames.size());
			System.out.println("Number of executed methods: " + executedMethodIds.size());
		}
		
		if(printResults) {
			System.out.println("Methods modifying this:");
			Vector<String> thisModifyingMethods = new Vector<String>(methodsModifyingThisObject.size());
			iterator = methodsModifyingThisObject.iterator();
			while(iterator.hasNext()) {
				thisModifyingMethods.add(identifierMap.getMethodIdentifier(iterator.next()).toString());
			}
			
			Collections.sort(thisModifyingMethods);
			
			Iterator<String> methodNameIterator = thisModifyingMethods.iterator();
			while(methodNameIterator.hasNext()) {
				System.out.println(methodNameIterator.next());
			}
		}
	}
	
	protected void handleArrayCreation(int objectId, int threadId) {
		if(verbose) {
			System.out.println("Array created with id "+objectId+" in thread "+threadId+".");
		}
		
		// peek throws EmptyStackException when no method has started in this thread, so every
		// creation event must come inside a method frame. The same holds for the other write and
		// creation handlers.
		getCreatedObjectSetStack(threadId).peek().add(objectId);
	}
	
	protected void handleArrayModification(int objectId, int threadId) {
		if(verbose) {
			System.out.println("Array "+objectId+" modified in thread "+threadId+".");
		}
		
		getModifiedObjectSetStack(threadId).peek().add(objectId);
	}
	
	protected void handleStaticFieldWrite(int threadId) {
		if(verbose) {
			System.out.println("Static field written in thread "+threadId+".");
		}
		
		// Only the innermost active method is checked. A method called from a <clinit> that writes
		// a static field is therefore still marked.
		MethodIdentifier methodIdentifier = identifierMap.getMethodIdentifier(getMethodCallStack(threadId).peek());
		
		if(ignoreEffectsOfStaticInitializers && methodIdentifier.getMethodName().equals("<clinit>")) {
			if(verbose) {
				System.out.println("Ignoring static field write in <clinit> of class "+methodIdentifier.getClassName());
			}
		}
		else {
			// Modify some pseudo-object (-1) to signal that it is impure.
			getModifiedObjectSetStack(threadId).peek().add(-1);
		}
	}
	
	protected void handleFieldWrite(int objectId, int threadId) {
		if(verbose) {
			System.out.println("Field written in object "+objectId+" in thread "+threadId+".");
		}

		getModifiedObjectSetStack(threadId).peek().add(objectId);
	}
	
	protected void handleObjectCreation(int objectId, int threadId) {
		if(verbose) {
			System.out.println("Object created with id "+objectId+" in thread "+threadId+".");
		}
		
		getCreatedObjectSetStack(threadId).peek().add(objectId);
	}
	
	protected void handleMethodStart(int methodId, int threadId) {
		if(verbose) {
			System.out.println("Method "+identifierMap.getMethodIdentifier(methodId)+" in thread "+threadId+" started.");
		}
		
		executedMethodIds.add(methodId);
		getMethodCallStack(threadId).push(methodId);
		getCreatedObjectSetStack(threadId).push(new HashSet<Integer>());
		getModifiedObjectSetStack(threadId).push(new HashSet<Integer>());
	}
	
	protected void handleDynamicMethodStart(int methodId, int thisObjectId, int threadId) {
		// The receiver is pushed before the shared frame setup, and handleDynamicMethodEnd pops it
		// again. Dynamic starts and ends must therefore pair up, or later calls will check the
		// wrong receiver.
		getThisObjectStack(threadId).push(thisObjectId);
		
		handleMethodStart(methodId, threadId);
	}
	
	protected void handleStaticMethodStart(int methodId, int threadId) {
		handleMethodStart(methodId, threadId);
	}
	
	protected void handleStaticMethodEnd(int methodId, int threadId) {
		handleMethodEnd(methodId, threadId);
	}
	
	protected void handleDynamicMethodEnd(int methodId, int threadId) {
		// This is read before handleMethodEnd pops the frame. By then the set already holds writes
		// merged in from callees, so a callee writing the receiver also marks this method.
		HashSet<Integer> modifiedObjects = getModifiedObjectSetStack(threadId).peek();
		int thisObjectId = getThisObjectStack(threadId).pop();
		
		if(modifiedObjects.contains(thisObjectId)) {
			methodsModifyingThisObject.add(methodId);
		}
		
		handleMethodEnd(methodId, threadId);
	}
	
	protected void handleMethodEnd(int methodId, int threadId) {
		if(verbose) {
			System.out.println("Method "+identifierMap.getMethodIdentifier(methodId)+" in thread "+threadId+" finished.");
		}
		
		int activeMethodId = getMethodCallStack(threadId).pop();
		HashSet<Integer> createdObjects = getCreatedObjectSetStack(threadId).pop();
		HashSet<Integer> modifiedObjects = getModifiedObjectSetStack(threadId).pop();
		
		// A mismatch is only reported. The popped frame is still merged and judged, so the stacks
		// stay the same depth.
		if(methodId != activeMethodId) {
			System.out.println("Method Start/End mismatch!");
		}
		
		// Merging into the caller lets callers see effects and allocations of their callees.
		// Example: A creates object 7 and calls B, which writes 7. B's created set {} does not
		// contain {7}, so B is impure. After the merge, A has created {7} and modified {7}, so A
		// stays pure.
		if(getCreatedObjectSetStack(threadId).size() > 0) {
			getCreatedObjectSetStack(threadId).peek().addAll(createdObjects);
		}
		
		if(getModifiedObjectSetStack(threadId).size() > 0) {
			getModifiedObjectSetStack(threadId).peek().addAll(modifiedObjects);
		}
		
		// An empty modified set is always contained, so a frame with no writes is never marked
		// here.
		if(!createdObjects.containsAll(modifiedObjects)) {
			impureMethodIds.add(activeMethodId);
		}
	}
	
	public static void main(String[] argv) throws IOException {
		// Needs exactly two arguments, the trace file and the identifier map file. Analysis runs
		// quietly and prints the results.
		if(argv.length != 2) {
			System.out.println("Usage: java org.bratenex.jdynpur.PurityTraceAnalyser <traceFileName> <identifierMapFileName>");
		}
		else {
			PurityTraceAnalyser traceAnalyser = new PurityTraceAnalyser(argv[0], IdentifierMap.readFromFile(argv[1]));
			traceAnalyser.analyse(false, true);
		}
	}

	/**
	 * Returns the set built by handleTraceEnd itself rather than a copy, or null when no trace has
	 * been finished.
	 */
	public HashSet<MethodIdentifier> getImpureMethodIdentifiers() {
		return impureMethodIdentifiers;
	}

	public HashSet<MethodIdentifier> getPureMethodIdentifiers() {
		return pureMethodIdentifiers;
	}

	public HashSet<MethodIdentifier> getExecutedMethodIdentifiers() {
		return executedMethodIdentifiers;
	}
}
