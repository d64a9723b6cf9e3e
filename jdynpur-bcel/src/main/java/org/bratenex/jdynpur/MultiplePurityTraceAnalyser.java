/*
 * Merges purity results from many runs: scans one directory for files named "trace.out_<suffix>"
 * in sorted name order and pairs each with "identity.map_<suffix>" beside it. For each pair, a
 * PurityTraceAnalyser is run, and its pure, impure and executed sets are folded into three running
 * sets. A method found impure in any trace is impure; a method is pure only if it was pure
 * somewhere and impure nowhere; executed is the union. analyse fills the sets, prints them, then
 * calls writeResults to serialise them, so writeResults depends on analyse having run first.
 */
package org.bratenex.jdynpur;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.bratenex.sibrelib.util.IdentifierMap;
import org.bratenex.sibrelib.util.MethodIdentifier;

/**
 * Analyses multiple trace files to detect pure methods. A method is pure
 * in the analysed traces if it is not impure in any trace.
 */
public class MultiplePurityTraceAnalyser {
    
    /**
     * The name of the directory containing the trace files to analyse.
     */
    private String fileName = null;
    
    /**
     * The set of method ids identified as pure.
     */
    private HashSet<MethodIdentifier> pureMethodIdentifiers;
    
    /**
     * The set of method ids identified as impure.
     */
    private HashSet<MethodIdentifier> impureMethodIdentifiers;
    
    /**
     * The set of methods executed.
     */
    private HashSet<MethodIdentifier> executedMethodIdentifiers;
    
    /**
     * @param fileName name of the dir containing the trace files to work on.
     */
    public MultiplePurityTraceAnalyser(String fileName) {
        super();
        // The three result sets stay null until analyse creates them.
        this.fileName = fileName;
    }

    /**
     * Analyse all trace files contained in the directory. 
     * 
     * @throws IOException If something goes wrong.
     */
    public void analyse() throws IOException {
        // Only a trace whose identity map exists clears this flag, so a skipped first trace leaves
        // seeding to the next analysed one.
        boolean isFirstTrace = true;
        // Recreating the sets here means a second call to analyse starts fresh rather than adding
        // to the previous results.
        this.impureMethodIdentifiers = new HashSet<MethodIdentifier>();
        this.pureMethodIdentifiers = new HashSet<MethodIdentifier>();
        this.executedMethodIdentifiers = new HashSet<MethodIdentifier>();
        File traceDirectory = new File(fileName);
        File[] children = traceDirectory
        .listFiles((FileFilter) new PrefixFileFilter("trace.out_"));
        System.out.println("Found " + children.length + " trace files");
        String[] fileNames = new String[children.length];
        for (int counter = 0; counter < children.length; counter++) {
            fileNames[counter] = children[counter].getName();
        }
        // Sorting fixes the processing order, since listFiles gives no order; it is by string, so
        // "trace.out_10" comes before "trace.out_2".
        Arrays.sort(fileNames);
        for (int counter = 0; counter < fileNames.length; counter++) {
            // 10 is the length of the "trace.out_" prefix; for "trace.out_3" the suffix is "3" and
            // the map sought is "identity.map_3".
            String suffix = fileNames[counter].substring(10,
                    fileNames[counter].length());
            File identityMapFile = new File(traceDirectory.getAbsolutePath()
                    + File.separator + "identity.map_" + suffix);
            // A trace without its map is reported and skipped and contributes to none of the sets.
            if (!identityMapFile.exists()) {
                System.out.println("Missing identity map file for trace "
                        + suffix);
            } else {
                IdentifierMap identifierMap = IdentifierMap
                        .readFromFile(identityMapFile.getAbsolutePath());
                PurityTraceAnalyser purityAnalyser = new PurityTraceAnalyser(
                        traceDirectory.getAbsolutePath() + File.separator
                        + fileNames[counter], identifierMap);
                System.out.println("Analysing purity trace "
                        + suffix + ".");
                purityAnalyser.analyse(false, false);
                System.out.println("Analysis results (Pure/Impure/Executed): ("
                        + purityAnalyser.getPureMethodIdentifiers().size()
                        + "/"
                        + purityAnalyser.getImpureMethodIdentifiers().size()
                        + "/"
                        + purityAnalyser.getExecutedMethodIdentifiers().size()
                        + ")");
                // Executed methods are collected from every analysed trace, whatever their purity.
                this.executedMethodIdentifiers.addAll(purityAnalyser
                        .getExecutedMethodIdentifiers());
                // A method is impure as soon as one trace states it to be
                // impure. It is pure if it is pure in a trace and not impure
                // in any trace.
                if (isFirstTrace) {
                    // The first analysed trace is copied in whole, since there are no earlier
                    // results to reconcile.
                    isFirstTrace = false;
                    this.pureMethodIdentifiers.addAll(purityAnalyser
                            .getPureMethodIdentifiers());
                    this.impureMethodIdentifiers.addAll(purityAnalyser
                            .getImpureMethodIdentifiers());
                } else {
                    // Impure results are merged before pure ones so that a method listed impure in
                    // this trace is already blocked when the pure list is checked.
                    Iterator<MethodIdentifier> newImpureMethodsIterator =
                        purityAnalyser.getImpureMethodIdentifiers().iterator();
                    while (newImpureMethodsIterator.hasNext()) {
                        MethodIdentifier identifier = 
                            newImpureMethodsIterator.next();
                        // A later impure result demotes a method that earlier traces found pure.
                        if (this.pureMethodIdentifiers.contains(identifier)) {
                            this.pureMethodIdentifiers.remove(identifier);
                        }
                        this.impureMethodIdentifiers.add(identifier);
                    }
                    Iterator<MethodIdentifier> newPureMethodsIterator =
                        purityAnalyser.getPureMethodIdentifiers().iterator();
                    while (newPureMethodsIterator.hasNext()) {
                        MethodIdentifier identifier = 
                            newPureMethodsIterator.next();
                        // Example: method m pure in trace 1, impure in trace 2 and pure in trace 3
                        // is moved to impure by trace 2, and trace 3 cannot re-add it here.
                        if (!this.impureMethodIdentifiers.contains(identifier)) {
                            this.pureMethodIdentifiers.add(identifier);
                        }
                    }
                }
                System.out.println("Number of pure methods after trace " + suffix
                        + ": " + this.pureMethodIdentifiers.size());
                System.out.println("Number of impure methods after trace " + suffix 
                        + ": " + this.impureMethodIdentifiers.size());
                System.out.println("Number of executed methods after trace " 
                        + suffix + ": " 
                        + this.executedMethodIdentifiers.size());
            }
        }
        // HashSet iteration gives no fixed order, so the printed lists may differ in order between
        // runs.
        System.out.println();
        System.out.println("Pure methods:");
        Iterator<MethodIdentifier> pureMethodsIterator = pureMethodIdentifiers
        .iterator();
        while (pureMethodsIterator.hasNext()) {
            System.out.println(pureMethodsIterator.next());
        }
        System.out.println("Impure methods:");
        Iterator<MethodIdentifier> impureMethodsIterator = impureMethodIdentifiers
        .iterator();
        while (impureMethodsIterator.hasNext()) {
            System.out.println(impureMethodsIterator.next());
        }
        writeResults();
    }
    
    /**
     * Write the results into files.
     */
    private void writeResults() {
        FileOutputStream fileOutputStream = null;
        try {
            // Relative names put the three files in the current working directory, replacing any
            // from an earlier run.
            fileOutputStream = new FileOutputStream("puremethods.ser");
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                    fileOutputStream);
            objectOutputStream.writeObject(this.pureMethodIdentifiers);
            // Closing the ObjectOutputStream also closes the FileOutputStream beneath it.
            objectOutputStream.close();
            fileOutputStream = new FileOutputStream("impuremethods.ser");
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(this.impureMethodIdentifiers);
            objectOutputStream.close();
            fileOutputStream = new FileOutputStream("executedmethods.ser");
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(this.executedMethodIdentifiers);
            objectOutputStream.close();
        } catch (IOException oops) {
            System.out.println("An exception occured saving results.");
            oops.printStackTrace(System.out);
        } finally {
           if (fileOutputStream != null) {
              try {
                  // Closing an already closed FileOutputStream has no effect, and any error from
                  // this close is ignored.
                  fileOutputStream.close();
              } catch (IOException finalizeException) {
              }
           }
        }
    }
    
    /**
     * Main method.
     * 
     * @param args Command line arguments.
     * @throws IOException If something goes wrong.
     */
    public static void main(String[] args) throws IOException {
        // Exactly one argument, the trace directory, is accepted; any other count prints the usage
        // line and does nothing else.
        if (args.length != 1) {
            System.out
                    .println("Usage: java org.bratenex.jdynpur.MultiplePurityTraceAnalyser <traceDirectory>");
        } else {
            MultiplePurityTraceAnalyser traceAnalyser = new MultiplePurityTraceAnalyser(
                    args[0]);
            traceAnalyser.analyse();
        }
    }

}
