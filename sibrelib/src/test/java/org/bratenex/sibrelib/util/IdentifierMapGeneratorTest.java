/*
 * Runs the map generator's main on a class directory and on a jar of the same two compiled
 * classes. It then checks the map file's line counts and lookups through IdentifierMap. A third
 * test checks the usage text printed for a wrong argument count.
 */
package org.bratenex.sibrelib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IdentifierMapGeneratorTest {

    /**
     * These are copied from target/classes, so the main classes must be compiled before these
     * tests run.
     */
    private static final String[] CLASSES = {"org/bratenex/sibrelib/source/ClassFile.class",
        "org/bratenex/sibrelib/source/DirectoryClassFile.class"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File classDirectory() throws IOException {
        File directory = folder.newFolder("classes");
        for (String name : CLASSES) {
            File target = new File(directory, name);
            target.getParentFile().mkdirs();
            Files.copy(new File("target/classes", name).toPath(), target.toPath());
        }
        return directory;
    }

    /** Each class takes one id, its methods the ids that follow. */
    private void assertMapOfBothClasses(File mapFile) throws IOException {
        List<String> lines = Files.readAllLines(mapFile.toPath());
        assertEquals(2, lines.stream().filter(line -> line.startsWith("C ")).count());
        // Lines starting "C " are counted per class and "M " per method; the 8 depends on the
        // methods the two listed classes compile to, so editing either class changes it.
        assertEquals(8, lines.stream().filter(line -> line.startsWith("M ")).count());
        IdentifierMap map = IdentifierMap.readFromFile(mapFile.getPath());
        int classId = map.getIdentifier("org.bratenex.sibrelib.source.DirectoryClassFile");
        assertTrue(map.isClassIdentifier(classId));
        int methodId = map.getIdentifier("org.bratenex.sibrelib.source.DirectoryClassFile", "getClassBytes", "()[B");
        // Either of the next two ids is accepted, since the test does not fix the order in which
        // the class's methods get their ids.
        assertTrue(methodId == classId + 1 || methodId == classId + 2);
        // Lookups use the dotted class name, and the method identifier prints as
        // class#name#descriptor.
        assertEquals("org.bratenex.sibrelib.source.DirectoryClassFile#getClassBytes#()[B",
                map.getMethodIdentifier(methodId).toString());
    }

    @Test
    public void mapsClassDirectory() throws Exception {
        File mapFile = new File(folder.getRoot(), "ids.map");
        IdentifierMapGenerator.main(new String[] {classDirectory().getPath(), mapFile.getPath()});
        assertMapOfBothClasses(mapFile);
    }

    @Test
    public void mapsJar() throws Exception {
        File directory = classDirectory();
        File jar = new File(folder.getRoot(), "classes.jar");
        // The jar gets the same entry names as the directory, so both tests share one set of
        // assertions.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : CLASSES) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File(directory, name).toPath()));
            }
        }
        File mapFile = new File(folder.getRoot(), "ids.map");
        IdentifierMapGenerator.main(new String[] {jar.getPath(), mapFile.getPath()});
        assertMapOfBothClasses(mapFile);
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream standardOutput = System.out;
        System.setOut(new PrintStream(output, true));
        try {
            // One argument instead of two; main reports usage on standard output rather than
            // throwing.
            IdentifierMapGenerator.main(new String[] {"classes"});
        } finally {
            System.setOut(standardOutput);
        }
        assertTrue(output.toString().startsWith("Usage java org.bratenex.sibrelib.util.IdentifierMapGenerator"));
    }
}
