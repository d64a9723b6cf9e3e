/*
 * Builds a small AspectJ test tree and suite file in the working directory, then runs the suite
 * runner's main on it with standard output captured. It then checks the printed results and the
 * files the run leaves behind. The compiler launcher link is installed first; if it cannot be
 * made, the test is skipped rather than failed.
 */
package org.bratenex.jdynpur.aspectj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Test;

/**
 * Runs a suite of three tests through stubs/ajc_1.1b4 in the working
 * directory; the launcher is installed where the runner starts the compiler.
 */
public class AspectJTestSuiteRunnerIT {

    /**
     * Relative names resolve against the working directory, missing parent directories are
     * created, and the text is written in the platform default charset.
     */
    private static void write(String name, String text) throws IOException {
        File file = new File(name).getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static void installCompiler() {
        Path compiler = Paths.get("/scratch2/builduser/dynpur/testsuite/ajc_1.1b4");
        try {
            // Files.exists follows links, so a dangling link counts as missing; deleting it first
            // lets the new link be created instead of failing because the path is taken.
            if (!Files.exists(compiler)) {
                Files.createDirectories(compiler.getParent());
                Files.deleteIfExists(compiler);
                Files.createSymbolicLink(compiler,
                        Paths.get(System.getProperty("basedir", "."), "../stubs/ajc_1.1b4").toAbsolutePath().normalize());
            }
        } catch (IOException oops) {
            // Marks the test as skipped, not failed, when the link cannot be made.
            Assume.assumeNoException("The compiler launcher cannot be installed", oops);
        }
    }

    @Test
    public void compilesEachTest() throws Exception {
        installCompiler();
        // Earlier runs leave class files behind, which would let the existence checks pass without
        // this run compiling anything.
        FileUtils.deleteDirectory(new File("input"));
        FileUtils.deleteDirectory(new File("output"));
        new File("output").mkdirs();
        write("input/plain/Hello.java", "public class Hello {\n}\n");
        write("input/advised/Greeter.java", "public class Greeter {\n    public void greet() {\n    }\n}\n");
        write("input/advised/Logging.aj", "public aspect Logging {\n"
                + "    before(): execution(void Greeter.greet()) {\n        System.out.println(\"greet\");\n    }\n}\n");
        // The missing initializer is a deliberate syntax error, the source of the one failing
        // compile checked below.
        write("input/broken/Broken.java", "public class Broken { int x = ; }\n");
        write("suite.xml", "<suite>\n"
                + "<ajc-test dir=\"plain\" title=\"plain\"><compile files=\"Hello.java\"/><compile/></ajc-test>\n"
                + "<ajc-test dir=\"advised\" title=\"advised\"><compile files=\"Greeter.java,Logging.aj\"/>"
                + "<compile files=\"Greeter.java\"/></ajc-test>\n"
                + "<ajc-test dir=\"broken\" title=\"broken\"><compile files=\"Broken.java\"/></ajc-test>\n"
                + "</suite>\n");

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream standardOutput = System.out;
        // Autoflush, plus restoring the stream in finally, keeps later tests printing normally
        // even if main throws.
        System.setOut(new PrintStream(output, true));
        try {
            AspectJTestSuiteRunner.main(new String[] {"suite.xml"});
        } finally {
            System.setOut(standardOutput);
        }
        String text = output.toString();
        assertTrue(text, text.contains("Warning: No files attribute specified for test plain"));
        // Limit -1 keeps trailing empty pieces, so the piece count minus one is the marker count
        // even when the text ends with the marker: "a M b M" splits into "a ", " b " and "",
        // giving 3 - 1 = 2.
        assertEquals(text, 3, text.split("Test finished with return code 0\n", -1).length - 1);
        assertTrue(text, text.contains("Test finished with return code 1\n"));
        assertTrue(text, text.contains("Syntax error on token \"=\""));
        assertTrue(new File("output/Hello.class").exists());
        assertTrue(new File("output/Logging.class").exists());
        assertTrue(new File("suffix_3").exists());
        assertTrue(new File("Automata").isDirectory());
    }
}
