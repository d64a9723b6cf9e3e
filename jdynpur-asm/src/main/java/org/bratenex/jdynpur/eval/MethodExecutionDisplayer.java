package org.bratenex.jdynpur.eval;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.asm.MethodIdentifierMapGenerator;

/**
 * Displays the execution of a given method.
 */
public class MethodExecutionDisplayer extends PurityTraceAnalyser {

    /**
     * The MethodIdentifier of the sought method.
     */
    protected MethodIdentifier identifier = null;

    /**
     * The identifier for that method.
     */
    protected int soughtMethodId = -1;

    /**
     * Indicates how many of the sought method are running.
     */
    protected int numberOfRunningMethods = 0;

    /**
     * Constructor, calls superclass constructor.
     *
     * @param traceFileName
     *            The file to read from.
     * @param identifierMap
     *            The map from identifiers to MethodIdentifier objects.
     * @param identifier
     *            The MethodIdentifier of the method.
     */
    public MethodExecutionDisplayer(String traceFileName, MethodIdentifierMapGenerator identifierMap,
            MethodIdentifier identifier) {
        super(traceFileName, identifierMap, null, false);
        this.identifier = identifier;
        // The sought method's numeric id is looked up once here, so every handler below compares
        // plain ints. main expects this lookup to throw NoSuchElementException for a method that
        // is not in the map.
        this.soughtMethodId = identifierMap.getIdentifier(identifier);
        System.out.println("ID of sought method: " + this.soughtMethodId);
    }

    /**
     * Displays that an array is being created.
     * @param objectId
     *            See above.
     * @param threadId
     *            See above.
     */
    @Override
    protected void handleArrayCreation(int objectId, int threadId) {
        // Each handler only adds output and then always delegates, so the analysis state stays the
        // same as in PurityTraceAnalyser.
        if (isMethodRunning()) {
            System.out.println("Created array " + objectId);
        }
        super.handleArrayCreation(objectId, threadId);
    }

    /**
     * Handles array modification.
     * @param objectId
     *            See above.
     * @param threadId
     *            See above.
     */
    @Override
    protected void handleArrayModification(int objectId, int threadId) {
        if (isMethodRunning()) {
            System.out.println("Modified array " + objectId);
        }
        super.handleArrayModification(objectId, threadId);
    }

    /**
     * Handles writes to static fields.
     * @param threadId
     *            See above.
     */
    @Override
    protected void handleStaticFieldWrite(int threadId) {
        if (isMethodRunning()) {
            System.out.println("Wrote static field");
        }
        super.handleStaticFieldWrite(threadId);
    }

    /**
     * Handles writes to fields.
     * @param objectId
     *            See above.
     * @param threadId
     *            See above.
     */
    @Override
    protected void handleFieldWrite(int objectId, int threadId) {
        if (isMethodRunning()) {
            System.out.println("Wrote field of object " + objectId);
        }
        super.handleFieldWrite(objectId, threadId);
    }

    /**
     * Detects object creation and displays it if within the sought method.
     * @param objectId
     *            see superclass.
     * @param threadId
     *            see superclass.
     */
    @Override
    protected void handleObjectCreation(int objectId, int threadId) {
        if (isMethodRunning()) {
            System.out.println("Created object " + objectId);
        }
        super.handleObjectCreation(objectId, threadId);
    }

    /**
     * Detects a method start. Displays if started method is sought method.
     * @param methodId
     *            See above.
     * @param threadId
     *            See above.
     * @param originalClassName
     *            See above.
     */
    @Override
    protected void handleMethodStart(int methodId, int threadId, String originalClassName) {
        // A recursive call of the sought method raises the counter again. The counter is one int
        // for all threads, so while any thread is inside the sought method, events from every
        // thread are printed.
        if (isSoughtMethod(methodId)) {
            this.numberOfRunningMethods++;
            System.out.println("Starting execution of " + this.identifier + " (" + this.numberOfRunningMethods + ")");
        } else if (isMethodRunning()) {
            System.out.println("Intermediate method start " + this.identifierMap.getMethodIdentifier(methodId));
        }
        super.handleMethodStart(methodId, threadId, originalClassName);
    }

    /**
     * Detects a method end. Displays if ended method is sought method.
     * @param methodId
     *            See above.
     * @param threadId
     *            See above.
     * @param originalClassName
     *            See above.
     */
    @Override
    protected void handleMethodEnd(int methodId, int threadId, String originalClassName) {
        if (isSoughtMethod(methodId)) {

            // The set for the frame being closed is popped here and pushed back below, so the
            // stack is unchanged when super.handleMethodEnd runs afterwards.
            HashSet<Integer> createdObjects = getCreatedObjectSetStack(threadId).pop();
            HashSet<Integer> modifiedObjects = getModifiedObjectSetStack(threadId).peek();
            // Objects created during this call are subtracted from the modified ones, so writes to
            // fresh objects do not count. Any object left over makes the call impure.
            if (!createdObjects.containsAll(modifiedObjects)) {
                // clone is a shallow copy, so removeAll below leaves the analyser's own modified
                // set untouched.
                HashSet<Integer> setDifference = (HashSet<Integer>) modifiedObjects.clone();
                setDifference.removeAll(createdObjects);
                System.out.println("Method " + this.identifierMap.getMethodIdentifier(methodId)
                        + " impure because of modifications to the following objects:");
                Iterator<Integer> objectIdIterator = setDifference.iterator();
                while (objectIdIterator.hasNext()) {
                    System.out.println(objectIdIterator.next());
                }
            } else {
                System.out.println("Method " + this.identifierMap.getMethodIdentifier(methodId) + " is pure.");
            }
            getCreatedObjectSetStack(threadId).push(createdObjects);

            // This happens only after the purity report, so the report is printed while the
            // counter still includes this activation.
            this.numberOfRunningMethods--;
            System.out.println("Finished execution of " + this.identifier + " (" + this.numberOfRunningMethods + ")");
        } else if (isMethodRunning()) {
            System.out.println("Intermediate method end " + this.identifierMap.getMethodIdentifier(methodId));
        }
        super.handleMethodEnd(methodId, threadId, originalClassName);
    }

    /**
     * Determines if a method is currently running.
     * @return <code>true</code> if a method that is being analysed is running,
     *         <code>false</code> otherwise.
     */
    protected boolean isMethodRunning() {
        // True while at least one activation of the sought method, in any thread, has started and
        // not yet ended.
        if (this.numberOfRunningMethods > 0) {
            return true;
        }
        return false;
    }

    /**
     * Determine if a given method is sought.
     * @param methodId
     *            The identifier of the method.
     * @return <code>true</code> if the given method is sought,
     *         <code>false</code> otherwise.
     */
    protected boolean isSoughtMethod(int methodId) {
        if (methodId == this.soughtMethodId) {
            return true;
        }
        return false;
    }

    /**
     * Main method.
     *
     * @param args
     *            Command line arguments.
     * @throws IOException
     *             IOException
     */
    public static void main(String[] args) throws IOException {
        // args[0] is the method in the form read by MethodIdentifier.parseFromIdentifier, and
        // every further argument is a trace file. With no arguments this throws
        // ArrayIndexOutOfBoundsException; with only one, nothing is analysed.
        String methodIdentifier = args[0];
        File[] files = new File[args.length - 1];
        for (int counter = 0; counter < files.length; counter++) {
            files[counter] = new File(args[counter + 1]);
        }
        String[] fileNames = new String[args.length - 1];
        for (int counter = 0; counter < fileNames.length; counter++) {
            fileNames[counter] = files[counter].getName();
        }
        // counter follows the indices of args, so files and fileNames are read at counter - 1.
        for (int counter = 1; counter < args.length; counter++) {
            // This drops the first 10 characters, the length of "trace.out_", so trace.out_3 is
            // paired with identity.map_3 in the same directory. A name shorter than 10 characters
            // throws StringIndexOutOfBoundsException.
            String suffix = fileNames[counter - 1].substring(10, fileNames[counter - 1].length());
            File identityMapFile = new File(files[counter - 1].getAbsoluteFile().getParent() + File.separator + "identity.map_"
                    + suffix);
            System.out.println("Using identity map file " + identityMapFile.getAbsolutePath());
            if (!identityMapFile.exists()) {
                System.out.println("Missing identity map file for trace " + suffix);
            } else {
                MethodIdentifierMapGenerator identifierMap = MethodIdentifierMapGenerator.load(identityMapFile
                        .getAbsolutePath());
                MethodIdentifier identifier = MethodIdentifier.parseFromIdentifier(methodIdentifier);
                try {
                    // Looked up before construction so that a method missing from this trace's map
                    // reaches the catch below and is reported as not executed.
                    identifierMap.getIdentifier(identifier);
                    MethodExecutionDisplayer displayer = new MethodExecutionDisplayer(args[counter], identifierMap,
                            identifier);
                    System.out.println("Analysing trace " + args[counter]);
                    displayer.analyse(false, false);
                } catch (NoSuchElementException methodNotExecutedException) {
                    System.out.println("Method not executed in trace " + args[counter]);
                }
            }
        }
    }
}
