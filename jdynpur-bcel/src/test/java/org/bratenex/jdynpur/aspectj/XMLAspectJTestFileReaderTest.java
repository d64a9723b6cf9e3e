/*
 * Writes a three-test suite to a temporary file, parses it, and checks which compile steps become
 * tests and what command line one of them builds.
 */
package org.bratenex.jdynpur.aspectj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLAspectJTestFileReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void collectsEachCompileStepOnce() throws Exception {
        File suite = folder.newFile("suite.xml");
        Files.write(suite.toPath(), ("<suite>\n"
                + "<ajc-test dir=\"one\" title=\"first\"><compile files=\"A.java,B.aj\"/><compile/></ajc-test>\n"
                + "<ajc-test dir=\"one\" title=\"again\"><compile files=\"A.java,B.aj\"/></ajc-test>\n"
                + "<ajc-test dir=\"two\" title=\"second\"><compile files=\"C.java\"/></ajc-test>\n"
                + "</suite>\n").getBytes());
        XMLAspectJTestFileReader reader = new XMLAspectJTestFileReader(suite.getPath());
        reader.parseFile();
        // The empty compile step and the step titled "again", whose directory and files repeat
        // those of "first", add no test, leaving two.
        assertEquals(2, reader.getTests().size());
        AspectJTest first = new AspectJTest("one", new String[] {"A.java", "B.aj"}, "first");
        assertTrue(reader.getTests().contains(first));
        assertTrue(reader.getTests().contains(new AspectJTest("two", new String[] {"C.java"}, "second")));
        // Expected order is the compiler name, the output directory, the classpath, then each file
        // as input, directory and file name joined with the platform separator, in the order of
        // the files attribute.
        assertArrayEquals(new String[] {"ajc", "-d", "output", "-classpath", "input",
            "input" + File.separator + "one" + File.separator + "A.java",
            "input" + File.separator + "one" + File.separator + "B.aj"}, first.getCommandLine("ajc"));
    }
}
