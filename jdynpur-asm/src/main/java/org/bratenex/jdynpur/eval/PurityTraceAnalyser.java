package org.bratenex.jdynpur.eval;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.io.input.CountingInputStream;
import org.bratenex.util.ObjectIdMapper;
import org.bratenex.util.asm.FieldIdentifier;
import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.asm.MethodIdentifierMapGenerator;

/**
 * The PurityTraceAnalyser takes a trace file and analyses it to get the set of
 * pure methods.
 */
public class PurityTraceAnalyser {

    /** The input file that contains the trace information. */
    protected String fileName = null;
    /** The output file where results are stored. */
    protected String resultsFileName = null;
    /**
     * May contain a map of all method identifiers collected. Can be used after
     * the analysis is completed.
     */
    protected MethodIdentifierMapGenerator identifierMap = null; // identifies each method by integer
    /**
     * The executed methods identified by their integer id and the run-time
     * class names they were executed for.
     */
    protected HashMap<Integer, HashSet<String>> executedMethodIds = null;
    /**
     * The impure methods identified by their integer id and the class names
     * they were impure for.
     */
    protected HashMap<Integer, HashSet<String>> impureMethodIds = null;
    /**
     * Map that contains for each method the run-time class names for which the
     * this object was modified.
     */
    protected HashMap<Integer, HashSet<String>> methodsModifyingThisObject = null;

    /** Methods identified by Method identifiers. */
    protected HashMap<MethodIdentifier, HashSet<String>> pureMethodIdentifiers = null;
    /** Methods identified by Method identifiers. */
    protected HashMap<MethodIdentifier, HashSet<String>> thisModifyingMethodIdentifiers = null;
    /** Methods identified by Method identifiers. */
    protected HashMap<MethodIdentifier, HashSet<String>> impureMethodIdentifiers = null;
    /** Methods identified by Method identifiers. */
    protected HashMap<MethodIdentifier, HashSet<String>> executedMethodIdentifiers = null;

    /**
     * For each thread a stack of sets is maintained that contains the
     * identifiers of all objects that are created within the respective method
     * calls.
     */
    protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToCreatedObjectSetStackMap = null;

    /**
     * For each thread a stack of sets is maintained that contains the
     * identifiers of the parameters and their IDs that are on the stack for the
     * respective method calls.
     */
    protected HashMap<Integer, Stack<HashMap<Integer, Integer>>> threadIdToParameterSetStackMap = null;

    /**
     * ID map for improved field identification.
     */
    protected ObjectIdMapper<FieldIdentifier> fieldIdentifierMap = null;

    /**
     * For each thread a stack of sets is maintained that contains the
     * identifiers of all objects that are modified within the respective method
     * calls.
     */
    protected HashMap<Integer, Stack<HashSet<Integer>>> threadIdToModifiedObjectSetStackMap = null;

    /**
     * For each thread a stack of method ids is maintained. This is used for
     * identifying the method for which a finish method call occurred.
     */
    protected HashMap<Integer, Stack<Integer>> threadIdToMethodCallStackMap = null;

    /**
     * For each thread a stack of object ids is maintained. This is used for
     * identifying the this pointer for the run-time method being executed.
     */
    protected HashMap<Integer, Stack<Integer>> threadIdToThisStackMap = null;

    /**
     * For each thread a stack of type names is maintained. This is used for
     * identifying the runtime type of the this pointer for the run-time method
     * being executed.
     */
    protected HashMap<Integer, Stack<String>> threadIdToThisTypeMap = null;

    /** Contains parameter mutability results. */
    protected HashMap<MethodIdentifier, ParameterMutabilityInformation> parameterMutabilityInformation = null;

    /**
     * If true, than each major step of the trace processing is reported on the
     * screen.
     */
    protected boolean verbose = false;

    /** If true, the results are printed to the console. */
    protected boolean printResults = false;

    /** If true, the results will be saved to the result file. */
    protected boolean saveResults = false;

    /** If true, API methods will be excuded from results. */
    protected boolean excludeAPIMethodsFromResults = true;

    /**
     * If true, the effects on class state of all code in <clinit> methods is
     * ignored.
     */
    protected boolean ignoreEffectsOfStaticInitializers = true;

    /**
     * Maps each object on its state. The State is represented by a map from
     * field IDs to IDs of objects (or arrays) that are assigned to them.
     */
    private HashMap<Integer, HashMap<Integer, Integer>> heap;
    /**
     * If this variable is set to true, additionally analysis is done to
     * determine method parameters that are passed in unmodified state.
     */
    private boolean analyseParameterMutability;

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
        this.fieldIdentifierMap = new ObjectIdMapper<FieldIdentifier>();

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

    /**
     * Creates a new PurityTraceAnalysis with solely the given trace file to
     * analyse.
     *
     * @param fileName
     *            trace file.
     * @param resultsFileName
     *            name of the results file.
     * @param saveResults
     *            if true, results will be saved to the results file.
     * @param analyseParameterMutability
     *            if true, then parameter immutability is analysed as well.
     */
    public PurityTraceAnalyser(final String fileName,
            final String resultsFileName, final boolean saveResults,
            final boolean analyseParameterMutability) {
        this.fileName = fileName;
        this.resultsFileName = resultsFileName;
        this.saveResults = saveResults;
        // API methods are kept in the results of every instance built by this constructor,
        // overriding the field default.
        this.excludeAPIMethodsFromResults = false;
        this.analyseParameterMutability = analyseParameterMutability;
        this.identifierMap = new MethodIdentifierMapGenerator();
        this.fieldIdentifierMap = new ObjectIdMapper<FieldIdentifier>();
        this.impureMethodIds = new HashMap<Integer, HashSet<String>>();
        this.executedMethodIds = new HashMap<Integer, HashSet<String>>();
        this.methodsModifyingThisObject = new HashMap<Integer, HashSet<String>>();
        this.threadIdToMethodCallStackMap =
            new HashMap<Integer, Stack<Integer>>();
        this.threadIdToCreatedObjectSetStackMap =
            new HashMap<Integer, Stack<HashSet<Integer>>>();
        this.threadIdToModifiedObjectSetStackMap =
            new HashMap<Integer, Stack<HashSet<Integer>>>();
        this.threadIdToThisStackMap = new HashMap<Integer, Stack<Integer>>();
        this.threadIdToThisTypeMap = new HashMap<Integer, Stack<String>>();
        // Parameter stacks, mutability results and heap stay null when the analysis is off. Every
        // access to them is guarded by analyseParameterMutability.
        if (analyseParameterMutability) {
            this.threadIdToParameterSetStackMap =
                new HashMap<Integer, Stack<HashMap<Integer, Integer>>>();
            this.parameterMutabilityInformation =
                new HashMap<MethodIdentifier, ParameterMutabilityInformation>();
            this.heap = new HashMap<Integer, HashMap<Integer, Integer>>(10000);
        }
    }

    /**
     * Analyses the current trace file.
     *
     * @param verbose
     *            verbose flag
     * @param printResults
     *            If true, the results are printed to the console.
     * @throws IOException
     *             in case of an error while reading the input trace file
     */
    public void analyse(final boolean verbose, final boolean printResults)
        throws IOException {
        int loopCounter = 0;
        System.out.println("Analyzing trace " + fileName);
        this.verbose = verbose;
        this.printResults = printResults;
        File traceFile = new File(fileName);
        long fileSize = traceFile.length();
        CountingInputStream countingInputStream =
            new CountingInputStream(new BufferedInputStream(new FileInputStream(
                        traceFile)));
        DataInputStream dataInputStream =
            new DataInputStream(countingInputStream);
        // "00" rounds to whole numbers and pads to at least two digits, so 7.6 prints as "08".
        NumberFormat formatter = new DecimalFormat("00");
        String percentageString = null;
        while (loopCounter >= 0) {
            loopCounter++;
            // Progress is checked every 100000 events from the bytes consumed so far. For example,
            // 2500000 of 10000000 bytes gives 25.0, formatted as "25". A percentage is printed
            // only once a different value appears, so it reports the step just completed.
            if (loopCounter > 0 && loopCounter % 100000 == 0) {
                double percentageDone =
                    countingInputStream.getCount() * 100.0 / fileSize;
                String newPercentageString = formatter.format(percentageDone);
                if (percentageString != null
                        && !newPercentageString.equals(percentageString)) {
                    System.out.println(percentageString + "% done.");
                }
                percentageString = newPercentageString;
            }
            try {
                int eventType = dataInputStream.readInt();
                // method (10) and field (12) identifier definitions carry no
                // thread id and are handled below
                if (eventType == 10
                        || eventType == 12) {
                } else {
                    // Every record except a definition carries the thread id and one int value.
                    // Cases 4, 11, 13 and 14 read further fields, and reading more or fewer than
                    // were written would misalign every later record.
                    int threadId = dataInputStream.readInt();
                    int value = dataInputStream.readInt();
                    switch (eventType) {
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
                            // Dots become slashes, so runtime class names are stored in
                            // slash-separated form.
                            String className =
                                dataInputStream.readUTF().replace('.', '/');
                            handleDynamicMethodStart(value, thisObjectId,
                                    threadId, className);
                            break;
                        case 5:
                            handleStaticMethodStart(value, threadId);
                            break;
                        case 6:
                            // A dynamic end for a method id never defined by a type 10 record is
                            // skipped without popping any stack.
                            if (this.identifierMap.getMethodIdentifier(value) == null) {
                                System.out.println("Ignoring method end "
                                        + value + " for thread " + threadId);
                            } else {
                                handleDynamicMethodEnd(value, threadId);
                            }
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
                        case 11:
                            // The object id is read even when parameter mutability is off, so that
                            // the stream stays aligned on the next record.
                            int objectId = dataInputStream.readInt();
                            if (analyseParameterMutability) {
                                this.handleParameter(value, threadId, objectId);
                            }
                            break;
                        case 13:
                            int fieldId = value;
                            int changedObjectId = dataInputStream.readInt();
                            int valueId = dataInputStream.readInt();
                            this.handleObjectFieldWrite(fieldId,
                                    threadId, changedObjectId, valueId);
                            break;
                        case 14:
                            changedObjectId = value;
                            int arrayIndex = dataInputStream.readInt();
                            int newObjectId = dataInputStream.readInt();
                            this.handleObjectArrayModification(threadId,
                                    changedObjectId, arrayIndex, newObjectId);
                            break;
                        default:
                            throw new RuntimeException(
                                    "Illegal trace event code " + eventType);
                    }
                }
                // Definition records carry no thread id. Type 10 holds method id, access flags and
                // identifier string, and type 12 holds field id and identifier string. A method
                // must be defined before any record that looks its id up, such as the end check in
                // case 6, the API filter or the result conversion.
                if (eventType == 10) {
                    int methodId = dataInputStream.readInt();
                    int access = dataInputStream.readInt();
                    String methodName = dataInputStream.readUTF();
                    MethodIdentifier identifier =
                        MethodIdentifier.parseFromIdentifier(methodName, access);
                    identifierMap.add(methodId, identifier);
                } else if (eventType == 12) {
                    int fieldId = dataInputStream.readInt();
                    String fieldIdentifier = dataInputStream.readUTF();
                    FieldIdentifier identifier =
                        FieldIdentifier.parseIdentifierFromString(fieldIdentifier);
                    this.fieldIdentifierMap.put(fieldId, identifier);
                }
            } catch (EOFException e) {
                // End of file ends the analysis, even when it is hit in the middle of a record. In
                // that case the partial record is dropped, and the results cover only the events
                // read so far.
                dataInputStream.close();
                handleTraceEnd();
                break;
            } catch (IOException | RuntimeException failure) {
                // Any other failure ends the analysis too; the trace is closed first.
                dataInputStream.close();
                throw failure;
            }
        }
        System.out.println();
    }

    /**
     * Returns the field map for the object id. If there is none associated
     * with the id, then a new map is created and returned. The new map is
     * associated with the id in {@link PurityTraceAnalyser#heap}.
     *
     * @param objectId
     *            object id
     * @return map from field ids to object ids associated with the object id.
     */
    private HashMap<Integer, Integer> getOrCreateMapForObject(final int objectId) {
        HashMap<Integer, Integer> result = heap.get(objectId);
        if (result == null) {
            result = new HashMap<Integer, Integer>();
            heap.put(objectId, result);
        }
        return result;
    }

    /**
     * Gets the transitive state of a given object. The transitive state is a
     * superset of all objects that are referenced by field in the object and
     * all elements of the arrays contained within the object (or in any object
     * that is transitively contained).
     *
     * @param objectId
     *            The id of the object for which the state is to be determined.
     * @return the set of all object and array Ids referenced in the transitive
     *         state of the object.
     */
    protected HashSet<Integer> getTransitiveStateForObject(int objectId) {
        // The result includes objectId itself, so a parameter modified directly is caught as well
        // as one modified through a reachable object.
        HashSet<Integer> result = new HashSet<Integer>(100);
        addStateRecursively(objectId, result);
        return result;
    }

    /**
     * Recursively adds all objects and arrays reachable through stored
     * references.
     *
     * @param objectId
     *            current id of the object we are looking at. Add the id to the
     *            set, if it is not already in and continues to find the state
     *            for this object.
     * @param result
     *            each object that is encountered is stored in result. Then the
     *            recursion continues. result is used to check whether an object
     *            was already handled and to avoid an infinite recursion.
     */
    private void addStateRecursively(final int objectId,
            final HashSet<Integer> result) {
        // The visited check stops cycles, such as two objects referring to each other. Recursion
        // depth still grows with the longest reference chain.
        if (!result.contains(Integer.valueOf(objectId))) {
            result.add(objectId);
            HashMap<Integer, Integer> state = this.heap.get(objectId);
            if (state != null) {
                for (Integer childObjectId : state.values()) {
                    addStateRecursively(childObjectId, result);
                }
            }
        }
    }

    /**
     * Handle the event that in thread threadId an object outerObject is
     * modified. This is an alias event to
     * {@link #handleObjectFieldWrite(int, int, int, int)}.
     *
     * @param threadId
     *            current thread Id
     * @param outerObject
     *            id of the outer object that is modified (at index arrayIndex).
     * @param arrayIndex
     *            index of field modified
     * @param newObject
     *            new value for field at index arrayIndex.
     */
    protected void handleObjectArrayModification(final int threadId,
            final int outerObject, final int arrayIndex, final int newObject) {
        // Array indices are stored as field ids in the same per-object map. This works because an
        // array has indices and no fields.
        this.handleObjectFieldWrite(arrayIndex, threadId, outerObject,
                newObject);
    }

    /**
     * Handle the event that in thread threadId an object changedObjectId is
     * modified.
     *
     * @param fieldId
     *            id of the field that is modified
     * @param threadId
     *            current thread Id
     * @param changedObjectId
     *            id of the object that is modified (at index fieldId)
     * @param newValueObjectId
     *            new value for field at index fieldId
     */
    protected void handleObjectFieldWrite(final int fieldId,
            final int threadId, final int changedObjectId, final int newValueObjectId) {
        // The heap is kept only when parameter mutability is analysed. Each field keeps just its
        // latest value, so a transitive state reflects references as they stand when a run ends.
        if (analyseParameterMutability) {
            HashMap<Integer, Integer> objectFields =
                this.getOrCreateMapForObject(changedObjectId);
            objectFields.put(fieldId, newValueObjectId);
        }
        // The write always counts as a modification of the changed object for the current run,
        // whether or not the heap is kept.
        this.getModifiedObjectSetStack(threadId).peek().add(changedObjectId);

    }

    /**
     * Handles parameters that are passed to the top of the method call stack.
     *
     * @param index
     *            parameter index, position within the method call.
     * @param threadId
     *            thread whose parameter is handled.
     * @param objectId
     *            Id of the object passed.
     */
    protected void handleParameter(final int index, final int threadId,
            final int objectId) {
        Stack<HashMap<Integer, Integer>> parameters =
            getParameterSetStack(threadId);
        // The assert runs only with assertions enabled; otherwise an empty stack makes peek throw
        // EmptyStackException. A parameter record must follow the start of the run it belongs to.
        assert parameters.size() > 0 : "No parameter set found.";
        // A repeated index overwrites the earlier object id for this run.
        parameters.peek().put(index, objectId);
    }

    /**
     * Returns the stack for storing the types of the this pointer for each
     * thread. If there is none for the thread id, a new one is created, stored
     * internally and returned.
     *
     * @param threadId
     *            id of the thread
     * @return stack of the this types for the current runtime methods for each
     *         thread.
     */
    protected Stack<String> getThisTypeStack(final int threadId) {
        Stack<String> result = this.threadIdToThisTypeMap.get(threadId);
        if (result == null) {
            result = new Stack<String>();
            this.threadIdToThisTypeMap.put(threadId, result);
        }
        return result;
    }

    /**
     * Returns the stack for storing the this pointer for each thread. If there
     * is none for the thread id, a new one is created, stored internally and
     * returned.
     *
     * @param threadId
     *            id of the thread
     * @return stack of the this pointer for the current runtime methods for
     *         each thread.
     */
    protected Stack<Integer> getThisObjectStack(final int threadId) {
        Stack<Integer> result = this.threadIdToThisStackMap.get(threadId);
        if (result == null) {
            result = new Stack<Integer>();
            this.threadIdToThisStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * Returns the stack of executed methods for each thread. If there is none
     * for the thread id, a new one is created, stored internally and returned.
     *
     * @param threadId
     *            id of the thread
     * @return stack of executed methods for each thread.
     */
    protected Stack<Integer> getMethodCallStack(final int threadId) {
        Stack<Integer> result = this.threadIdToMethodCallStackMap.get(threadId);
        if (result == null) {
            result = new Stack<Integer>();
            this.threadIdToMethodCallStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * Returns the set of objects created in the current method run for a given
     * thread. If there is none for the thread id, a new one is created, stored
     * internally and returned.
     *
     * @param threadId
     *            id of the thread
     * @return set of objects created in the current method run for each thread.
     */
    protected Stack<HashSet<Integer>> getCreatedObjectSetStack(
            final int threadId) {
        Stack<HashSet<Integer>> result =
            this.threadIdToCreatedObjectSetStackMap.get(threadId);
        if (result == null) {
            result = new Stack<HashSet<Integer>>();
            this.threadIdToCreatedObjectSetStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * Returns the set of objects modified in the current method run for a given
     * thread. If there is none for the thread id, a new one is created, stored
     * internally and returned.
     *
     * @param threadId
     *            id of the thread
     * @return set of objects modified in the current method run for each
     *         thread.
     */
    protected Stack<HashSet<Integer>> getModifiedObjectSetStack(
            final int threadId) {
        Stack<HashSet<Integer>> result =
            this.threadIdToModifiedObjectSetStackMap.get(threadId);
        if (result == null) {
            result = new Stack<HashSet<Integer>>();
            this.threadIdToModifiedObjectSetStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * Returns the stack of parameter maps (parameter index to object id) of the
     * current method runs for a given thread. If there is none for the thread
     * id, a new one is created, stored internally and returned.
     *
     * @param threadId
     *            id of the thread
     * @return stack of parameter maps for the current method runs of the
     *         thread.
     */
    protected Stack<HashMap<Integer, Integer>> getParameterSetStack(
            final int threadId) {
        Stack<HashMap<Integer, Integer>> result =
            this.threadIdToParameterSetStackMap.get(threadId);
        if (result == null) {
            result = new Stack<HashMap<Integer, Integer>>();
            this.threadIdToParameterSetStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * Checks whether a method identifier identifies an api method or not.
     *
     * @param methodId
     *            not null id of the method to be looked up.
     * @return true if the method is an API method, e.g. from the java or sun
     *         packages.
     */
    protected boolean isAPIMethod(final int methodId) {
        MethodIdentifier identifier =
            this.identifierMap.getMethodIdentifier(methodId);
        // Matching is by prefix on the class name, so any class name starting with "java" or
        // "sun", "javax" ones included, counts as API. The method id must have been defined by a
        // type 10 record first.
        if (identifier.getClassName().startsWith("java")
                || identifier.getClassName().startsWith("sun")) {
            return true;
        }
        return false;
    }

    /**
     * Converts a map whose keys are method ids into a map whose keys are method
     * names.
     *
     * @param map
     *            input map with keys as method ids.
     * @return a map with keys as method names.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> convertMap(
            final HashMap<Integer, HashSet<String>> map) {
        HashMap<MethodIdentifier, HashSet<String>> result =
            new HashMap<MethodIdentifier, HashSet<String>>();
        Iterator<Integer> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            int methodId = iterator.next().intValue();
            // With the filter on, API methods are dropped here. The value sets are the same set
            // objects as in the input map.
            if (this.excludeAPIMethodsFromResults && this.isAPIMethod(methodId)) {
                continue;
            }
            result.put(this.identifierMap.getMethodIdentifier(methodId),
                    map.get(methodId));
        }
        return result;
    }

    /**
     * This method should be invoked at the end of the file. It finalises the
     * pure methods information.
     */
    protected void handleTraceEnd() {
        Iterator<Integer> iterator = executedMethodIds.keySet().iterator();
        Vector<String> pureMethodNames = new Vector<String>(executedMethodIds.size());
        // maps pure method ids to their run-time classes in which the methods
        // are called.
        this.pureMethodIdentifiers =
            new HashMap<MethodIdentifier, HashSet<String>>();
        this.impureMethodIdentifiers = convertMap(this.impureMethodIds);
        this.thisModifyingMethodIdentifiers =
            convertMap(this.methodsModifyingThisObject);
        this.executedMethodIdentifiers = convertMap(this.executedMethodIds);
        while (iterator.hasNext()) {
            int methodId = iterator.next().intValue();
            // A method is pure when it was executed and no run of it, for any runtime class, was
            // recorded impure.
            if (!this.impureMethodIds.containsKey(Integer.valueOf(methodId))) {
                // Names are gathered before the API filter, so the printed list and count may
                // include methods that are left out of pureMethodIdentifiers.
                pureMethodNames.add(identifierMap.getMethodIdentifier(methodId).toString());
                if (excludeAPIMethodsFromResults && isAPIMethod(methodId)) {
                    continue;
                }
                pureMethodIdentifiers.put(this.identifierMap.getMethodIdentifier(methodId),
                        this.executedMethodIds.get(Integer.valueOf(methodId)));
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
                    + this.executedMethodIds.size());
        }
        System.out.println("Saving results to " + this.resultsFileName);
        // Results are built even when they are not saved. parameterMutabilityInformation is null
        // when that analysis is off.
        PurityResults results =
            new PurityResults(this.pureMethodIdentifiers,
                    this.impureMethodIdentifiers,
                    this.thisModifyingMethodIdentifiers,
                    this.executedMethodIdentifiers,
                    this.parameterMutabilityInformation);
        // A failure while saving is printed and swallowed, so analyse still returns normally.
        if (this.saveResults) {
            try {
                results.saveXML(this.resultsFileName);
            } catch (Exception e) {
                System.out.println("An exception occured saving results.");
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Handles an array creation event for a given thread. The arrays id is
     * objectId.
     *
     * @param objectId
     *            id of the array that has been created
     * @param threadId
     *            thread in which the array creation occured.
     */
    protected void handleArrayCreation(final int objectId, final int threadId) {
        if (this.verbose) {
            System.out.println("Array created with id " + objectId
                    + " in thread " + threadId + ".");
        }
        this.getCreatedObjectSetStack(threadId).peek().add(Integer.valueOf(
                    objectId));
    }

    /**
     * Handles an array modification event for a given thread. The arrays id is
     * objectId.
     *
     * @param objectId
     *            id of the array that has been modified.
     * @param threadId
     *            thread in which the array modification occured.
     */
    protected void handleArrayModification(final int objectId,
            final int threadId) {
        if (this.verbose) {
            System.out.println("Array " + objectId + " modified in thread "
                    + threadId + ".");
        }
        this.getModifiedObjectSetStack(threadId).peek().add(Integer.valueOf(
                    objectId));
    }

    /**
     * Handles a static field write event within the given thread.
     *
     * @param threadId
     *            thread in which a static field has been modified.
     */
    protected void handleStaticFieldWrite(final int threadId) {
        if (this.verbose) {
            System.out.println("Static field written in thread " + threadId
                    + ".");
        }
        // The call stack must be non-empty here; a static write outside any open run throws
        // EmptyStackException.
        MethodIdentifier methodIdentifier =
            this.identifierMap.getMethodIdentifier(this.getMethodCallStack(threadId).peek());
        // Only writes whose innermost running method is a <clinit> are ignored. A method called
        // from a static initializer still records the write.
        if (this.ignoreEffectsOfStaticInitializers
                && methodIdentifier.getMethodName().equals(
                    "<clinit>")) {
            if (this.verbose) {
                System.out.println("Ignoring static field write in <clinit> of class "
                        + methodIdentifier.getClassName());
            }
        } else {
            // -1 stands for the static state as a pseudo object
            this.getModifiedObjectSetStack(threadId).peek().add(Integer.valueOf(
                        -1));
        }
    }

    /**
     * Handles a field write event within the given thread for the given field
     * and object.
     *
     * @param objectId
     *            id of the object for which a field is modified.
     * @param threadId
     *            thread in which the field modification occured.
     */
    protected void handleFieldWrite(final int objectId, final int threadId) {
        if (this.verbose) {
            System.out.println("Field written in object " + objectId
                    + " in thread " + threadId + ".");
        }
        this.getModifiedObjectSetStack(threadId).peek().add(Integer.valueOf(
                    objectId));
    }

    /**
     * Handles an object creation event.
     *
     * @param objectId
     *            id of the newly created object.
     * @param threadId
     *            thread in which the objects creation occured.
     */
    protected void handleObjectCreation(final int objectId, final int threadId) {
        if (this.verbose) {
            System.out.println("Object created with id " + objectId
                    + " in thread " + threadId + ".");
        }
        this.getCreatedObjectSetStack(threadId).peek().add(Integer.valueOf(
                    objectId));
    }

    /**
     * Adds className to the runtime classes recorded for methodId, creating the set on first use.
     */
    protected void addToHashMap(HashMap<Integer, HashSet<String>> map, int methodId, String className) {
        HashSet<String> types = map.get(Integer.valueOf(methodId));
        if (types == null) {
            types = new HashSet<String>();
            map.put(Integer.valueOf(methodId), types);
        }
        // The method key is created even for a null class name, leaving an empty set of classes.
        if (className != null) {
            types.add(className);
        }
    }

    /**
     * Handles a method start event within the given thread.
     *
     * @param methodId
     *            id of the started method.
     * @param threadId
     *            thread in which the method has started.
     * @param className
     *            name of the runtime class for which the method has started.
     */
    protected void handleMethodStart(final int methodId,
            final int threadId, final String className) {
        if (this.verbose) {
            System.out.println("Method "
                    + this.identifierMap.getMethodIdentifier(methodId)
                    + " in thread " + threadId + " started.");
        }
        // Static starts pass null and enter the method with no runtime class. handleTraceEnd draws
        // pure methods from executedMethodIds alone.
        addToHashMap(this.executedMethodIds, methodId, className);
        // Every start pushes one entry onto each per-thread stack, and handleMethodEnd pops one
        // from each. Created, modified and parameter events always write into the top entry, so
        // such an event on a thread with no open run makes peek throw EmptyStackException.
        this.getMethodCallStack(threadId).push(Integer.valueOf(methodId));
        this.getCreatedObjectSetStack(threadId).push(new HashSet<Integer>());
        this.getModifiedObjectSetStack(threadId).push(new HashSet<Integer>());
        if (analyseParameterMutability) {
            this.getParameterSetStack(threadId).push(new HashMap<Integer, Integer>());
        }
    }

    /**
     * Handles a method start event within the given thread. It stores the given
     * this object and its type.
     *
     * @param methodId
     *            id of the started method.
     * @param threadId
     *            thread in which the method has started.
     * @param className
     *            name of the runtime class for which the method has started.
     * @param thisObjectId
     *            id of the this object passed into the currently running
     *            runtime method.
     */
    protected void handleDynamicMethodStart(final int methodId,
            final int thisObjectId,
            final int threadId, final String className) {
        // One entry is pushed per dynamic start, and only handleDynamicMethodEnd pops it.
        getThisObjectStack(threadId).push(Integer.valueOf(thisObjectId));
        getThisTypeStack(threadId).push(className);
        this.handleMethodStart(methodId, threadId, className);
    }

    /**
     * Handles a static method start event within the given thread.
     *
     * @param methodId
     *            id of the started method.
     * @param threadId
     *            thread in which the method has started.
     */
    protected void handleStaticMethodStart(final int methodId,
            final int threadId) {
        handleMethodStart(methodId, threadId, null);
    }

    /**
     * Handles a static method end event within the given thread.
     *
     * @param methodId
     *            id of the ended method.
     * @param threadId
     *            thread in which the method has finished.
     */
    protected void handleStaticMethodEnd(final int methodId,
            final int threadId) {
        handleMethodEnd(methodId, threadId, null);
    }

    /**
     * Handles a method end event within the given thread.
     *
     * @param methodId
     *            id of the ended method.
     * @param threadId
     *            thread in which the method has finished.
     */
    protected void handleDynamicMethodEnd(final int methodId,
            final int threadId) {
        if (this.verbose) {
            System.out.println("Dynamic method "
                    + this.identifierMap.getMethodIdentifier(methodId) + " ("
                    + methodId + ") in thread " + threadId + " finished.");
        }
        // The modified set is read before handleMethodEnd pops and merges it. It already holds the
        // effects of all finished callees, so a this object changed by a nested call also marks
        // this run as modifying this.
        HashSet<Integer> modifiedObjects =
            this.getModifiedObjectSetStack(threadId).peek();
        // These pops pair with the pushes in handleDynamicMethodStart. Static starts push nothing
        // onto these stacks, so static ends go through handleStaticMethodEnd and never pop them.
        int thisObjectId = getThisObjectStack(threadId).pop();
        String className = getThisTypeStack(threadId).pop();
        if (modifiedObjects.contains(Integer.valueOf(thisObjectId))) {
            addToHashMap(this.methodsModifyingThisObject, methodId, className);
        }
        handleMethodEnd(methodId, threadId, className);
    }

    /**
     * Handles a method end event within the given thread.
     *
     * @param methodId
     *            id of the ended method.
     * @param threadId
     *            thread in which the method has finished.
     * @param className
     *            name of the runtime class for which the method has finished.
     */
    protected void handleMethodEnd(final int methodId, final int threadId, String className) {
        if (this.verbose) {
            System.out.println("Method "
                    + this.identifierMap.getMethodIdentifier(methodId)
                    + " in thread " + threadId + " finished.");
        }
        // A mismatch is only reported. The popped sets are still processed as if the ended method
        // were the active one.
        int activeMethodId = this.getMethodCallStack(threadId).pop().intValue();
        HashSet<Integer> createdObjects =
            this.getCreatedObjectSetStack(threadId).pop();
        HashMap<Integer, Integer> parameters = null;
        HashSet<Integer> modifiedObjects =
            this.getModifiedObjectSetStack(threadId).pop();
        if (methodId != activeMethodId) {
            System.out.println("Method Start/End mismatch for thread "
                    + threadId);
            System.out.println("Method that finished: "
                    + this.identifierMap.getMethodIdentifier(methodId) + " ("
                    + methodId + ")");
            System.out.println("Method that should have finished: "
                    + this.identifierMap.getMethodIdentifier(activeMethodId)
                    + " (" + activeMethodId + ")");
        }
        // Static runs take the declaring class name from the method identifier, so their results
        // are keyed by that class.
        if (className == null) {
            MethodIdentifier identifier =
                this.identifierMap.getMethodIdentifier(methodId);
            className = identifier.getClassName();
        }
        // Merging into the parent makes effects transitive. A caller inherits everything its
        // callees created and modified, so a caller that modifies an object built by a callee
        // still counts as pure. The size checks skip the merge for the outermost run of a thread.
        if (this.getCreatedObjectSetStack(threadId).size() > 0) {
            // Add all created objects to newly created objects map of
            // parent method run.
            this.getCreatedObjectSetStack(threadId).peek().addAll(
                    createdObjects);
        }
        if (this.getModifiedObjectSetStack(threadId).size() > 0) {
            // Add all modified objects to modified objects map of
            // parent method run.
            this.getModifiedObjectSetStack(threadId).peek().addAll(
                    modifiedObjects);
        }
        // A run is impure when it modified any object that it did not create itself or receive
        // from a finished callee's creations. For example, created {5,6} with modified {6} stays
        // pure, while modified {6,7} is impure. The pseudo object -1 for static state is never
        // created, so any recorded static write makes the run impure. The entry is filed under the
        // popped id, which differs from methodId only after a start/end mismatch.
        if (!createdObjects.containsAll(modifiedObjects)) {
            // method modified objects it did not create, so it is impure
            this.addToHashMap(this.impureMethodIds, activeMethodId, className);
        }
        if (analyseParameterMutability) {
            // The popped parameters are checked against this run's own modified set, which already
            // includes its callees' modifications.
            parameters =
                this.getParameterSetStack(threadId).pop();
            this.processParameterModification(parameters, modifiedObjects, methodId, className);
        }
    }

    /**
     * Processes the parameters and updates the results.
     *
     * @param parameters
     *            all parameters that have been passed to a method.
     * @param modifiedObjects
     *            all objects modified in the method.
     * @param methodId
     *            id of the method that is processed.
     * @param className
     *            class type of the method processed.
     */
    protected void processParameterModification(
            final HashMap<Integer, Integer> parameters,
            final HashSet<Integer> modifiedObjects, final int methodId, final String className) {
        HashSet<Integer> unmodifiedParameters =
            new HashSet<Integer>(parameters.size());
        Iterator<Integer> parameterIterator = parameters.keySet().iterator();
        while (parameterIterator.hasNext()) {
            int parameterIndex = parameterIterator.next().intValue();
            int objectId = parameters.get(parameterIndex).intValue();
            // -1 marks a value type parameter, which cannot be modified
            if (objectId == -1) {
                unmodifiedParameters.add(Integer.valueOf(parameterIndex));
            } else {
                // A reference parameter counts as unmodified only if no object reachable from it
                // through the recorded heap was modified during the run. For example, parameter 1
                // bound to object 8, whose field points to 9, is lost when the run modified 9.
                HashSet<Integer> transitiveState = getTransitiveStateForObject(objectId);
                boolean isUnmodified = true;
                Iterator<Integer> transitiveIterator = transitiveState.iterator();
                while (transitiveIterator.hasNext()) {
                    int elementObjectId = transitiveIterator.next().intValue();
                    if (modifiedObjects.contains(Integer.valueOf(elementObjectId))) {
                        isUnmodified = false;
                        break;
                    }
                }
                if (isUnmodified) {
                    unmodifiedParameters.add(Integer.valueOf(parameterIndex));
                }
            }
        }
        MethodIdentifier identifier =
            identifierMap.getMethodIdentifier(methodId);
        ParameterMutabilityInformation information =
            parameterMutabilityInformation.get(identifier);
        if (information == null) {
            information = new ParameterMutabilityInformation(identifier);
            parameterMutabilityInformation.put(identifier, information);
        }
        // Across runs, the unmodified parameters kept for a runtime class can only shrink.
        information.updateUnmodifiedParameters(className, unmodifiedParameters);
        // All passed indices are recorded, modified or not, so getParameters lists every index
        // seen for the method.
        parameterIterator = parameters.keySet().iterator();
        while (parameterIterator.hasNext()) {
            int parameterIndex = parameterIterator.next().intValue();
            information.addParameter(parameterIndex);
        }
    }

    /**
     * Analyses a trace file and saves the results.
     *
     * @param args
     *            trace file name, results file name and whether parameter
     *            mutability is analysed.
     * @throws IOException
     *             in case of an error while reading the trace file
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.out.println("Usage: "
                    + "java org.bratenex.jdynpur.PurityTraceAnalyser <traceFileName> <resultsFileName> <analyseParameterMutability>");
        } else {
            // Only "true", ignoring case, enables the analysis; any other text turns it off.
            Boolean analyseParameterMutability = new Boolean(args[2]);
            if (analyseParameterMutability) {
                System.out.println("Parameter Mutability Analysis is turned on.");
            } else {
                System.out.println("Parameter Mutability Analysis is turned off.");
            }
            // Results are always saved and printed, with verbose output off.
            PurityTraceAnalyser traceAnalyser =
                new PurityTraceAnalyser(args[0], args[1], true, analyseParameterMutability);
            traceAnalyser.analyse(false, true);
        }
    }

    /**
     * @return the impureMethodIdentifiers
     */
    public HashMap<MethodIdentifier, HashSet<String>> getImpureMethodIdentifiers() {
        return impureMethodIdentifiers;
    }

    /**
     * @return the pureMethodIdentifiers
     */
    public HashMap<MethodIdentifier, HashSet<String>> getPureMethodIdentifiers() {
        return pureMethodIdentifiers;
    }

    /**
     * @return the thisModifyingMethodIdentifiers
     */
    public HashMap<MethodIdentifier, HashSet<String>> getThisModifyingMethodIdentifiers() {
        return thisModifyingMethodIdentifiers;
    }

    /**
     * @return the executedMethodIdentifiers
     */
    public HashMap<MethodIdentifier, HashSet<String>> getExecutedMethodIdentifiers() {
        return executedMethodIdentifiers;
    }

    /**
     * This class can be used to store information about passed parameters.
     */
    public static class ParameterMutabilityInformation
        implements
        Serializable {
        private static final long serialVersionUID = 3550107163836583142L;
        private MethodIdentifier methodIdentifier;
        private HashMap<String, HashSet<Integer>> runtimeClassNameToUnmodifiedParametersMap;
        private HashSet<Integer> parameters;

        /**
         * Creates a new information records and initialises some data
         * structures.
         *
         * @param methodIdentifier
         *            id of the analysed method
         */
        public ParameterMutabilityInformation(
            final MethodIdentifier methodIdentifier) {
            super();
            this.methodIdentifier = methodIdentifier;
            this.runtimeClassNameToUnmodifiedParametersMap =
                new HashMap<String, HashSet<Integer>>();
            this.parameters = new HashSet<Integer>();
        }

        public MethodIdentifier getMethodIdentifier() {
            return this.methodIdentifier;
        }

        /**
         * Updates the underlying map: for an already known run-time type only
         * the parameters that stayed unmodified in every run are kept.
         *
         * @param runtimeClassName
         *            run-time type of the this-pointer of the analysed method.
         * @param unmodifiedParameters
         *            parameters that were not modified in the analysed method
         *            run.
         */
        public void updateUnmodifiedParameters(final String runtimeClassName,
                final HashSet<Integer> unmodifiedParameters) {
            HashSet<Integer> oldUnmodifiedParameters =
                this.runtimeClassNameToUnmodifiedParametersMap.get(runtimeClassName);
            // The intersection over all runs for this runtime class is kept. For example, {0,1,2}
            // after one run and {0,2} after the next leaves {0,2}. Removals are collected first
            // because removing from a HashSet while iterating it throws
            // ConcurrentModificationException.
            if (oldUnmodifiedParameters != null) {
                HashSet<Integer> parametersToDelete = new HashSet<Integer>();
                for (Integer unmodifiedParameter : oldUnmodifiedParameters) {
                    if (!unmodifiedParameters.contains(unmodifiedParameter)) {
                        parametersToDelete.add(unmodifiedParameter);
                    }
                }
                for (Integer parameter : parametersToDelete) {
                    oldUnmodifiedParameters.remove(parameter);
                }
            } else {
                // The first set is cloned, so later changes to the stored set and to the caller's
                // set do not reach each other.
                this.runtimeClassNameToUnmodifiedParametersMap.put(runtimeClassName,
                        (HashSet<Integer>) unmodifiedParameters.clone());
            }

        }

        /**
         * Adds another seen parameter to the current information.
         *
         * @param parameterIndex
         *            index of the parameter.
         */
        public void addParameter(int parameterIndex) {
            parameters.add(parameterIndex);
        }

        /**
         * @return the parameters
         */
        public HashSet<Integer> getParameters() {
            return parameters;
        }

        /**
         * @return the runtimeClassNameToUnmodifiedParametersMap
         */
        public HashMap<String, HashSet<Integer>> getRuntimeClassNameToUnmodifiedParametersMap() {
            return runtimeClassNameToUnmodifiedParametersMap;
        }
    }

    /**
     * @return the parameterMutabilityInformation
     */
    public HashMap<MethodIdentifier, ParameterMutabilityInformation> getParameterMutabilityInformation() {
        return parameterMutabilityInformation;
    }
}
