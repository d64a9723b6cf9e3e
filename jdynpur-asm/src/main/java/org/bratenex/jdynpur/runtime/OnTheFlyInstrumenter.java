package org.bratenex.jdynpur.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Vector;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.bratenex.sibrelib.runtime.util.Utilities;
import org.bratenex.util.ObjectIdMapper;
import org.bratenex.util.asm.FieldIdentifier;
import org.bratenex.util.asm.MethodIdentifierMapGenerator;

/**
 * A class that transforms the classes loaded into the JVM.
 */
public class OnTheFlyInstrumenter implements ClassFileTransformer {

    /**
     * The instance of the singleton.
     */
    private static OnTheFlyInstrumenter singletonInstance = null;

    /**
     * @return The instance of the singleton.
     */
    public static OnTheFlyInstrumenter getInstance() {
        return singletonInstance;
    }

    /**
     * Holds the generator that creates unique ids for methods.
     */
    private MethodIdentifierMapGenerator identifierMapGenerator = null;

    /**
     * Maps the fields met in all instrumented classes to unique ids; one map
     * is handed to every transformer.
     */
    private ObjectIdMapper<FieldIdentifier> fieldIdentifierMap =
        new ObjectIdMapper<FieldIdentifier>();

    /**
     * The suffix of the run. The suffix is read from a file called
     * "suffix_YOURSUFFIX" in the current directory.
     */
    private String suffix = "";

    /**
     * Creates a new instance.
     */
    private OnTheFlyInstrumenter() {
        // The generator must exist before the shutdown hook can run, because the hook saves it.
        identifierMapGenerator = new MethodIdentifierMapGenerator();
        Runtime.getRuntime().addShutdownHook(
                new Thread(new ShutdownThread()));
        // Read once at construction, so a suffix file created later in the run is ignored.
        readSuffix();
    }

    /**
     * Callback method for initialisation of the java agent. Must be present
     * or the JVM will not run with this agent.
     *
     * @param agentArgs the arguments from the command-line.
     * @param inst the instrumentation interface from the JVM.
     */
    public static void premain(final String agentArgs,
            final Instrumentation inst) {
        // The singleton must exist before the transformer is registered. Before premain runs,
        // getInstance returns null.
        singletonInstance = new OnTheFlyInstrumenter();
        inst.addTransformer(getInstance());
    }

    /**
     * Instruments the already loaded java.util classes and redefines them.
     *
     * @param inst
     *            the instrumentation interface from the JVM.
     */
    public static void redefineClasses(final Instrumentation inst) {
        Class[] loadedClasses = inst.getAllLoadedClasses();
        Vector<ClassDefinition> redefinitions = new Vector<ClassDefinition>();
        for (int counter = 0; counter < loadedClasses.length; counter++) {
            // Class.getName uses dots, unlike the slashed names the JVM passes to the transform
            // callback. Matching classes are transformed here without the forbidden-class check or
            // the shutdown flag.
            if (loadedClasses[counter].getName().startsWith("java.util")) {
                byte[] classBytes = loadClass(loadedClasses[counter].getName());
                // A class whose bytes cannot be read is left as it is.
                if (classBytes == null) {
                    continue;
                }
                byte[] transformedBytes = singletonInstance.transform(
                        loadedClasses[counter].getName(), classBytes);
                ClassDefinition classDefinition = new ClassDefinition(
                        loadedClasses[counter], transformedBytes);
                redefinitions.add(classDefinition);
            }
        }
        try {
            System.out.println("Redefining classes");
            System.out.println("Redefine supported " + inst.isRedefineClassesSupported());
            // All classes are redefined in one call. If it throws, no class has been redefined,
            // and the exception is only printed.
            inst.redefineClasses(redefinitions
                    .toArray(new ClassDefinition[redefinitions.size()]));
            System.out.println("Redefine finished successfully.");
        } catch (Exception redefineException) {
            System.out.println(redefineException);
            redefineException.printStackTrace();
        }
    }

    /**
     * Reads the byte code of a class as a resource.
     *
     * @param className
     *            The name of the class.
     * @return The byte array of the class.
     */
    private static byte[] loadClass(final String className) {
        try {
            InputStream inputStream = OnTheFlyInstrumenter.class
                    .getClassLoader().getResourceAsStream(
                            className.replace('.', '/').concat(".class"));
            // Reads the resource up to its end.
            byte[] bytes = Utilities.readAllBytes(inputStream);
            inputStream.close();
            return bytes;
        } catch (Exception loadException) {
            System.out.println(loadException);
            loadException.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Transforms a class.
     *
     * @param className the class name.
     * @param classBytes the bytes of the class.
     * @return the instrumented class.
     */
    private byte[] transform(final String className, final byte[] classBytes) {
        try {
            ClassReader classReader = new ClassReader(classBytes);
            // True asks ASM to compute the maximum stack size and local variable count of the
            // rewritten methods.
            ClassWriter classWriter = new ClassWriter(true);

            // The shared generator gives each instrumented method its id, and the shutdown hook
            // saves those ids.
            InstrumentingClassFileTransformer transformer =
                new InstrumentingClassFileTransformer(classWriter,
                    className, this.identifierMapGenerator, this.fieldIdentifierMap);
            classReader.accept(transformer, false);
            return classWriter.toByteArray();
        } catch (Throwable instrumentationError) {
            System.out
                    .println("An error occured instrumenting class "
                            + className);
            instrumentationError.printStackTrace();
            // On any Throwable the unmodified bytes are returned, so the class still loads, just
            // without instrumentation.
            return classBytes;
        }
    }

    /**
     * The name of the instrumented trace class.
     */
    public static String TRACECLASSNAME = "java/lang/jdynpur/Tracer";

    /**
     * A flag that gets set on the shutdown of the JVM and if it is set classes
     * are not instrumented any more.
     */
    private boolean isShuttingDown = false;

    /**
     * @param className
     *            The name of the class to check.
     * @return True if the class must not get instrumented.
     */
    private static boolean isForbiddenClass(final String className) {
        if (className != null) {
            // TRACECLASSNAME also starts with "java/lang/", so the trace class is never
            // instrumented. The "org/bratenex" prefix keeps this agent's own classes out.
            return className.startsWith("java/lang/")
                    || className.startsWith("sun/awt/X11")
                    || className.startsWith("org/bratenex")
                    || className.startsWith("java/io")
                    || className.startsWith("java/")
                    || className.startsWith("javax/")
                    || className.startsWith("jdk/")
                    || className.startsWith("sun/")
                    || className.startsWith("com/sun/");
        }
        // A null class name is treated as forbidden, and such a class is passed through unchanged.
        return true;
    }

    /**
     * Instruments one class on class loading.
     *
     * @param loader
     *            The original loader of the class.
     * @param className
     *            The name of the class.
     * @param classBeingRedefined
     *            only set during redefinition.
     * @param protectionDomain
     *            The protection domain of the class.
     * @param classBytes
     *            The byte code of the class.
     * @return The modified bytecode of the class.
     */
    public byte[] transform(final ClassLoader loader,
            final String className, final Class<?> classBeingRedefined,
            final ProtectionDomain protectionDomain, final byte[] classBytes)
            throws IllegalClassFormatException {
        if (!OnTheFlyInstrumenter.isForbiddenClass(className)
                && !isShuttingDown) {
            return transform(className, classBytes);
        }
        return classBytes;
    }

    /**
     * Looks for a file called "suffix_SUFFIX" in the current directory and uses
     * the SUFFIX as the suffix.
     */
    private void readSuffix() {
        File[] children = new File("./").listFiles();
        for (int counter = 0; counter < children.length; counter++) {
            if (children[counter].getName().startsWith("suffix_")) {
                String suffixFileName = children[counter].getName();
                // For example, "suffix_run1" gives the suffix "run1". If several files match, the
                // last one listed wins.
                this.suffix = suffixFileName.substring("suffix_".length(),
                        suffixFileName.length());
            }
        }
    }

    /**
     * The shutdown-thread is used to generate the identity.map file.
     */
    private class ShutdownThread implements Runnable {

        /**
         * The run-method that is executed as a shutdown-hook.
         */
        public void run() {
            System.out.println("Writing identifier map.");
            // Set before the map is written, so transform stops instrumenting classes that load
            // during shutdown and adds no ids while the map is being saved.
            OnTheFlyInstrumenter.getInstance().isShuttingDown = true;
            try {
                synchronized (identifierMapGenerator) {
                    // An empty suffix writes "identity.map". The suffix "run1" writes
                    // "identity.map_run1".
                    if (suffix != null && suffix.length() > 0) {
                        identifierMapGenerator.save("identity.map_" + suffix);
                    } else {
                        identifierMapGenerator.save("identity.map");
                    }
                }
                System.out.println("Done writing identifier map.");
            } catch (IOException writeException) {
                System.out
                        .println("An exception occured writing identifier map.");
                writeException.printStackTrace(System.out);
            }
        }
    }
}
