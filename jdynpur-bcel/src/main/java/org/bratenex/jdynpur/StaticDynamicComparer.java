/*
 * Compares a static purity classification of methods with one observed at run time. It reads five
 * serialized method collections from one data directory and prints how they overlap. compare loads
 * the static pure and impure lists and rewrites their AspectJ-repackaged Eclipse names so they can
 * match the dynamic sets. It then keeps only the statically classified methods that were actually
 * executed and prints the set sizes and the size of each static-versus-dynamic intersection. It
 * finishes by listing executed methods that neither static set contains; main builds one instance
 * and calls compare once.
 */
package org.bratenex.jdynpur;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.bratenex.sibrelib.util.MethodIdentifier;
import org.bratenex.util.io.ObjectReaderWriter;

public class StaticDynamicComparer {
    /**
     * Directory that holds the .ser files; each path is this name, File.separator and a fixed file
     * name, so "data" gives "data/staticpuremethods.ser" where the separator is "/".
     */
    private String dataDirectoryName;

    public StaticDynamicComparer(final String dataDirectoryName) {
        this.dataDirectoryName = dataDirectoryName;
    }

    private HashSet<MethodIdentifier> readHashSet(final String fileName)
            throws IOException {
        HashSet<MethodIdentifier> hashSet;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    fileInputStream);
            try {
                hashSet = (HashSet<MethodIdentifier>) objectInputStream
                        .readObject();
            } catch (ClassNotFoundException noSuchClass) {
                throw new IOException("Class not found: "
                        + noSuchClass.getMessage());
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException finalizeException) {
                }
            }
        }
        return hashSet;
    }

    /**
     * Keeps only the identifiers that also appear in executedMethods, dropping those never
     * executed, so the result is the intersection of the two sets. It is presized to
     * identifiers.size(), which bounds its final size.
     */
    private HashSet<MethodIdentifier> filterNotExecutedMethods(
            final HashSet<MethodIdentifier> identifiers,
            final HashSet<MethodIdentifier> executedMethods) {
        HashSet<MethodIdentifier> result = new HashSet<MethodIdentifier>(
                identifiers.size());
        Iterator<MethodIdentifier> idIterator = identifiers.iterator();
        while (idIterator.hasNext()) {
            MethodIdentifier identifier = idIterator.next();
            if (executedMethods.contains(identifier)) {
                result.add(identifier);
            }
        }
        return result;
    }

    /**
     * Builds a new set of copies of every identifier, with "org.aspectj.org.eclipse" replaced by
     * "org.eclipse" in the class name and "org/aspectj/org/eclipse" replaced by "org/eclipse" in
     * the signature. For example, class org.aspectj.org.eclipse.jdt.X becomes org.eclipse.jdt.X,
     * and the method name is kept as is. Copies that turn equal after the rewrite are stored once,
     * so the result can be smaller than the input.
     */
    private HashSet<MethodIdentifier> removeAspectJPackageNames(
            final Collection<MethodIdentifier> identifiers) {
        HashSet<MethodIdentifier> result = new HashSet<MethodIdentifier>();
        Iterator<MethodIdentifier> idIterator = identifiers.iterator();
        while (idIterator.hasNext()) {
            MethodIdentifier identifier = idIterator.next();
            // replaceAll takes a regular expression, so the dots in the class-name pattern are
            // escaped; the signature pattern uses slashes because signatures write packages with
            // "/".
            result.add(new MethodIdentifier(identifier.getClassName()
                    .replaceAll("org\\.aspectj\\.org\\.eclipse", "org.eclipse"),
                    identifier.getMethodName(), identifier.getSignature()
                            .replaceAll("org/aspectj/org/eclipse",
                                    "org/eclipse")));
        }
        return result;
    }

    /**
     * Intersection of the two sets: it walks first and keeps each element that second contains, so
     * the result is empty when either input is empty.
     */
    private HashSet<MethodIdentifier> getCommonIdentifiers(
            final HashSet<MethodIdentifier> first,
            final HashSet<MethodIdentifier> second) {
        HashSet<MethodIdentifier> result = new HashSet<MethodIdentifier>();
        Iterator<MethodIdentifier> idIterator = first.iterator();
        while (idIterator.hasNext()) {
            MethodIdentifier identifier = idIterator.next();
            if (second.contains(identifier)) {
                result.add(identifier);
            }
        }
        return result;
    }

    /**
     * Prints the message, then each element on its own line using its toString, then a separator
     * line and a blank line.
     */
    private void displaySet(final HashSet<MethodIdentifier> set,
            final String message) {
        Iterator<MethodIdentifier> methodIdIterator = set.iterator();
        System.out.println(message);
        while (methodIdIterator.hasNext()) {
            System.out.println(methodIdIterator.next());
        }
        System.out.println("========================================================");
        System.out.println();
    }

    public void compare() throws IOException {
        ObjectReaderWriter<HashSet<MethodIdentifier>> hashSetReader = new ObjectReaderWriter<HashSet<MethodIdentifier>>();
        ObjectReaderWriter<Vector<MethodIdentifier>> vectorReader = new ObjectReaderWriter<Vector<MethodIdentifier>>();
        // The static results are stored as Vectors and the dynamic ones as HashSets. Each static
        // list therefore passes through removeAspectJPackageNames, which both renames and turns it
        // into a HashSet, while the dynamic sets are used as read.
        HashSet<MethodIdentifier> staticPureMethods = removeAspectJPackageNames(vectorReader
                .read(new File(dataDirectoryName + File.separator
                        + "staticpuremethods.ser")));
        HashSet<MethodIdentifier> staticImpureMethods = removeAspectJPackageNames(vectorReader
                .read(new File(dataDirectoryName + File.separator
                        + "staticimpuremethods.ser")));
        HashSet<MethodIdentifier> dynamicPureMethods = hashSetReader
                .read(new File(dataDirectoryName + File.separator
                        + "dynamicpuremethods.ser"));
        HashSet<MethodIdentifier> dynamicImpureMethods = hashSetReader
                .read(new File(dataDirectoryName + File.separator
                        + "dynamicimpuremethods.ser"));
        HashSet<MethodIdentifier> executedMethods = hashSetReader
                .read(new File(dataDirectoryName + File.separator
                        + "dynamicexecutedmethods.ser"));

        // From here on, the static sets meet the dynamic ones only through their executed members;
        // the full static sizes are still printed below for reference.
        HashSet<MethodIdentifier> executedStaticImpureMethods = filterNotExecutedMethods(
                staticImpureMethods, executedMethods);
        HashSet<MethodIdentifier> executedStaticPureMethods = filterNotExecutedMethods(
                staticPureMethods, executedMethods);

        System.out.println("Static impure methods: "
                + staticImpureMethods.size());
        System.out.println("Static pure methods: " + staticPureMethods.size());
        System.out
                .println("Dynamic pure methods: " + dynamicPureMethods.size());
        System.out.println("Dynamic impure methods: "
                + dynamicImpureMethods.size());
        System.out.println("Dynamic executed methods: "
                + executedMethods.size());
        System.out.println("Static executed impure: "
                + executedStaticImpureMethods.size());
        System.out.println("Static executed pure: "
                + executedStaticPureMethods.size());
        // The four counts cross static pure and impure with dynamic pure and impure. Only the
        // static-pure, dynamic-impure case is also listed member by member, and only when it is
        // non-empty.
        System.out.println("Static Pure Dynamic Impure: "
                + getCommonIdentifiers(executedStaticPureMethods,
                        dynamicImpureMethods).size());
        if (getCommonIdentifiers(executedStaticPureMethods, dynamicImpureMethods)
                .size() > 0)
            displaySet(getCommonIdentifiers(executedStaticPureMethods,
                    dynamicImpureMethods), "List of methods");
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

        // Union of both static sets, so the loop below prints each executed method that the static
        // analysis classified neither way.
        HashSet<MethodIdentifier> staticAnalyzedMethods = new HashSet<MethodIdentifier>(
                staticImpureMethods);
        staticAnalyzedMethods.addAll(staticPureMethods);
        System.out.println("Methods executed dynamically but not analyzed:");
        Iterator<MethodIdentifier> methodIdIterator = executedMethods
                .iterator();
        while (methodIdIterator.hasNext()) {
            MethodIdentifier identifier = methodIdIterator.next();
            if (!staticAnalyzedMethods.contains(identifier)) {
                System.out.println(identifier);
            }
        }
    }

    /**
     * Expects exactly one argument, the data directory; with any other count it prints the usage
     * line and does nothing else.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.out
                    .println("Usage: java org.bratenex.jdynpur.StaticDynamicComparer <dataDirectory>");
        } else {
            StaticDynamicComparer comparer = new StaticDynamicComparer(args[0]);
            comparer.compare();
        }
    }
}
