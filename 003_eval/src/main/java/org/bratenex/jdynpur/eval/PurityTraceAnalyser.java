package org.bratenex.jdynpur.eval;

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

import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.asm.MethodIdentifierMapGenerator;

/**
 * This class analyses a method call trace for the purity of method calls.
 */
public class PurityTraceAnalyser {

    /** The name of the trace file. */
    protected String fileName = null;

    /** The name of the output file for the results. */
    protected String resultsFileName = null;

    /** The mapping from method id to method identifier. */
    protected MethodIdentifierMapGenerator identifierMap = null;

    /** The ids of impure method calls. */
    protected HashMap<Integer, HashSet<String>> impureMethodIds = null;

    /** The ids of all executed method calls. */
    protected HashMap<Integer, HashSet<String>> executedMethodIds = null;

    /** The methods that modify at least their own this object. */
    protected HashMap<Integer, HashSet<String>> methodsModifyingThisObject =
        null;

    /**
     * The method identifiers of pure method calls. Only filled when trace ended
     * and map with method ids is filled.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> pureMethodIdentifiers =
        null;

    /**
     * Method identifiers of methods that modify their this object.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> thisModifyingMethodIdentifiers =
        null;

    /**
     * Export of impureMethodIds, with MethodIdentifiers instead.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> impureMethodIdentifiers =
        null;

    /**
     * Export of executedMethodIds, with MethodIdentifiers instead.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> executedMethodIdentifiers =
        null;

    /**
     * The stacks with the sets of objects created by the active method calls
     * for all threads.
     */
    protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToCreatedObjectSetStackMap =
        null;

    /**
     * The stacks with the sets of objects modified by the active method calls
     * for all threads.
     */
    protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToModifiedObjectSetStackMap =
        null;

    /** The stack of nested method calls for all threads. */
    protected HashMap<Integer, Stack<Integer>> threadIdToMethodCallStackMap =
        null;

    /**
     * The stack with the currently active object of the current dynamic method
     * call.
     */
    protected HashMap<Integer, Stack<Integer>> threadIdToThisStackMap = null;

    /** Stack with the types of the objects of the methods stored in
     * threadIdToThisStackMap. */
    protected HashMap<Integer, Stack<String>> threadIdToThisTypeMap = null;

    /**
     * Print events to stdout as they happen. This can produce a lot of output.
     */
    protected boolean verbose = false;

    /**
     * Print summary analysis report to stdout when analysis is finished (means
     * when all lines in the trace file have been processed).
     */
    protected boolean printResults = false;

    /**
     * Save results in XML file after analysis.
     */
    protected boolean saveResults = false;

    /**
     * Exclude API methods from results.
     */
    protected boolean excludeAPIMethodsFromResults = true;

    /**
     * Writes to static fields inside static initializers are ignored if this
     * boolean is true.
     */
    protected boolean ignoreEffectsOfStaticInitializers = true;

    /**
     * Simple constructor.
     * 
     * @param fileName
     *            Name of the trace file.
     * @param identifierMap
     *            Needed for interpretation of method ids.
     * @param resultsFileName
     *            Name of output file for the results.
     * @param saveResults
     *            Save results in XML file after analysis.
     */
    public PurityTraceAnalyser(String fileName,
            MethodIdentifierMapGenerator identifierMap, String resultsFileName,
            boolean saveResults) {
        // Only the per-id maps and per-thread stacks are created here. The MethodIdentifier-keyed
        // result maps stay null until handleTraceEnd runs, so the getters return null until
        // analyse has read the whole trace.
        this.fileName = fileName;
        this.identifierMap = identifierMap;
        this.resultsFileName = resultsFileName;
        this.saveResults = saveResults;

        impureMethodIds = new HashMap<Integer, HashSet<String>>();
        executedMethodIds = new HashMap<Integer, HashSet<String>>();
        methodsModifyingThisObject = new HashMap<Integer, HashSet<String>>();

        // Every thread gets its own stacks, so interleaved events of different threads never touch
        // each other's call state.
        threadIdToMethodCallStackMap = new HashMap<Integer, Stack<Integer>>();
        threadIdToCreatedObjectSetStackMap =
            new HashMap<Integer, Stack<HashSet<Integer>>>();
        threadIdToModifiedObjectSetStackMap =
            new HashMap<Integer, Stack<HashSet<Integer>>>();
        threadIdToThisStackMap = new HashMap<Integer, Stack<Integer>>();
        threadIdToThisTypeMap = new HashMap<Integer, Stack<String>>();
    }

    /** Analyse trace. */
    public void analyse(boolean verbose, boolean printResults)
            throws IOException {
        int loopCounter = 0;
        this.verbose = verbose;
        this.printResults = printResults;
        DataInputStream dataInputStream =
            new DataInputStream(new BufferedInputStream(new FileInputStream(
                fileName)));

        // The trace has no end marker. The loop is left through the EOFException thrown when the
        // next record cannot be read, and that is the only path that closes the stream and builds
        // results.
        while (loopCounter >= 0) {
            loopCounter++;
            try {
                // Every record starts with a 10-byte big-endian header: a 2-byte code, a 4-byte
                // thread id and a 4-byte value. Only code 4 carries more data, so the read order
                // here must match the writer exactly; one misread byte shifts every later record.
                short eventType = dataInputStream.readShort();
                int threadId = dataInputStream.readInt();
                int value = dataInputStream.readInt();

                // === Trace File format ===
                // short containing trace event code
                // int containing thread id
                // int containing the method id or object id (depending on
                // event type)
                // == dynamic method start event
                // additionally an int with the id of the "this" object
                // and a UTF string with the class name
                // == method end event
                // int -> method id
                // == object creation, array creation and field access event
                // int -> id of object concerned
                switch (eventType) {
                case 1:
                    // ObjectCreationEvent
                    handleObjectCreation(value, threadId);
                    break;

                case 2:
                    // FieldWriteEvent
                    handleFieldWrite(value, threadId);
                    break;

                case 3:
                    // StaticFieldWriteEvent
                    handleStaticFieldWrite(threadId);
                    break;

                case 4:
                    // DynamicMethodStartEvent
                    int thisObjectId = dataInputStream.readInt();
                    // Dotted class names are stored in slash form, so java.lang.String is kept as
                    // java/lang/String.
                    String className =
                        dataInputStream.readUTF().replace('.', '/');
                    handleDynamicMethodStart(value, thisObjectId, threadId,
                        className);
                    break;

                case 5:
                    // StaticMethodStartEvent
                    handleStaticMethodStart(value, threadId);
                    break;

                case 6:
                    // DynamicMethodEndEvent
                    if (identifierMap.getMethodIdentifier(value) == null) {
                        System.out.println("Ignoring method end " + value
                            + " for thread " + threadId);
                    } else {
                        handleDynamicMethodEnd(value, threadId);
                    }
                    break;

                case 7:
                    // StaticMethodEndEvent
                    handleStaticMethodEnd(value, threadId);
                    break;

                case 8:
                    // ArrayCreationEvent
                    handleArrayCreation(value, threadId);
                    break;

                case 9:
                    // ArrayModificationEvent
                    handleArrayModification(value, threadId);
                    break;

                default:
                    // An unknown code ends the analysis with an exception and produces no results.
                    throw new RuntimeException("Illegal trace event code "
                        + eventType);
                }

            } catch (EOFException eof) {
                // Closing file
                dataInputStream.close();

                // Results are built only here, after the last complete record has been handled.
                handleTraceEnd();

                // Program end
                return;
            }
        }
    }

    /**
     * Return the stack of the types of the objects active in the methods of a
     * specific Thread.
     * 
     * @param threadId
     *            The id of the current thread.
     * @return The stack of the types of the objects active in the methods of
     *         thread threadId.
     */
    protected Stack<String> getThisTypeStack(int threadId) {
        // This and the other get...Stack methods create and register an empty stack on first use,
        // so callers never get null.
        Stack<String> result = threadIdToThisTypeMap.get(threadId);

        if (result == null) {
            result = new Stack<String>();
            threadIdToThisTypeMap.put(threadId, result);
        }

        return result;
    }

    /**
     * Return the this object stack of a specific Thread.
     * 
     * @param threadId
     *            The id of the current thread.
     * @return The this object stack of threadId.
     */
    protected Stack<Integer> getThisObjectStack(int threadId) {
        Stack<Integer> result = threadIdToThisStackMap.get(threadId);

        if (result == null) {
            result = new Stack<Integer>();
            threadIdToThisStackMap.put(threadId, result);
        }

        return result;
    }

    /**
     * Return the method call stack of a specific Thread.
     * 
     * @param threadId
     *            The id of the current thread.
     * @return The method call stack of threadId.
     */
    protected Stack<Integer> getMethodCallStack(int threadId) {
        Stack<Integer> result = threadIdToMethodCallStackMap.get(threadId);

        if (result == null) {
            result = new Stack<Integer>();
            threadIdToMethodCallStackMap.put(threadId, result);
        }

        return result;
    }

    /**
     * Return the stack of sets of objects created by the active method calls
     * of the current Thread.
     * 
     * @param threadId
     *            The id of the current Thread.
     * @return The stack of sets of objects created by the active method calls
     *         of the thread with threadId.
     */
    protected Stack<HashSet<Integer>> getCreatedObjectSetStack(int threadId) {
        Stack<HashSet<Integer>> result =
            threadIdToCreatedObjectSetStackMap.get(threadId);

        if (result == null) {
            result = new Stack<HashSet<Integer>>();
            threadIdToCreatedObjectSetStackMap.put(threadId, result);
        }

        return result;
    }

    /**
     * Return the stack of sets of objects modified by the active method calls
     * of the current Thread.
     * 
     * @param threadId
     *            The id of the current Thread.
     * @return The stack of sets of objects modified by the active method calls
     *         of the thread with threadId.
     */
    protected Stack<HashSet<Integer>> getModifiedObjectSetStack(int threadId) {
        Stack<HashSet<Integer>> result =
            threadIdToModifiedObjectSetStackMap.get(threadId);

        if (result == null) {
            result = new Stack<HashSet<Integer>>();
            threadIdToModifiedObjectSetStackMap.put(threadId, result);
        }

        return result;
    }

    /**
     * @param methodId
     *            A method id.
     * @return true if the method belongs to the Java API.
     */
    protected boolean isAPIMethod(int methodId) {
        // The id must be known to identifierMap, or identifier is null and getClassName throws.
        // The test is plain prefix matching, so any class name beginning with java or sun counts,
        // javax ones included.
        MethodIdentifier identifier = identifierMap.getMethodIdentifier(methodId);

        if (!identifier.getClassName().startsWith("java")
            && !identifier.getClassName().startsWith("sun")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param map
     *            A HashMap with methodId as key.
     * @return A HashMap with the MethodIdentifier objects as the key, in an
     *         HashSet.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> convertMap(
            HashMap<Integer, HashSet<String>> map) {

        // API methods are dropped if excluded. The value sets are the same instances as in map,
        // not copies. If two ids yield equal MethodIdentifiers, the one iterated last wins.
        HashMap<MethodIdentifier, HashSet<String>> result =
            new HashMap<MethodIdentifier, HashSet<String>>();
        Iterator<Integer> iterator = map.keySet().iterator();
        int methodId;

        while (iterator.hasNext()) {
            methodId = iterator.next();

            if (excludeAPIMethodsFromResults && isAPIMethod(methodId)) {
                continue;
            }

            result.put(identifierMap.getMethodIdentifier(methodId),
                map.get(methodId));
        }

        return result;
    }

    /** Handles it when all input from the trace has been processed. */
    protected void handleTraceEnd() {
        // A method is pure when it was started dynamically at least once and never entered
        // impureMethodIds. Static methods are never in executedMethodIds, so they can only be
        // reported as impure.
        Iterator<Integer> iterator = executedMethodIds.keySet().iterator();
        Vector<String> pureMethodNames = new Vector<String>(executedMethodIds.size());
        int methodId;
        pureMethodIdentifiers =
            new HashMap<MethodIdentifier, HashSet<String>>();

        impureMethodIdentifiers = convertMap(impureMethodIds);
        thisModifyingMethodIdentifiers =
            convertMap(methodsModifyingThisObject);
        executedMethodIdentifiers = convertMap(executedMethodIds);

        while (iterator.hasNext()) {
            methodId = iterator.next();

            if (!impureMethodIds.containsKey(methodId)) {
                // The name is added before the API filter, so the printed list and count include
                // API methods that pureMethodIdentifiers leaves out.
                pureMethodNames.add(identifierMap.getMethodIdentifier(methodId)
                    .toString());
                if (excludeAPIMethodsFromResults && isAPIMethod(methodId)) {
                    continue;
                } else {
                    pureMethodIdentifiers.put(identifierMap
                        .getMethodIdentifier(methodId), executedMethodIds
                        .get(methodId));
                }
            }
        }

        if (printResults) {
            Collections.sort(pureMethodNames);
            Iterator<String> methodNameIterator = pureMethodNames.iterator();

            System.out.println("Pure methods:");

            while (methodNameIterator.hasNext()) {
                System.out.println(methodNameIterator.next());
            }

            System.out.println("Number of pure methods: "
                + pureMethodNames.size());
            System.out.println("Number of executed methods: "
                + executedMethodIds.size());
        }

        System.out.println("Saving results to " + resultsFileName);
        PurityResults results =
            new PurityResults(pureMethodIdentifiers, impureMethodIdentifiers,
                thisModifyingMethodIdentifiers, executedMethodIdentifiers);

        if (saveResults) {
            // A failure while saving is printed but not rethrown, so analyse still returns
            // normally.
            try {
                results.saveXML(resultsFileName);
            } catch (Exception exception) {
                System.out.println("An exception occured saving results.");
                exception.printStackTrace(System.out);
            }
        }
    }

    /**
     * Handles ArrayCreationEvents.
     * 
     * @param objectId
     *            The id of the created object.
     * @param threadId
     *            The thread id of the creating method call.
     */
    protected void handleArrayCreation(int objectId, int threadId) {

        // Creation and write events need an active method call on their thread. With an empty
        // stack, peek throws EmptyStackException.
        if (verbose) {
            System.out.println("Array created with id " + objectId
                + " in thread " + threadId + ".");
        }

        // Used for purity results
        getCreatedObjectSetStack(threadId).peek().add(objectId);
    }

    /**
     * Handles ArrayModificationEvents.
     * 
     * @param objectId
     *            The id of the modified array.
     * @param threadId
     *            The thread id of the method call modifying the array.
     */
    protected void handleArrayModification(int objectId, int threadId) {

        if (verbose) {
            System.out.println("Array " + objectId + " modified in thread "
                + threadId + ".");
        }

        // Writing an array element counts as modifying the array object itself.
        getModifiedObjectSetStack(threadId).peek().add(objectId);
    }

    /**
     * Handles StaticFieldWriteEvents.
     * 
     * @param threadId
     *            The id of the thread in which the method call modifying the
     *            static field is called.
     */
    protected void handleStaticFieldWrite(int threadId) {

        if (verbose) {
            System.out.println("Static field written in thread " + threadId
                + ".");
        }

        // Writes to static fields by a static initialisation can be ignored;
        // otherwise -1 is recorded as the modified object.
        MethodIdentifier methodIdentifier =
            identifierMap.getMethodIdentifier(getMethodCallStack(threadId)
                .peek());

        // Only the innermost active method is checked, so a static write made by a method that
        // <clinit> calls is still recorded.
        if ((ignoreEffectsOfStaticInitializers)
            && methodIdentifier.getMethodName().equals("<clinit>")) {

            if (verbose) {
                System.out.println("Ignoring static field write in <clinit>"
                    + " of class " + methodIdentifier.getClassName());
            }

        } else {
            // -1 stands for static state. It is never in a created set unless some object has id
            // -1, so the write makes this call impure, and through propagation every caller still
            // on the stack.
            getModifiedObjectSetStack(threadId).peek().add(-1);
        }
    }

    /**
     * Handles FieldWriteEvents.
     * 
     * @param objectId
     *            The id of the modified object.
     * @param threadId
     *            The id of the thread in which the method call modifying the
     *            object is called.
     */
    protected void handleFieldWrite(int objectId, int threadId) {

        if (verbose) {
            System.out.println("Field written in object " + objectId
                + " in thread " + threadId + ".");
        }

        // The write is recorded for the innermost call only. Callers see it when this call ends
        // and its set is merged upward.
        getModifiedObjectSetStack(threadId).peek().add(objectId);
    }

    /**
     * Handles ObjectCreationEvents.
     * 
     * @param objectId
     *            The object id of the created object.
     * @param threadId
     *            The thread id of the method call creating the object.
     */
    protected void handleObjectCreation(int objectId, int threadId) {

        if (verbose) {
            System.out.println("Object created with id " + objectId
                + " in thread " + threadId + ".");
        }

        // Used for purity results
        getCreatedObjectSetStack(threadId).peek().add(objectId);
    }

    /**
     * Add the className to the HashSet in HashMap map for the key methodId.
     * The HashSet is created if there is none.
     * 
     * @param map
     *            The map containing the method ids as keys to the HashSet
     *            containing the class names that were in the hierarchy for that
     *            method id.
     * @param methodId
     *            The methodId to be added.
     * @param className
     *            The className to be added, if className is != null.
     */
    protected void addToHashMap(HashMap<Integer, HashSet<String>> map,
            int methodId, String className) {

        // The entry is created even when className is null, so static methods appear as keys with
        // an empty set.
        HashSet<String> types = map.get(methodId);

        if (types == null) {
            types = new HashSet<String>();
            map.put(methodId, types);
        }

        if (className != null) {
            types.add(className);
        }
    }

    /**
     * Handles Method start events, dynamic or not.
     * 
     * @param methodId
     *            The id of the started method.
     * @param threadId
     *            The id of the thread in which the method is called.
     * @param className
     *            The class name of the this object, or null for static
     *            methods. Only recorded as executed if not null.
     */
    protected void handleMethodStart(int methodId, int threadId,
            String className) {

        if (verbose) {
            System.out.println("Method "
                + identifierMap.getMethodIdentifier(methodId) + " in thread "
                + threadId + " started.");
        }

        // Only dynamic starts pass a class name, so static methods are never recorded as executed.
        if (className != null) {
            addToHashMap(executedMethodIds, methodId, className);
        }

        // The call stack and the created and modified set stacks are pushed together here and
        // popped together in handleMethodEnd, so all three stay at the same depth.
        getMethodCallStack(threadId).push(methodId);

        // push empty HashSets on top stack for object created by and modified
        // by the method...
        getCreatedObjectSetStack(threadId).push(new HashSet<Integer>());
        getModifiedObjectSetStack(threadId).push(new HashSet<Integer>());
    }

    /**
     * Handles DynamicMethodStartEvents.
     * 
     * @param methodId
     *            The id of the started method.
     * @param thisObjectId
     *            The id of "this" object of the started method.
     * @param threadId
     *            The id of the thread in which the method is called.
     * @param className
     *            The class name of the "this" object.
     */
    protected void handleDynamicMethodStart(int methodId, int thisObjectId,
            int threadId, String className) {

        // The this and type stacks are pushed only for dynamic starts and popped only in
        // handleDynamicMethodEnd. Static calls in between leave them untouched.
        getThisObjectStack(threadId).push(thisObjectId);
        getThisTypeStack(threadId).push(className);
        handleMethodStart(methodId, threadId, className);
    }

    /**
     * Handles StaticMethodStartEvents.
     * 
     * @param methodId
     *            The id of the started method.
     * @param threadId
     *            The id of the thread in which the method is called.
     */
    protected void handleStaticMethodStart(int methodId, int threadId) {

        handleMethodStart(methodId, threadId, null);
    }

    /**
     * Handles StaticMethodEndEvents.
     * 
     * @param methodId
     *            The id of the finished method.
     * @param threadId
     *            The id of the thread in which the method is executed.
     */
    protected void handleStaticMethodEnd(int methodId, int threadId) {

        handleMethodEnd(methodId, threadId, null);
    }

    /**
     * Handles DynamicMethodEndEvents.
     * 
     * @param methodId
     *            The id of the finished method.
     * @param threadId
     *            The id of the thread in which the method is executed.
     */
    protected void handleDynamicMethodEnd(int methodId, int threadId) {

        if (verbose) {
            System.out.println("Dynamic method "
                + identifierMap.getMethodIdentifier(methodId) + " (" + methodId
                + ") in thread " + threadId + " finished.");
        }

        // Check whether the method modified its own "this" object.
        HashSet<Integer> modifiedObjects =
            getModifiedObjectSetStack(threadId).peek();
        int thisObjectId = getThisObjectStack(threadId).pop();
        String className = getThisTypeStack(threadId).pop();

        // modifiedObjects was peeked, not popped, and must be read before handleMethodEnd pops it.
        // It already holds the writes of finished callees, so a this object changed by a callee
        // also counts.
        if (modifiedObjects.contains(thisObjectId)) {
            addToHashMap(methodsModifyingThisObject, methodId, className);
        }

        // The receiver's class is passed on, so any impurity is recorded under that class.
        handleMethodEnd(methodId, threadId, className);
    }

    /**
     * Handles method end events, dynamic or static.
     * 
     * @param methodId
     *            The id of the finished method.
     * @param threadId
     *            The id of the thread in which the method is executed.
     * @param className
     *            The class name of the "this" object, or null for static
     *            methods.
     */
    protected void handleMethodEnd(int methodId, int threadId,
            String className) {

        if (verbose) {
            System.out.println("Method "
                + identifierMap.getMethodIdentifier(methodId) + " in thread "
                + threadId + " finished.");
        }

        // The sets are popped even when the ids do not match, which keeps the depths consistent.
        // Impurity is then recorded for the popped activeMethodId, not for methodId.
        int activeMethodId = getMethodCallStack(threadId).pop();

        // Pop HashSets containing the objects created by
        // the finished method and the modified objects
        HashSet<Integer> createdObjects =
            getCreatedObjectSetStack(threadId).pop();
        HashSet<Integer> modifiedObjects =
            getModifiedObjectSetStack(threadId).pop();

        if (methodId != activeMethodId) {
            System.out.println("Method Start/End mismatch for thread "
                + threadId);
            System.out.println("Method that finished: "
                + identifierMap.getMethodIdentifier(methodId) + " (" + methodId
                + ")");
            System.out.println("Method that should have finished: "
                + identifierMap.getMethodIdentifier(activeMethodId) + " ("
                + activeMethodId + ")");
        }

        // Propagate the created and modified objects to the calling method
        if (getCreatedObjectSetStack(threadId).size() > 0) {
            // Calls have a parent...
            getCreatedObjectSetStack(threadId).peek().addAll(createdObjects);
        }

        // Merging into the caller makes a callee's created objects count as the caller's own. If a
        // callee creates object 5 and the caller later writes 5, the caller stays pure; a write to
        // an older object stays impure all the way up.
        if (getModifiedObjectSetStack(threadId).size() > 0) {
            // Calls have a parent...
            getModifiedObjectSetStack(threadId).peek().addAll(modifiedObjects);
        }

        // Was an object modified that was not created by
        // the ended method call?
        if (!createdObjects.containsAll(modifiedObjects)) {
            // A call is pure when its modified set is a subset of its created set. Created {5, 8}
            // with modified {5} is pure; modified {5, 7} is impure because 7 existed before the
            // call. Static calls are recorded with an empty class set.
            addToHashMap(impureMethodIds, activeMethodId, className);
        }
    }

    /**
     * @param args
     *            fileName identifierMapFileName resultsFileName.
     */
    public static void main(String[] args) throws IOException {

        if (args.length != 3) {
            System.out.println("Usage: java "
                + "org.bratenex.jdynpur.PurityTraceAnalyser"
                + " <traceFileName> <identifierMapFileName>"
                + " <resultsFileName>");
        } else {
            // Results are always saved and the summary is printed, but single events are not
            // echoed.
            PurityTraceAnalyser traceAnalyser =
                new PurityTraceAnalyser(args[0], MethodIdentifierMapGenerator
                    .load(args[1]), args[2], true);

            traceAnalyser.analyse(false, true);
        }
    }

    /**
     * @return Returns the impureMethodIdentifiers.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getImpureMethodIdentifiers() {
        return impureMethodIdentifiers;
    }

    /**
     * @return Returns the pureMethodIdentifiers.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getPureMethodIdentifiers() {
        return pureMethodIdentifiers;
    }

    /**
     * @return Returns the thisModifyingMethodIdentifiers.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getThisModifyingMethodIdentifiers() {
        return thisModifyingMethodIdentifiers;
    }

    /**
     * @return Returns the executedMethodIdentifiers.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getExecutedMethodIdentifiers() {
        return executedMethodIdentifiers;
    }
}
