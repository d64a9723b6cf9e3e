/*
 * Integration tests that run the packaged jar on tests/programs/Sample.java and Choices.java. Each
 * test compiles, instruments or traces the programs in forked JVMs, then calls the analysers' main
 * methods in-process and checks their printed output. traceSample runs once before all tests. It
 * compiles Sample into classes and fills multiple with two suffixed agent traces plus a copy that
 * has no map. Several tests reuse classes and multiple, and all of them create entries in the one
 * class-level temporary folder. The multiple-trace analyser and the displayer's bare-trace case
 * also read and write files in the process's working directory.
 */
package org.bratenex.jdynpur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.tools.ToolProvider;

import org.bratenex.sibrelib.util.IdentifierMap;
import org.bratenex.sibrelib.util.MethodIdentifier;
import org.bratenex.util.io.ObjectReaderWriter;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the BCEL generation on tests/programs/Sample.java, run through
 * the packaged jar: offline instrumentation, the agent in forked JVMs, and the
 * analysers on their traces.
 */
public class JobsIT {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resolved against the "basedir" system property, or the current directory when it is unset.
     * The jar must already be built before these tests run.
     */
    private static final File JAR = new File(System.getProperty("basedir", "."), "target/jdynpur-bcel.jar");

    private static File classes;

    private static File multiple;

    /**
     * The child JVM runs with directory as its working directory, so any trace and map files it
     * writes land there. Its standard error is merged into the output, and the output is read to
     * the end before waitFor, so the child cannot block on a full pipe. A nonzero exit fails the
     * test, with the child's output as the message.
     */
    private static String java(File directory, String... arguments) throws Exception {
        String[] command = {System.getProperty("java.home") + "/bin/java", "-noverify"};
        String[] all = Arrays.copyOf(command, command.length + arguments.length);
        System.arraycopy(arguments, 0, all, command.length, arguments.length);
        Process process = new ProcessBuilder(all).directory(directory).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** Runs Sample in a new directory with the given class path; returns the directory. */
    private static File runSample(String name, String classPath) throws Exception {
        // TemporaryFolder.newFolder fails if the name already exists, so each caller passes a
        // distinct name. "Sample read 7" in the output shows that Sample ran to completion.
        File directory = folder.newFolder(name);
        assertTrue(java(directory, "-cp", classPath, "Sample").contains("Sample read 7"));
        return directory;
    }

    private interface Job {
        void run() throws Exception;
    }

    /**
     * System.out is restored in finally, so a failing job still gives the test runner back its
     * console. The capture stream auto-flushes, so nothing is lost when the job returns.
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

    private static String instrument(String... arguments) throws Exception {
        return output(() -> Instrumenter.main(arguments));
    }

    private static String analyse(File trace, File map) throws Exception {
        return output(() -> PurityTraceAnalyser.main(new String[] {trace.getPath(), map.getPath()}));
    }

    private static String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * The suffix marker sets the trace name: the runtime Tracer takes the text after "suffix_", so
     * "suffix_1" gives suffix "_1" and file "trace.out_1". Renaming the marker to suffix_2 sends
     * the second run's trace to "trace.out_2". The marker is then deleted, and trace.out_1 is
     * copied to trace.out_3, which has no matching map file.
     */
    @BeforeClass
    public static void traceSample() throws Exception {
        classes = folder.newFolder("classes");
        // A return value of 0 from the system compiler means the compilation succeeded. The null
        // arguments use its default streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
                classes.getPath(), new File(System.getProperty("basedir", "."), "../tests/programs/Sample.java").getPath()));
        multiple = folder.newFolder("multiple");
        File suffix = new File(multiple, "suffix_1");
        suffix.createNewFile();
        java(multiple, "-javaagent:" + JAR.getAbsolutePath(), "-cp", classes.getPath(), "Sample");
        suffix.renameTo(new File(multiple, "suffix_2"));
        java(multiple, "-javaagent:" + JAR.getAbsolutePath(), "-cp", classes.getPath(), "Sample", "again");
        new File(multiple, "suffix_2").delete();
        Files.copy(new File(multiple, "trace.out_1").toPath(), new File(multiple, "trace.out_3").toPath());
    }

    @Test
    public void instrumentsClassDirectory() throws Exception {
        // The identity map goes to ids.map, and the analysis below reads it together with the
        // run's trace.out.
        instrument("-classdir", "-source", classes.getPath(), "-target", path("out"), "-coreApi", path("none"),
                "-identityMapFile", path("ids.map"));
        // The jar is on the class path alongside the instrumented classes so they can find the
        // runtime Tracer. No suffix file exists in the run directory, so the trace is plain
        // trace.out.
        File run = runSample("classdir-run", path("out") + File.pathSeparator + JAR.getPath());
        String output = analyse(new File(run, "trace.out"), new File(path("ids.map")));
        assertTrue(output, output.startsWith("Pure methods:\nLimits#<clinit>#()V\nLimits#compute#()I\n"
                + "Sample#<init>#()V\nSample#fill#(I)[I\nSample#getValue#()I\nSample#limit#()I\nSample#read#([I)I\n"));
    }

    @Test
    public void instrumentsJarAndJarDirectory() throws Exception {
        // Each jar holds a single class entry at its root, so Sample and Limits can be
        // instrumented as separate jars.
        File jars = folder.newFolder("jars");
        for (String name : new String[] {"Sample", "Limits"}) {
            try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(
                    new FileOutputStream(new File(jars, name + ".jar")))) {
                jar.putNextEntry(new java.util.zip.ZipEntry(name + ".class"));
                jar.write(Files.readAllBytes(new File(classes, name + ".class").toPath()));
            }
        }
        // Tries both modes: -jar writes one instrumented jar, and -jardir writes an instrumented
        // copy of every jar in the directory into jars-out. The first run pairs the instrumented
        // Sample.jar with the uninstrumented Limits.jar. Both runs only check that a non-empty
        // trace was written.
        instrument("-jar", "-source", new File(jars, "Sample.jar").getPath(), "-target", path("Sample.jar"),
                "-coreApi", path("none"));
        instrument("-jardir", "-source", jars.getPath(), "-target", path("jars-out"), "-coreApi", path("none"));
        String sep = File.pathSeparator;
        File run = runSample("jar-run", path("Sample.jar") + sep + new File(jars, "Limits.jar") + sep + JAR);
        assertTrue(new File(run, "trace.out").length() > 0);
        run = runSample("jardir-run", path("jars-out/Sample.jar") + sep + path("jars-out/Limits.jar") + sep + JAR);
        assertTrue(new File(run, "trace.out").length() > 0);
    }

    @Test
    public void filtersClassesAndReusesIds() throws Exception {
        // A map whose ids are those of the generator plus 100.
        File generated = new File(path("generated.map"));
        // Every entity in the generated map is either a class-name String or a MethodIdentifier.
        // Each id is shifted by 100, so the analysis only names the right methods if -reuseIds
        // makes the instrumenter use these ids.
        org.bratenex.sibrelib.util.IdentifierMapGenerator.main(new String[] {classes.getPath(), generated.getPath()});
        IdentifierMap map = IdentifierMap.readFromFile(generated.getPath());
        HashMap<Object, Integer> shifted = new HashMap<Object, Integer>();
        for (Object entity : map.getEntitySet()) {
            shifted.put(entity, (entity instanceof String ? map.getIdentifier((String) entity)
                    : map.getIdentifier((MethodIdentifier) entity)) + 100);
        }
        File reused = new File(path("shifted.map"));
        new IdentifierMap(shifted).saveIdentifierMap(reused.getPath());
        File patterns = folder.newFile("filter.txt");
        // The filter pattern "Sam.*" matches Sample but not Limits. That is why Limits.class must
        // come out byte-for-byte identical, and why no Limits methods appear in the pure list.
        Files.write(patterns.toPath(), "Sam.*\n".getBytes());
        instrument("-classdir", "-source", classes.getPath(), "-target", path("filtered"), "-coreApi", path("none"),
                "-identityMapFile", reused.getPath(), "-reuseIds", "-filter", patterns.getPath());
        assertArrayEquals(Files.readAllBytes(new File(classes, "Limits.class").toPath()),
                Files.readAllBytes(new File(path("filtered"), "Limits.class").toPath()));
        File run = runSample("filtered-run", path("filtered") + File.pathSeparator + JAR);
        String output = analyse(new File(run, "trace.out"), reused);
        assertTrue(output, output.startsWith("Pure methods:\nSample#<init>#()V\nSample#fill#(I)[I\n"
                + "Sample#getValue#()I\nSample#limit#()I\nSample#read#([I)I\n"));
    }

    @Test
    public void missingOptionPrintsUsage() throws Exception {
        // Leaving out -target makes the instrumenter print the missing option and then its usage
        // text, instead of failing.
        String output = instrument("-classdir", "-source", classes.getPath(), "-coreApi", path("none"));
        assertTrue(output, output.startsWith("Missing required option: target\nusage: java org.bratenex.jdynpur.Instrumenter"));
    }

    @Test
    public void agentTracesAndAnalyserClassifies() throws Exception {
        File run = folder.newFolder("agent-run");
        // The agent writes trace.out and identity.map into the run directory, and the analysis
        // reads both from there.
        assertTrue(java(run, "-javaagent:" + JAR.getAbsolutePath(), "-cp", classes.getPath(), "Sample")
                .contains("Sample read 7"));
        String output = analyse(new File(run, "trace.out"), new File(run, "identity.map"));
        // The single agent run reports 7 pure and 13 executed methods. setValue is the only method
        // in the final modifying-this section.
        assertTrue(output, output.contains("Sample#getValue#()I\nSample#limit#()I\nSample#read#([I)I\n"
                + "Number of pure methods: 7\nNumber of executed methods: 13\n"));
        assertTrue(output, output.endsWith("Methods modifying this:\nSample#setValue#(I)V\n"));
    }

    @Test
    public void agentAndInstrumenterTraceConditionalStoresAndNestedConstructors() throws Exception {
        // Choices is made class version 49, which the JVM verifies without stack map frames.
        File choices = folder.newFolder("choices");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
                choices.getPath(), new File(System.getProperty("basedir", "."), "../tests/programs/Choices.java").getPath()));
        // A class file begins with a 4-byte magic number, a 2-byte minor version and a 2-byte
        // major version, so byte 7 is the low byte of the major version. With --release 8 the
        // major version is 52, whose high byte is 0, so writing 49 into byte 7 sets the version to
        // 49.
        for (String name : new String[] {"Choices", "Base"}) {
            byte[] bytes = Files.readAllBytes(new File(choices, name + ".class").toPath());
            bytes[7] = 49;
            Files.write(new File(choices, name + ".class").toPath(), bytes);
        }
        // Both the agent run and the offline-instrumented run must produce this same pure list.
        String pure = "Pure methods:\nBase#<init>#(LBase;)V\nBase#next#()LBase;\nChoices#<init>#()V\n"
                + "Choices#<init>#(LBase;)V\nNumber of pure methods: 4\n";
        File run = folder.newFolder("choices-agent");
        assertTrue(java(run, "-Xverify:all", "-javaagent:" + JAR.getAbsolutePath(), "-cp", choices.getPath(), "Choices")
                .contains("Choices 1first11.05true"));
        String output = analyse(new File(run, "trace.out"), new File(run, "identity.map"));
        assertTrue(output, output.startsWith(pure));
        assertTrue(output, output.endsWith("Methods modifying this:\nChoices#choose#(Z)V\nChoices#widen#(Z)V\n"));

        // The same version-49 classes go through the offline instrumenter, checking that it
        // handles the same bytecode the agent handled.
        instrument("-classdir", "-source", choices.getPath(), "-target", path("choices-out"), "-coreApi", path("none"),
                "-identityMapFile", path("choices.map"));
        run = folder.newFolder("choices-run");
        assertTrue(java(run, "-Xverify:all", "-cp", path("choices-out") + File.pathSeparator + JAR.getPath(), "Choices")
                .contains("Choices 1first11.05true"));
        output = analyse(new File(run, "trace.out"), new File(path("choices.map")));
        assertTrue(output, output.startsWith(pure));
    }

    @Test
    public void multipleAnalyserMergesAndComparerCounts() throws Exception {
        // The analyser finds trace.out_1, _2 and _3 in multiple and reports that trace 3 has no
        // identity map. It writes its .ser results into the working directory, and the reads below
        // open them by those relative names.
        String output = output(() -> MultiplePurityTraceAnalyser.main(new String[] {multiple.getPath()}));
        assertTrue(output, output.contains("Found 3 trace files"));
        assertTrue(output, output.contains("Missing identity map file for trace 3"));
        ObjectReaderWriter<HashSet<MethodIdentifier>> reader = new ObjectReaderWriter<HashSet<MethodIdentifier>>();
        MethodIdentifier twice = new MethodIdentifier("Sample", "twice", "()I");
        MethodIdentifier set = new MethodIdentifier("Sample", "setValue", "(I)V");
        assertTrue(reader.read(new File("puremethods.ser")).contains(twice));
        assertTrue(reader.read(new File("impuremethods.ser")).contains(set));
        // The merged executed set has 14 methods, one more than the 13 reported for the single run
        // checked above.
        assertEquals(14, reader.read(new File("executedmethods.ser")).size());

        // The comparer reads the dynamic sets copied from the merged run together with the static
        // vectors written here. twice and setValue are statically pure, and unknown is statically
        // impure.
        File data = folder.newFolder("data");
        for (String kind : new String[] {"pure", "impure", "executed"}) {
            Files.copy(new File(kind + "methods.ser").toPath(), new File(data, "dynamic" + kind + "methods.ser").toPath());
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(data, "staticpuremethods.ser")))) {
            out.writeObject(new Vector<MethodIdentifier>(Arrays.asList(twice, set)));
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(data, "staticimpuremethods.ser")))) {
            out.writeObject(new Vector<MethodIdentifier>(Arrays.asList(new MethodIdentifier("Sample", "unknown", "()V"))));
        }
        output = output(() -> StaticDynamicComparer.main(new String[] {data.getPath()}));
        // Worked through: both statically pure methods were executed, giving 2. unknown never ran,
        // giving 0 executed impure. setValue is dynamically impure, giving 1, and twice is
        // dynamically pure, giving 1.
        assertTrue(output, output.contains("Static executed impure: 0\nStatic executed pure: 2\n"
                + "Static Pure Dynamic Impure: 1\nList of methods\nSample#setValue#(I)V\n"));
        assertTrue(output, output.contains("Static Pure Dynamic Pure: 1\n"));
        // twice was analysed, so it must not be listed anywhere after the "not analyzed" heading.
        assertFalse(output, output.substring(output.indexOf("not analyzed")).contains("Sample#twice#()I"));
    }

    @Test
    public void displayerShowsExecution() throws Exception {
        // The displayer finds identity.map_1, which sits beside trace.out_1 in multiple.
        String trace = new File(multiple, "trace.out_1").getPath();
        String output = output(() -> MethodExecutionDisplayer.main(new String[] {"Sample#copyTo#(LSample;)V", trace}));
        assertTrue(output, output.contains("Starting execution of Sample#copyTo#(LSample;)V (1)\n"
                + "Intermediate method start Sample#setValue#(I)V\n"));
        assertTrue(output, output.contains("Method Sample#copyTo#(LSample;)V impure because of modifications"));
        // A method name not found in the trace gives a message rather than an error.
        output = output(() -> MethodExecutionDisplayer.main(new String[] {"Unused#run#()V", trace}));
        assertTrue(output, output.contains("Method not executed in trace " + trace));
        // A trace named without a directory finds its map in the working directory.
        Path bareTrace = Paths.get("trace.out_bare");
        Path bareMap = Paths.get("identity.map_bare");
        // REPLACE_EXISTING lets a rerun overwrite leftovers in the working directory. The finally
        // block deletes both copies so later runs and tests do not see them.
        Files.copy(Paths.get(trace), bareTrace, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(multiple, "identity.map_1").toPath(), bareMap, StandardCopyOption.REPLACE_EXISTING);
        try {
            output = output(() -> MethodExecutionDisplayer.main(new String[] {"Sample#copyTo#(LSample;)V", "trace.out_bare"}));
            assertTrue(output, output.contains("Method Sample#copyTo#(LSample;)V impure because of modifications"));
        } finally {
            Files.delete(bareTrace);
            Files.delete(bareMap);
        }
    }
}
