/*
 * Reads compile tests from an XML suite file with SAX. Each compile element that has a files
 * attribute becomes an AspectJTest built from the dir and title of the enclosing ajc-test element
 * and the comma-split file list. The tests go into a HashSet, so two compile elements with the
 * same directory and files yield one entry.
 */
package org.bratenex.jdynpur.aspectj;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLAspectJTestFileReader {
    protected String fileName = null;
    protected HashSet<AspectJTest> tests = null;

    public XMLAspectJTestFileReader(final String fileName) {
        this.fileName = fileName;
        this.tests = new HashSet<AspectJTest>();
    }

    /**
     * Parses the whole file in one call, filling tests through the handler; the stream is closed
     * in every case and an error while closing is ignored.
     */
    public void parseFile() throws Exception {
        FileInputStream fileInputStream = null;
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = parserFactory.newSAXParser();
            fileInputStream = new FileInputStream(fileName);
            parser.parse(fileInputStream, new ParseHandler());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException finalizeException) {
                }
            }
        }
    }

    /**
     * Holds the dir and title of the current ajc-test between its start and end events. compile
     * elements read these values, so they get them only when they appear inside an ajc-test.
     */
    protected class ParseHandler extends DefaultHandler {
        public static final String EL_TESTS = "suite";

        public static final String EL_TEST = "ajc-test";

        public static final String EL_COMPILE = "compile";

        public static final String ATT_DIRECTORY = "dir";

        public static final String ATT_TITLE = "title";

        public static final String ATT_FILES = "files";

        protected String directory = null;

        protected String title = null;

        protected String[] filesToCompile = null;

        /**
         * Splits on commas with StringTokenizer, which skips empty tokens and keeps spaces:
         * "A.java,,B.java" gives two names, and "A.java, B.java" gives "A.java" and " B.java".
         */
        protected String[] splitFileList(final String fileList) {
            int counter = 0;
            StringTokenizer splitter = new StringTokenizer(fileList, ",");
            String[] result = new String[splitter.countTokens()];
            while (splitter.hasMoreTokens()) {
                result[counter] = splitter.nextToken();
                counter++;
            }
            return result;
        }

        /**
         * Matches on qName, the element name as written with any prefix, not on localName.
         */
        @Override
        public void startElement(final String namespaceURI,
                final String localName, final String qName,
                final Attributes atts) {
            if (qName.equals(EL_TESTS)) {
            } else if (qName.equals(EL_TEST)) {
                directory = atts.getValue(ATT_DIRECTORY);
                title = atts.getValue(ATT_TITLE);
            } else if (qName.equals(EL_COMPILE)) {
                // A compile element without a files attribute produces no test, only a warning.
                if (atts.getValue(ATT_FILES) != null) {
                    filesToCompile = splitFileList(atts.getValue(ATT_FILES));
                    tests.add(new AspectJTest(directory, filesToCompile, title));
                } else {
                    System.out
                            .println("Warning: No files attribute specified "
                                    + "for test " + title);
                }
            }
        }

        @Override
        public void endElement(final String namespaceURI,
                final String localName, final String qName) {
            if (qName.equals(EL_TESTS)) {
            } else if (qName.equals(EL_TEST)) {
                directory = null;
                title = null;
            } else if (qName.equals(EL_COMPILE)) {
                filesToCompile = null;
            }
        }

        protected void handleException(final Exception exception) {
            exception.printStackTrace();
        }

    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the set itself, not a copy.
     */
    public HashSet<AspectJTest> getTests() {
        return tests;
    }
}
