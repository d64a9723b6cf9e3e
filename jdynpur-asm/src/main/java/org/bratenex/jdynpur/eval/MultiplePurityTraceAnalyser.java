package org.bratenex.jdynpur.eval;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.asm.MethodIdentifierMapGenerator;

/**
 * This class is used to analyse the results from multiple purity trace files.
 */
public class MultiplePurityTraceAnalyser {

    /**
     * The file name as given in the contructor.
     */
    private String fileName = null;

    /**
     * The set of identifiers of methods that were pure in all of the runs.
     */
    private HashMap<MethodIdentifier, HashSet<String>> pureMethodIdentifiers;

    /**
     * A map of all methods that were impure in at least one run with the runtime classes of the trace where they were
     * executed.
     */
    private HashMap<MethodIdentifier, HashSet<String>> impureMethodIdentifiers;

    /**
     * A map of all methods that were run in at least one of the runs.
     */
    private HashMap<MethodIdentifier, HashSet<String>> executedMethodIdentifiers;

    /**
     * A map of all methods that modified "this" in at least one of the runs.
     */
    private HashMap<MethodIdentifier, HashSet<String>> methodsModifyingThis;

    /**
     * The name of the file to which the results should be saved.
     */
    private String resultFileName;

    /**
     * Constructor.
     *
     * @param fileName
     *            The directory with the trace files.
     * @param resultFileName
     *            The name of the file to which the results should be saved.
     */
    public MultiplePurityTraceAnalyser(String fileName, String resultFileName) {
        this.fileName = fileName;
        this.resultFileName = resultFileName;
    }

    /**
     * Get the type set from the map (at a given identifier). Creates empty set if the identifier is not in the map.
     * @param map
     *            The map with type sets.
     * @param identifier
     *            The key.
     * @return The type set associated with key or an empty set.
     */
    private HashSet<String> getTypeSet(HashMap<MethodIdentifier, HashSet<String>> map, MethodIdentifier identifier) {
        // The new empty set is stored in the map. A lookup therefore always leaves a key behind,
        // and changes to the returned set are seen through the map.
        HashSet<String> result = map.get(identifier);
        if (result == null) {
            result = new HashSet<String>();
            map.put(identifier, result);
        }
        return result;
    }

    /**
     * Adds the type sets of source to those of the same identifiers in map.
     * @param map
     *            The map with type sets to extend.
     * @param source
     *            The type sets to add.
     */
    private void addTypeSets(HashMap<MethodIdentifier, HashSet<String>> map,
            HashMap<MethodIdentifier, HashSet<String>> source) {
        for (MethodIdentifier identifier : source.keySet()) {
            this.getTypeSet(map, identifier).addAll(source.get(identifier));
        }
    }

    /**
     * Analyses all trace files in the trace directory and writes the combined results.
     * @throws IOException
     *             Not existing files.
     * @throws ParserConfigurationException
     *             Result file could not be written.
     * @throws TransformerException
     *             Result file could not be written.
     */
    public void analyse() throws IOException, ParserConfigurationException, TransformerException {
        // Cleared by the first trace whose identity map exists. That trace fills the pure and
        // impure maps directly, with no merging.
        boolean isFirstTrace = true;
        // Fresh maps on every call, so calling analyse() again does not mix in results from an
        // earlier call.
        this.impureMethodIdentifiers = new HashMap<MethodIdentifier, HashSet<String>>();
        this.pureMethodIdentifiers = new HashMap<MethodIdentifier, HashSet<String>>();
        this.executedMethodIdentifiers = new HashMap<MethodIdentifier, HashSet<String>>();
        this.methodsModifyingThis = new HashMap<MethodIdentifier, HashSet<String>>();
        File traceDirectory = new File(this.fileName);
        // listFiles returns null when the path is not a readable directory, and the next line then
        // throws NullPointerException.
        File[] children = traceDirectory.listFiles((FileFilter) new PrefixFileFilter("trace.out_"));
        System.out.println("Found " + children.length + " trace files");
        String[] fileNames = new String[children.length];
        for (int counter = 0; counter < children.length; counter++) {
            fileNames[counter] = children[counter].getName();
        }
        Arrays.sort(fileNames);
        for (int counter = 0; counter < fileNames.length; counter++) {
            // This drops the 10 characters of the "trace.out_" prefix, so trace.out_7 looks for
            // identity.map_7 in the trace directory.
            String suffix = fileNames[counter].substring(10, fileNames[counter].length());
            File identityMapFile = new File(traceDirectory.getAbsolutePath() + File.separator + "identity.map_"
                    + suffix);
            // A trace without its identity map is skipped and does not count as the first trace.
            if (!identityMapFile.exists()) {
                System.out.println("Missing identity map file for trace " + suffix);
            } else {
                System.out.println("Processing files with suffix " + suffix);
                MethodIdentifierMapGenerator identifierMap = MethodIdentifierMapGenerator.load(identityMapFile
                        .getAbsolutePath());
                PurityTraceAnalyser purityAnalyser = new PurityTraceAnalyser(children[counter].getAbsolutePath(),
                        identifierMap, null, false);
                System.out.println("Analysing purity trace " + suffix + ".");
                purityAnalyser.analyse(false, false);
                System.out.println("Analysis results (Pure/Impure/Executed): ("
                        + purityAnalyser.getPureMethodIdentifiers().size() + "/"
                        + purityAnalyser.getImpureMethodIdentifiers().size() + "/"
                        + purityAnalyser.getExecutedMethodIdentifiers().size() + ")");
                // The runtime classes of a method seen before are merged, so these two maps keep
                // the union over all traces.
                this.addTypeSets(this.executedMethodIdentifiers, purityAnalyser.getExecutedMethodIdentifiers());
                this.addTypeSets(this.methodsModifyingThis, purityAnalyser.getThisModifyingMethodIdentifiers());
                if (!isFirstTrace) {
                    Iterator<MethodIdentifier> newImpureMethodsIterator = purityAnalyser.getImpureMethodIdentifiers()
                            .keySet().iterator();
                    while (newImpureMethodsIterator.hasNext()) {
                        MethodIdentifier identifier = newImpureMethodsIterator.next();
                        // Runtime classes that were impure in this trace are moved from the pure
                        // set to the impure set. A method left with no pure class is no longer pure.
                        HashSet<String> pureTypes = this.pureMethodIdentifiers.get(identifier);
                        if (pureTypes != null) {
                            pureTypes.removeAll(purityAnalyser.getImpureMethodIdentifiers().get(identifier));
                            if (pureTypes.isEmpty()) {
                                this.pureMethodIdentifiers.remove(identifier);
                            }
                        }
                        HashSet<String> impureTypes = this.getTypeSet(this.impureMethodIdentifiers, identifier);
                        impureTypes.addAll(purityAnalyser.getImpureMethodIdentifiers().get(identifier));
                    }
                    Iterator<MethodIdentifier> newPureMethodsIterator = purityAnalyser.getPureMethodIdentifiers()
                            .keySet().iterator();
                    while (newPureMethodsIterator.hasNext()) {
                        MethodIdentifier identifier = newPureMethodsIterator.next();
                        // A method with any impure record, from an earlier trace or this one,
                        // never gets pure classes added again. Its existing pure set is left as it
                        // is.
                        if (!this.impureMethodIdentifiers.containsKey(identifier)) {
                            HashSet<String> pureTypes = this.getTypeSet(this.pureMethodIdentifiers, identifier);
                            pureTypes.addAll(purityAnalyser.getPureMethodIdentifiers().get(identifier));
                        }
                    }
                } else {
                    isFirstTrace = false;
                    this.pureMethodIdentifiers.putAll(purityAnalyser.getPureMethodIdentifiers());
                    this.impureMethodIdentifiers.putAll(purityAnalyser.getImpureMethodIdentifiers());
                }
                System.out.println("Number of pure methods after trace " + suffix + ": "
                        + this.pureMethodIdentifiers.size());
                System.out.println("Number of impure methods after trace " + suffix + ": "
                        + this.impureMethodIdentifiers.size());
                System.out.println("Number of executed methods after trace " + suffix + ": "
                        + this.executedMethodIdentifiers.size());
            }
        }
        System.out.println();
        System.out.println("Pure methods:");
        Iterator<MethodIdentifier> pureMethodsIterator = this.pureMethodIdentifiers.keySet().iterator();
        while (pureMethodsIterator.hasNext()) {
            System.out.println(pureMethodsIterator.next());
        }
        System.out.println("Impure methods:");
        Iterator<MethodIdentifier> impureMethodsIterator = this.impureMethodIdentifiers.keySet().iterator();
        while (impureMethodsIterator.hasNext()) {
            System.out.println(impureMethodsIterator.next());
        }

        // Results are written only after every trace is merged and the lists are printed.
        this.writeResults();
    }

    /**
     * Writes the results to the file specified in the constructor.
     * @throws IOException
     *             Not existing files.
     * @throws ParserConfigurationException
     *             Result file could not be written.
     * @throws TransformerException
     *             Result file could not be written.
     */
    private void writeResults() throws IOException, ParserConfigurationException, TransformerException {
        PurityResults results = new PurityResults(this.pureMethodIdentifiers, this.impureMethodIdentifiers,
                this.methodsModifyingThis, this.executedMethodIdentifiers);
        results.saveXML(this.resultFileName);
    }

    /**
     * Main method.
     *
     * @param args
     *            The trace directory and the name of the result file.
     * @throws IOException
     *             Not existing files.
     * @throws ParserConfigurationException
     *             Result file could not be written.
     * @throws TransformerException
     *             Result file could not be written.
     */
    public static void main(String[] args) throws IOException, ParserConfigurationException, TransformerException {
        // Exactly two arguments are required; any other count only prints the usage line.
        if (args.length != 2) {
            System.out
                    .println("Usage: java org.bratenex.jdynpur.MultiplePurityTraceAnalyser <traceDirectory> <resultfilename>");
        } else {
            MultiplePurityTraceAnalyser traceAnalyser = new MultiplePurityTraceAnalyser(args[0], args[1]);
            traceAnalyser.analyse();
        }
    }
}
