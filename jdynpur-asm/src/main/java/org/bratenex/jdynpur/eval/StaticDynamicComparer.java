/*
 * Reads five serialized collections of method identifiers from one data directory and prints how a
 * static purity classification lines up with what a dynamic run observed. The static pure and
 * impure lists are read as Vectors and rewritten into sets with a package prefix normalized, while
 * the three dynamic sets are used exactly as read. Each static set is first narrowed to methods
 * the dynamic run executed, then intersected with the dynamic pure and impure sets, and the sizes
 * are printed. Last, executed methods found in neither static list are printed one per line.
 */
package org.bratenex.jdynpur.eval;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.io.ObjectReaderWriter;

public class StaticDynamicComparer {

    /**
     * Each input file name is joined to this prefix with File.separator, so "data" yields
     * "data/staticpuremethods.ser" on Unix.
     */
    private String dataDirectoryName;

    public StaticDynamicComparer(String dataDirectoryName) {
        this.dataDirectoryName = dataDirectoryName;
    }

    /**
     * Filter out method identifiers that have not been executed.
     * 
     * @param identifiers
     *            The set of method identifiers to analyse.
     * @param executedMethods
     *            The set of executed methods.
     * @return The subset of identifiers that have been executed.
     */
    private HashSet<MethodIdentifier> filterNotExecutedMethods(
            HashSet<MethodIdentifier> identifiers,
            HashSet<MethodIdentifier> executedMethods) {
        HashSet<MethodIdentifier> result;
        Iterator<MethodIdentifier> idIterator;
        MethodIdentifier identifier;

        // The result can never hold more than the input, so the input size is a safe starting
        // capacity.
        result = new HashSet<MethodIdentifier>(identifiers.size());
        idIterator = identifiers.iterator();

        while (idIterator.hasNext()) {
            identifier = idIterator.next();

            // Matching depends on how MethodIdentifier defines equals and hashCode, since HashSet
            // lookup uses them.
            if (executedMethods.contains(identifier)) {
                result.add(identifier);
            }
        }

        return result;
    }

    /**
     * Replace the name fragment org.aspectj.org.eclipse with org.eclipse in all
     * class names contained in the collection. In addition to the class name
     * the signature of the method is also corrected.
     * 
     * @param identifiers
     *            The collection of MethodIdentifiers containing the potentially
     *            renamed class names.
     * @return The identifiers with the corrected class name and signature.
     */
    private HashSet<MethodIdentifier> removeAspectJPackageNames(
            Collection<MethodIdentifier> identifiers) {
        HashSet<MethodIdentifier> result;
        Iterator<MethodIdentifier> idIterator;
        MethodIdentifier identifier;

        result = new HashSet<MethodIdentifier>();
        idIterator = identifiers.iterator();

        while (idIterator.hasNext()) {
            identifier = idIterator.next();
            // A new identifier is built rather than the old one altered. The class name is dotted,
            // so the regex escapes the dots, while the signature uses slashes. For example,
            // "org.aspectj.org.eclipse.jdt.X" becomes "org.eclipse.jdt.X" and
            // "Lorg/aspectj/org/eclipse/jdt/X;" becomes "Lorg/eclipse/jdt/X;". Because the result
            // is a set, entries that end up equal collapse into one. The static counts printed
            // later can therefore be smaller than the number of elements in the file.
            result.add(new MethodIdentifier(identifier.getClassName()
                    .replaceAll("org\\.aspectj\\.org\\.eclipse", "org.eclipse"),
                    identifier.getMethodName(), identifier.getSignature()
                            .replaceAll("org/aspectj/org/eclipse", "org/eclipse"),
                    identifier.getAccess()));
        }

        return result;
    }

    /**
     * @param firstSet
     *            A set of MethodIdentifiers.
     * @param secondSet
     *            A set of MethodIdentifiers.
     * @return All method identifier found in both sets.
     */
    private HashSet<MethodIdentifier> getCommonIdentifiers(
            HashSet<MethodIdentifier> firstSet,
            HashSet<MethodIdentifier> secondSet) {
        HashSet<MethodIdentifier> result;
        Iterator<MethodIdentifier> idIterator;
        MethodIdentifier identifier;

        // The intersection is built by scanning the first set and probing the second, so an empty
        // set on either side gives an empty result.
        result = new HashSet<MethodIdentifier>();
        idIterator = firstSet.iterator();

        while (idIterator.hasNext()) {
            identifier = idIterator.next();

            if (secondSet.contains(identifier)) {
                result.add(identifier);
            }
        }

        return result;
    }

    /**
     * Display the contents of set together with message.
     * 
     * @param set
     *            The set of MethodIdentifier objects to display.
     * @param message
     *            The message to display.
     */
    private void displaySet(HashSet<MethodIdentifier> set, String message) {
        Iterator<MethodIdentifier> methodIdIterator;

        methodIdIterator = set.iterator();

        // Output is the message, then one line per element through toString, then a separator and
        // a blank line. An empty set still prints the message and the separator.
        System.out.println(message);

        while (methodIdIterator.hasNext()) {
            System.out.println(methodIdIterator.next());
        }

        System.out.println("========================================================");
        System.out.println();
    }

    /**
     * Compare the static analysis results with dynamic ones.
     * 
     * @throws IOException
     *             IOException on file access.
     */
    @SuppressWarnings("unchecked")
    public void compare() throws IOException {
        ObjectReaderWriter<HashSet<MethodIdentifier>> hashSetReader;
        ObjectReaderWriter<Vector<MethodIdentifier>> vectorReader;
        HashSet<MethodIdentifier> staticPureMethods;
        HashSet<MethodIdentifier> staticImpureMethods;
        HashSet<MethodIdentifier> executedStaticPureMethods;
        HashSet<MethodIdentifier> executedStaticImpureMethods;
        HashSet<MethodIdentifier> dynamicPureMethods;
        HashSet<MethodIdentifier> dynamicImpureMethods;
        HashSet<MethodIdentifier> executedMethods;
        HashSet<MethodIdentifier> staticAnalyzedMethods;
        Iterator<MethodIdentifier> methodIdIterator;
        MethodIdentifier identifier;

        hashSetReader = new ObjectReaderWriter<HashSet<MethodIdentifier>>();
        vectorReader = new ObjectReaderWriter<Vector<MethodIdentifier>>();
        // The static lists are normalized as they are loaded. The dynamic sets below are not, so a
        // static entry only matches a dynamic one that already carries the rewritten names. Any
        // unreadable file ends the run with the exception before anything is printed.
        staticPureMethods =
            removeAspectJPackageNames(vectorReader
                .read(new File(dataDirectoryName
                        + File.separator + "staticpuremethods.ser")));
        staticImpureMethods =
            removeAspectJPackageNames(vectorReader
                .read(new File(dataDirectoryName
                        + File.separator + "staticimpuremethods.ser")));
        dynamicPureMethods =
            hashSetReader.read(new File(dataDirectoryName
                    + File.separator + "dynamicpuremethods.ser"));
        dynamicImpureMethods =
            hashSetReader.read(new File(dataDirectoryName
                    + File.separator + "dynamicimpuremethods.ser"));
        executedMethods =
            hashSetReader.read(new File(dataDirectoryName
                    + File.separator + "dynamicexecutedmethods.ser"));

        // Narrowing to executed methods keeps static methods that the dynamic run never reached
        // out of the four cross counts below.
        executedStaticImpureMethods =
            filterNotExecutedMethods(staticImpureMethods, executedMethods);

        executedStaticPureMethods =
            filterNotExecutedMethods(staticPureMethods, executedMethods);

        System.out.println("Static impure methods: "
                + staticImpureMethods.size());
        System.out.println("Static pure methods: " + staticPureMethods.size());
        System.out.println("Dynamic pure methods: "
                + dynamicPureMethods.size());
        System.out.println("Dynamic impure methods: "
                + dynamicImpureMethods.size());
        System.out.println("Dynamic executed methods: "
                + executedMethods.size());
        System.out.println("Static executed impure: "
                + executedStaticImpureMethods.size());
        System.out.println("Static executed pure: "
                + executedStaticPureMethods.size());
        // The first of these four counts is the disagreement case where the static analysis says
        // pure but the run saw impure behaviour. Only this case also has its members listed.
        System.out.println("Static Pure Dynamic Impure: "
                + getCommonIdentifiers(executedStaticPureMethods,
                    dynamicImpureMethods).size());

        // The same intersection is rebuilt for the count, the test and the listing, and each call
        // returns a fresh set.
        if (getCommonIdentifiers(executedStaticPureMethods, dynamicImpureMethods)
                .size() > 0) {
            displaySet(getCommonIdentifiers(executedStaticPureMethods,
                dynamicImpureMethods), "List of methods");
        }

        System.out.println("Static Pure Dynamic Pure: "
                + getCommonIdentifiers(executedStaticPureMethods,
                    dynamicPureMethods).size());

        System.out.println("Static Impure Dynamic Impure: "
                + getCommonIdentifiers(executedStaticImpureMethods,
                    dynamicImpureMethods).size());
        System.out.println("Static Impure Dynamic Pure: "
                + getCommonIdentifiers(executedStaticImpureMethods,
                    dynamicPureMethods).size());

        System.out.println();

        // The union is seeded from a copy of the impure set, so neither static set is changed by
        // addAll. Since both were normalized, this check also uses the rewritten names.
        staticAnalyzedMethods = new HashSet<MethodIdentifier>(staticImpureMethods);
        staticAnalyzedMethods.addAll(staticPureMethods);

        System.out.println("Methods executed dynamically but not analyzed:");

        methodIdIterator = executedMethods.iterator();

        while (methodIdIterator.hasNext()) {
            identifier = methodIdIterator.next();

            // An executed method appears here only if it is in neither static list, including one
            // whose name differs solely by the unrewritten prefix.
            if (!staticAnalyzedMethods.contains(identifier)) {
                System.out.println(identifier);
            }
        }
    }

    public static void main(String args[]) throws Exception {

        // Anything other than exactly one argument prints the usage text and returns without
        // reading any files.
        if (args.length != 1) {
            System.out.println("Usage: java "
                    + "org.bratenex.jdynpur.StaticDynamicComparer"
                    + " <dataDirectory>");
        } else {
            StaticDynamicComparer comparer = new StaticDynamicComparer(args[0]);

            // An IOException from a missing or unreadable file propagates out of main and ends the
            // program.
            comparer.compare();
        }
    }
}
