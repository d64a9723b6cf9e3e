package org.bratenex.jdynpur;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bratenex.sibrelib.util.IdentifierMap;
import org.bratenex.sibrelib.util.MethodIdentifier;

/**
 * Displays the execution of a given method.
 */
public class MethodExecutionDisplayer extends PurityTraceAnalyser {

    /**
     * The method identifier of the method to display.
     */
    protected MethodIdentifier identifier = null;
    
    /**
     * The identifier map id of the method to display.
     */
    protected int soughtMethodId = -1;
    
    /**
     * The number of methods currently running (equals the depth of method
     * invocation of the sought method).
     */
    protected int numberOfRunningMethods = 0;

    /**
     * @param fileName name of the trace file to handle.
     * @param identifierMap the identifier map
     * @param identifier the method identifier of the method to display
     */
    public MethodExecutionDisplayer(String fileName,
            IdentifierMap identifierMap, MethodIdentifier identifier) {
        super(fileName, identifierMap);
        this.identifier = identifier;
        // main catches NoSuchElementException around this same lookup for methods that are absent
        // from the map.
        this.soughtMethodId = identifierMap.getIdentifier(identifier);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleArrayCreation(int objectId, int threadId) {
        // Events are printed only while the sought method is on some stack. super is always called
        // so the base analysis sees every event, whether printed or not.
        if (isMethodRunning()) {
            System.out.println("Created array " + objectId);
        }
        super.handleArrayCreation(objectId, threadId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleArrayModification(int objectId, int threadId) {
        if (isMethodRunning()) {
            System.out.println("Modified array " + objectId);
        }
        super.handleArrayModification(objectId, threadId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleStaticFieldWrite(int threadId) {
        if (isMethodRunning()) {
            System.out.println("Wrote static field");
        }
        super.handleStaticFieldWrite(threadId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleFieldWrite(int objectId, int threadId) {
        if (isMethodRunning()) {
            System.out.println("Wrote field of object " + objectId);
        }
        super.handleFieldWrite(objectId, threadId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleObjectCreation(int objectId, int threadId) {
        if (isMethodRunning()) {
            System.out.println("Created object " + objectId);
        }
        super.handleObjectCreation(objectId, threadId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleMethodStart(int methodId, int threadId) {
        if (isSoughtMethod(methodId)) {
            // The counter is shared by all threads and counts nested calls. While any thread runs
            // the sought method, events from every thread are printed.
            numberOfRunningMethods++; 
            System.out.println("Starting execution of " + identifier + " ("
                    + numberOfRunningMethods + ")");
        } else if (isMethodRunning()) {
            System.out.println("Intermediate method start " 
                    + identifierMap.getMethodIdentifier(methodId));
        }
        super.handleMethodStart(methodId, threadId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleMethodEnd(int methodId, int threadId) {
        if (isSoughtMethod(methodId)) {
            // Once a method execution is completed:
            // Check whether the set of modified objects during a method call
            // is a subset of the objects created during a method call.
            // If so, the method call is considered pure, and impure otherwise.
            // The created set is popped and pushed back below, so the stack is unchanged when
            // super.handleMethodEnd does its own accounting. The push must stay before that call.
            HashSet<Integer> createdObjects = 
                getCreatedObjectSetStack(threadId).pop();
            HashSet<Integer> modifiedObjects = 
                getModifiedObjectSetStack(threadId).peek();
            if (!createdObjects.containsAll(modifiedObjects)) {
                // Find the modified objects that were not created.
                HashSet<Integer> setDifference = (HashSet<Integer>) modifiedObjects
                        .clone();
                setDifference.removeAll(createdObjects);
                System.out.println("Method " 
                        + identifierMap.getMethodIdentifier(methodId)
                        + " impure because of modifications to the following objects:");
                Iterator<Integer> objectIdIterator = setDifference.iterator();
                while (objectIdIterator.hasNext()) {
                    System.out.println(objectIdIterator.next());
                }
            } else {
                System.out.println("Method " 
                        + identifierMap.getMethodIdentifier(methodId)
                        + " is pure.");
            }
            getCreatedObjectSetStack(threadId).push(createdObjects);
            // The decrement comes after the report, so nested calls print (1), (2) on start and
            // (1), (0) on finish.
            numberOfRunningMethods--;
            System.out.println("Finished execution of " + identifier + " ("
                    + numberOfRunningMethods + ")");
        } else if (isMethodRunning()) {
            System.out.println("Intermediate method end " 
                    + identifierMap.getMethodIdentifier(methodId));
        }
        super.handleMethodEnd(methodId, threadId);
    }


    /**
     * @return <code>true</code> if the sought method is currently running,
     * <code>false</code> otherwise.
     */
    protected boolean isMethodRunning() {
        return this.numberOfRunningMethods > 0;
    }

    /**
     * @param methodId a method Id
     * @return <code>true</code> if the method passed to this method is the
     * sought method, <code>false</code> otherwise.
     */
    protected boolean isSoughtMethod(int methodId) {
        if (methodId == this.soughtMethodId) {
            return true;
        }
        return false;
    }


    /**
     * Main method.
     * @param args The command line arguments.
     * @throws IOException If there is an error with the files.
     */
    public static void main(String[] args) throws IOException {
        // args[0] is the serialized method identifier and every further argument is a trace file.
        // With no arguments this throws ArrayIndexOutOfBoundsException.
        String methodIdentifier = args[0];
        File[] files = new File[args.length - 1];
        for (int counter = 0; counter < files.length; counter++) {
            files[counter] = new File(args[counter + 1]);
        }
        String[] fileNames = new String[args.length - 1];
        for (int counter = 0; counter < fileNames.length; counter++) {
            fileNames[counter] = files[counter].getName();
        }
        for (int counter = 1; counter < args.length; counter++) {
            // Each file name must start with the 10-character prefix trace.out_. For trace.out_7
            // the suffix is 7 and the map read is identity.map_7. A shorter name throws
            // StringIndexOutOfBoundsException.
            String suffix = fileNames[counter - 1].substring(10,
                    fileNames[counter - 1].length());
            // The identity map is looked up in the same directory as the trace file.
            File identityMapFile = new File(files[counter - 1].getAbsoluteFile().getParent()
                    + File.separator + "identity.map_" + suffix);
            System.out.println("Using identity map file "
                    + identityMapFile.getAbsolutePath());
            if (!identityMapFile.exists()) {
                System.out.println("Missing identity map file for trace "
                        + suffix);
            } else {
                IdentifierMap identifierMap = IdentifierMap
                        .readFromFile(identityMapFile.getAbsolutePath());
                MethodIdentifier identifier = MethodIdentifier
                        .parseFromSerializedString(methodIdentifier);
                try {
                    // Fails with NoSuchElementException if the method is not in the map.
                    identifierMap.getIdentifier(identifier);
                    // Each trace gets its own displayer and map, so the depth counter starts at
                    // zero for every file.
                    MethodExecutionDisplayer displayer =
                        new MethodExecutionDisplayer(args[counter],
                            identifierMap, identifier);
                    System.out
                    .println("Analysing trace "
                            + args[counter]);
                    displayer.analyse(false, false);
                } catch (NoSuchElementException methodNotExecutedException) {
                    System.out.println("Method not executed in trace " +
                            args[counter]);
                }
            }
        }
    }
}
