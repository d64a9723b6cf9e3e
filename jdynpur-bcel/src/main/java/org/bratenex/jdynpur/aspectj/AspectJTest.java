/*
 * Describes one compile step of a test: a directory, the files to compile in it and a title.
 * getCommandLine turns these into a compiler argument array. equals and hashCode compare only the
 * directory and the file list in order, so tests that differ only in title are equal, and the hash
 * uses a string built once in the constructor.
 */
package org.bratenex.jdynpur.aspectj;

import java.io.File;
import java.io.Serializable;

public class AspectJTest implements Serializable {
    protected String directory = null;

    protected String[] filesToCompile = null;

    protected String title = null;

    /**
     * Directory and file names joined by single spaces with a trailing space, e.g. "base A.java
     * B.java " for directory "base" and files A.java and B.java. Equal tests build equal strings,
     * which keeps hashCode in step with equals.
     */
    protected String concatenated = null;

    protected static final String INPUT_DIRECTORY = "input";

    protected static final String OUTPUT_DIRECTORY = "output";

    /**
     * Number of leading command-line slots before the file paths: the compiler, "-d", the output
     * directory, "-classpath" and the input directory.
     */
    protected static final int SURPLUS_OPTIONS = 5;

    public AspectJTest(final String directory, final String[] compile,
            final String title) {
        this.directory = directory;
        this.filesToCompile = compile;
        this.title = title;
        this.concatenated = getConcatenatedString();
    }

    protected String getConcatenatedString() {
        StringBuffer result = new StringBuffer(directory);
        result.append(" ");
        for (int counter = 0; counter < filesToCompile.length; counter++) {
            result.append(filesToCompile[counter] + " ");
        }
        return result.toString();
    }

    public String getDirectory() {
        return directory;
    }

    public String[] getFilesToCompile() {
        return filesToCompile;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For example, compilerCall "ajc", directory "base" and files {"A.java"} give {"ajc", "-d",
     * "output", "-classpath", "input", "input/base/A.java"} with "/" as separator. The output and
     * input directories are relative paths.
     */
    public String[] getCommandLine(final String compilerCall) {
        String[] result = new String[filesToCompile.length + SURPLUS_OPTIONS];
        result[0] = compilerCall;
        result[1] = "-d";
        result[2] = OUTPUT_DIRECTORY;
        result[3] = "-classpath";
        result[4] = INPUT_DIRECTORY;
        for (int counter = SURPLUS_OPTIONS; counter < filesToCompile.length
                + SURPLUS_OPTIONS; counter++) {
            result[counter] = INPUT_DIRECTORY + File.separator + directory
                    + File.separator
                    + filesToCompile[counter - SURPLUS_OPTIONS];
        }

        return result;
    }

    @Override
    public boolean equals(final Object object) {
        AspectJTest peerTest = (AspectJTest) object;
        if (!peerTest.directory.equals(directory)) {
            return false;
        }
        if (peerTest.filesToCompile.length != filesToCompile.length) {
            return false;
        }
        for (int counter = 0; counter < filesToCompile.length; counter++) {
            if (!filesToCompile[counter]
                    .equals(peerTest.filesToCompile[counter])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return concatenated.hashCode();
    }

    @Override
    public String toString() {
        // Lists the files separated by commas with no trailing comma, e.g. "Compile in dir base
        // files A.java,B.java".
        StringBuffer result = new StringBuffer("Compile in dir " + directory
                + " files ");
        for (int counter = 0; counter < filesToCompile.length; counter++) {
            result.append(filesToCompile[counter]);
            if (counter != filesToCompile.length - 1) {
                result.append(',');
            }
        }
        return result.toString();
    }

}
