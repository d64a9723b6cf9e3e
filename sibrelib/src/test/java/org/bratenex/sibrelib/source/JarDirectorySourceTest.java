/*
 * Builds a jar directory holding one jar with a two-byte class entry and replaces that class's
 * bytes after looking it up by its dotted name. It then saves and reads the jar of the same name
 * under the target, checking that it holds the new single byte instead.
 */
package org.bratenex.sibrelib.source;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bratenex.sibrelib.runtime.util.Utilities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarDirectorySourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesClassModifiedAfterLookupByName() throws Exception {
        File jars = folder.newFolder("jars");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "a.jar")))) {
            jar.putNextEntry(new ZipEntry("p/A.class"));
            jar.write(new byte[] {1, 2});
        }
        File target = new File(folder.getRoot(), "out");
        JarDirectorySource source = new JarDirectorySource(jars, target);
        // The dotted name "p.A" has to find the jar entry "p/A.class".
        source.getClassForName("p.A").setModifiedClassBytes(new byte[] {3});
        source.saveModifiedVersion();
        try (ZipFile saved = new ZipFile(new File(target, "a.jar"))) {
            assertArrayEquals(new byte[] {3}, Utilities.readAllBytes(saved.getInputStream(saved.getEntry("p/A.class"))));
        }
    }
}
