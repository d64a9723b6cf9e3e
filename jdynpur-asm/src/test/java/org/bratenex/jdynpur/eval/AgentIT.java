/*
 * Compiles sample programs, runs them in forked JVMs under the packaged agent jar, then feeds the
 * traces to the analysers and checks their printed output and XML results. The static fields are
 * filled once by traceSample before any test and are then shared: the plain folder holds one
 * trace.out, the multiple folder holds trace.out_1, trace.out_2 and a copy trace.out_3 that has no
 * identity map. The later tests only read those runs, except the ones that build their own
 * classes, folders or serialised data. java starts each JVM, and output captures what an analyser
 * prints to System.out.
 */
package org.bratenex.jdynpur.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bratenex.util.asm.MethodIdentifier;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The jobs of the ASM generation on tests/programs/Sample.java, traced by the
 * packaged agent jar in forked JVMs: once plainly, and twice with suffixes 1
 * and 2 (the second run calls twice() too) beside a trace 3 without map.
 */
public class AgentIT {

    /**
     * One temporary root, created before and deleted after all tests, holds the shared classes
     * folder and the working directory of every forked run.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Working directory of the run with no suffix_ file, so Tracer writes the trace to trace.out
     * there.
     */
    private static File plain;

    private static File multiple;

    private static String programOutput;

    /**
     * The working directory decides where Tracer writes its trace and which suffix_ file it finds;
     * the agent comes from target/jdynpur-asm.jar below the basedir property, or the current
     * directory when it is unset.
     */
    private static String java(File directory, String... arguments) throws Exception {
        File agent = new File(System.getProperty("basedir", "."), "target/jdynpur-asm.jar");
        File classes = new File(folder.getRoot(), "classes");
        String[] command = {System.getProperty("java.home") + "/bin/java", "-noverify",
            "-javaagent:" + agent.getAbsolutePath(), "-cp", classes.getPath()};
        // Merging stderr into stdout leaves one pipe, and reading it to the end before waitFor
        // keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(concat(command, arguments)).directory(directory)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The output is the failure message, so a crashing run shows what it printed.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /**
     * Extra arguments follow "-cp classes", so an option such as -Xverify:all still comes before
     * the class name and reaches the JVM; 5 command parts and 2 arguments give a 7 element array.
     */
    private static String[] concat(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Only System.out is captured; the finally block restores it even when the job throws, so
     * later tests print normally again.
     */
    private static String output(Job job) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream standardOutput = System.out;
        System.setOut(new PrintStream(output, true));
        try {
            job.run();
        } finally {
            System.setOut(standardOutput);
        }
        return output.toString();
    }

    @BeforeClass
    public static void traceSample() throws Exception {
        File classes = folder.newFolder("classes");
        // Compiles Sample for release 8 into the shared classes folder that every forked run uses
        // as its classpath.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
                classes.getPath(), new File(System.getProperty("basedir", "."), "../tests/programs/Sample.java").getPath()));
        plain = folder.newFolder("plain");
        programOutput = java(plain, "Sample");
        multiple = folder.newFolder("multiple");
        // With suffix_1 present, Tracer takes the name after its 7 character prefix and writes
        // trace.out_1.
        File suffix = new File(multiple, "suffix_1");
        suffix.createNewFile();
        java(multiple, "Sample");
        // Renaming makes the next run write trace.out_2; multipleAnalyserMergesRuns later expects
        // twice among the executed methods of this run.
        suffix.renameTo(new File(multiple, "suffix_2"));
        java(multiple, "Sample", "again");
        // Deleting the suffix file keeps any later run in this folder from writing a suffixed
        // trace.
        new File(multiple, "suffix_2").delete();
        // The copy has no identity.map_3, which multipleAnalyserMergesRuns expects to be reported
        // as missing.
        Files.copy(new File(multiple, "trace.out_1").toPath(), new File(multiple, "trace.out_3").toPath());
    }

    @Test
    public void agentTracesProgramUnchanged() {
        // The program must print what it prints without the agent, which shows the instrumentation
        // left its behaviour intact.
        assertTrue(programOutput, programOutput.contains("Sample read 7"));
        assertTrue(new File(plain, "trace.out").length() > 0);
        assertTrue(new File(plain, "identity.map").exists());
        assertTrue(new File(multiple, "trace.out_2").length() > 0);
        assertTrue(new File(multiple, "identity.map_2").exists());
    }

    @Test
    public void agentKeepsNewDupX1Swap() throws Exception {
        // Wrap.main prints new RuntimeException(new IllegalStateException()), built as
        // NEW, DUP_X1, SWAP, INVOKESPECIAL as other compilers emit it.
        ClassWriter writer = new ClassWriter(true);
        writer.visit(V1_5, ACC_PUBLIC, "Wrap", null, "java/lang/Object", null);
        MethodVisitor main = writer.visitMethod(ACC_PUBLIC + ACC_STATIC, "main", "([Ljava/lang/String;)V", null, null);
        main.visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        main.visitTypeInsn(NEW, "java/lang/IllegalStateException");
        main.visitInsn(DUP);
        main.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V");
        main.visitTypeInsn(NEW, "java/lang/RuntimeException");
        // Stack trace: [out, ise, rte], DUP_X1 gives [out, rte, ise, rte], SWAP gives [out, rte,
        // rte, ise], and the constructor leaves [out, rte] for println. Instrumented, the held
        // DUP_X1 and SWAP become DUP_X1, DUP_X1, SWAP, giving [out, rte, rte, rte, ise]; the
        // constructor and objectCreated then each take one reference, leaving [out, rte] again.
        main.visitInsn(DUP_X1);
        main.visitInsn(SWAP);
        main.visitMethodInsn(INVOKESPECIAL, "java/lang/RuntimeException", "<init>", "(Ljava/lang/Throwable;)V");
        main.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/Object;)V");
        main.visitInsn(RETURN);
        main.visitMaxs(0, 0);
        // Written into the shared classes folder so that the classpath of the forked JVM finds it.
        Files.write(new File(folder.getRoot(), "classes/Wrap.class").toPath(), writer.toByteArray());
        String output = java(folder.newFolder("wrap"), "Wrap");
        assertTrue(output, output.contains("java.lang.RuntimeException: java.lang.IllegalStateException\n"));
    }

    /**
     * getElementsByTagName searches at any depth, so every method below the first section element
     * counts, and the set drops repeated names.
     */
    private static HashSet<String> methods(Element root, String section) {
        HashSet<String> result = new HashSet<String>();
        NodeList methods = ((Element) root.getElementsByTagName(section).item(0)).getElementsByTagName("method");
        for (int i = 0; i < methods.getLength(); i++) {
            result.add(((Element) methods.item(i)).getAttribute("methodname"));
        }
        return result;
    }

    /**
     * Collects the runtimeclass names of every method with that name in the section, merging all
     * of them into one set.
     */
    private static HashSet<String> runtimeClasses(Element root, String section, String methodName) {
        HashSet<String> result = new HashSet<String>();
        NodeList methods = ((Element) root.getElementsByTagName(section).item(0)).getElementsByTagName("method");
        for (int i = 0; i < methods.getLength(); i++) {
            if (((Element) methods.item(i)).getAttribute("methodname").equals(methodName)) {
                NodeList classes = ((Element) methods.item(i)).getElementsByTagName("runtimeclass");
                for (int j = 0; j < classes.getLength(); j++) {
                    result.add(((Element) classes.item(j)).getAttribute("classname"));
                }
            }
        }
        return result;
    }

    /**
     * Returns the unmodified attribute of the parameter at that index for the first method with
     * that name in parametermutability, or null when no method has that name.
     */
    private static String unmodified(Element root, String methodName, int index) {
        NodeList methods = ((Element) root.getElementsByTagName("parametermutability").item(0))
                .getElementsByTagName("method");
        for (int i = 0; i < methods.getLength(); i++) {
            Element method = (Element) methods.item(i);
            if (method.getAttribute("methodname").equals(methodName)) {
                return ((Element) method.getElementsByTagName("parameter").item(index)).getAttribute("unmodified");
            }
        }
        return null;
    }

    private static Element xml(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    @Test
    public void analyserClassifiesSample() throws Exception {
        File results = new File(plain, "out.xml");
        // The third argument "true" makes the analyser write the parametermutability section that
        // the checks below read; with "false" the section is absent.
        String output = output(() -> PurityTraceAnalyser.main(new String[] {
            new File(plain, "trace.out").getPath(), results.getPath(), "true"}));
        // The expected printed list must appear in this exact order, one method per line.
        assertTrue(output, output.contains("Pure methods:\nLimits#<clinit>#()V\nLimits#compute#()I\nSample#<init>#()V\n"
                + "Sample#fill#(I)[I\nSample#getValue#()I\nSample#limit#()I\nSample#read#([I)I\n"));
        Element root = xml(results);
        assertEquals(new HashSet<String>(Arrays.asList("<clinit>", "compute", "<init>", "getValue", "fill", "limit", "read")),
                methods(root, "puremethods"));
        assertEquals(new HashSet<String>(Arrays.asList("setValue", "store", "copyTo", "count", "write", "main")),
                methods(root, "impuremethods"));
        assertEquals(new HashSet<String>(Arrays.asList("setValue")), methods(root, "methodsmodifyingself"));
        // Parameter 0 of write is modified by the method and parameter 1 is not, while read leaves
        // its array alone.
        assertEquals("false", unmodified(root, "write", 0));
        assertEquals("true", unmodified(root, "write", 1));
        assertEquals("true", unmodified(root, "read", 0));

        output(() -> PurityTraceAnalyser.main(new String[] {
            new File(plain, "trace.out").getPath(), results.getPath(), "false"}));
        assertEquals(0, xml(results).getElementsByTagName("parametermutability").getLength());
        // With no arguments the analyser prints its usage text instead of analysing.
        assertTrue(output(() -> PurityTraceAnalyser.main(new String[0])).startsWith("Usage: "));
    }

    @Test
    public void multipleAnalyserMergesRuns() throws Exception {
        File results = new File(multiple, "all.xml");
        String output = output(() -> MultiplePurityTraceAnalyser.main(new String[] {
            multiple.getPath(), results.getPath()}));
        // The three traces are trace.out_1, trace.out_2 and the map-less copy trace.out_3.
        assertTrue(output, output.contains("Found 3 trace files"));
        assertTrue(output, output.contains("Missing identity map file for trace 3"));
        assertTrue(output, output.contains("Number of pure methods after trace 2: 8\n"));
        Element root = xml(results);
        // setValue must appear as impure in the merged result and never as pure.
        assertFalse(methods(root, "puremethods").contains("setValue"));
        assertTrue(methods(root, "executedmethods").contains("twice"));
        assertTrue(methods(root, "impuremethods").contains("setValue"));
        assertFalse(methods(root, "impuremethods").contains("getValue"));
    }

    @Test
    public void agentTracesConditionalStoresAndNestedConstructors() throws Exception {
        // Choices is made class version 49, which the JVM verifies without stack map frames.
        File classes = new File(folder.getRoot(), "classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
                classes.getPath(), new File(System.getProperty("basedir", "."), "../tests/programs/Choices.java").getPath()));
        for (String name : new String[] {"Choices", "Base"}) {
            byte[] bytes = Files.readAllBytes(new File(classes, name + ".class").toPath());
            // Byte 7 of a class file is the low byte of its major version, so writing 49 marks the
            // class as Java 5 format.
            bytes[7] = 49;
            Files.write(new File(classes, name + ".class").toPath(), bytes);
        }
        File runs = folder.newFolder("choices");
        File suffix = new File(runs, "suffix_1");
        suffix.createNewFile();
        // Runs with the forced verification of all classes, so any bad instrumented code would
        // fail the run and its exit check.
        String output = java(runs, "-Xverify:all", "Choices");
        assertTrue(output, output.contains("Choices 1first11.05true"));
        suffix.renameTo(new File(runs, "suffix_2"));
        // The argument "again" is passed to the program only in this second, suffix_2 run.
        java(runs, "-Xverify:all", "Choices", "again");
        new File(runs, "suffix_2").delete();
        // poke modifies the object that main stored in its parameter array.
        File results = new File(runs, "out.xml");
        output(() -> PurityTraceAnalyser.main(new String[] {
            new File(runs, "trace.out_1").getPath(), results.getPath(), "true"}));
        // Index 0 of poke is its first parameter.
        assertEquals("false", unmodified(xml(results), "poke", 0));
        // next() ran on a Choices in run 1 and on a Base in run 2.
        output(() -> MultiplePurityTraceAnalyser.main(new String[] {runs.getPath(), results.getPath()}));
        assertEquals(new HashSet<String>(Arrays.asList("Base", "Choices")),
                runtimeClasses(xml(results), "executedmethods", "next"));
    }

    @Test
    public void displayerShowsExecution() throws Exception {
        // The first Sample trace, whose identity.map_1 lies in the same folder.
        String trace = new File(multiple, "trace.out_1").getPath();
        String output = output(() -> MethodExecutionDisplayer.main(new String[] {"Sample#copyTo#(LSample;)V", trace}));
        // copyTo must be seen starting and then calling setValue inside it.
        assertTrue(output, output.contains("Starting execution of Sample#copyTo#(LSample;)V (1)\n"
                + "Intermediate method start Sample#setValue#(I)V\n"));
        assertTrue(output, output.contains("Method Sample#copyTo#(LSample;)V impure because of modifications"));
        output = output(() -> MethodExecutionDisplayer.main(new String[] {"Sample#getValue#()I", trace}));
        assertTrue(output, output.contains("Method Sample#getValue#()I is pure."));
        output = output(() -> MethodExecutionDisplayer.main(new String[] {"Unused#run#()V", trace}));
        // A method missing from the trace is reported, not treated as an error.
        assertTrue(output, output.contains("Method not executed in trace " + trace));
        // A trace named without a directory finds its map in the working directory.
        Path bareTrace = Paths.get("trace.out_bare");
        Path bareMap = Paths.get("identity.map_bare");
        Files.copy(Paths.get(trace), bareTrace, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(multiple, "identity.map_1").toPath(), bareMap, StandardCopyOption.REPLACE_EXISTING);
        // The finally block removes both copies from the working directory even when the check
        // fails.
        try {
            output = output(() -> MethodExecutionDisplayer.main(new String[] {"Sample#getValue#()I", "trace.out_bare"}));
            assertTrue(output, output.contains("Method Sample#getValue#()I is pure."));
        } finally {
            Files.delete(bareTrace);
            Files.delete(bareMap);
        }
    }

    /**
     * Serialises one object per file; try-with-resources closes the stream on failure too.
     */
    private static void write(File file, Object object) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        }
    }

    @Test
    public void comparerCountsAgreement() throws Exception {
        MethodIdentifier get = new MethodIdentifier("Sample", "getValue", "()I", 1);
        MethodIdentifier set = new MethodIdentifier("Sample", "setValue", "(I)V", 1);
        MethodIdentifier copy = new MethodIdentifier("Sample", "copyTo", "(LSample;)V", 1);
        File data = folder.newFolder("data");
        // StaticDynamicComparer reads these serialised collections from the given directory.
        write(new File(data, "staticpuremethods.ser"), new Vector<MethodIdentifier>(Arrays.asList(get, set)));
        write(new File(data, "staticimpuremethods.ser"), new Vector<MethodIdentifier>(Arrays.asList(
                new MethodIdentifier("org.aspectj.org.eclipse.X", "run", "()V", 1))));
        write(new File(data, "dynamicpuremethods.ser"), new HashSet<MethodIdentifier>(Arrays.asList(get)));
        write(new File(data, "dynamicimpuremethods.ser"), new HashSet<MethodIdentifier>(Arrays.asList(set, copy)));
        write(new File(data, "dynamicexecutedmethods.ser"), new HashSet<MethodIdentifier>(Arrays.asList(
                get, set, copy, new MethodIdentifier("org.eclipse.X", "run", "()V", 1))));
        String output = output(() -> StaticDynamicComparer.main(new String[] {data.getPath()}));
        // getValue and setValue are both statically pure and both executed, giving 2.
        assertTrue(output, output.contains("Static executed pure: 2\n"));
        assertTrue(output, output.contains("Static executed impure: 1\n"));
        // setValue is statically pure but dynamically impure, and getValue is pure in both, giving
        // the counts of 1 checked here.
        assertTrue(output, output.contains("Static Pure Dynamic Impure: 1\nList of methods\nSample#setValue#(I)V\n"));
        assertTrue(output, output.contains("Static Pure Dynamic Pure: 1\n"));
        // copyTo was executed but is in neither static list, so it closes the output.
        assertTrue(output, output.endsWith("Methods executed dynamically but not analyzed:\nSample#copyTo#(LSample;)V\n"));
    }
}
