package org.bratenex.jdynpur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;

import org.bratenex.sibrelib.util.IdentifierMap;
import org.bratenex.sibrelib.util.MethodIdentifier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the analysis, on traces written record by record in the BCEL
 * format. Thread 1 runs everything; object 1 is the this object.
 */
public class PurityTraceAnalyserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String[] METHODS = {"T#outer#(LT;)V", "T#inner#(LT;)V", "T#make#()V", "T#get#()I",
        "T#<clinit>#()V", "T#count#()V", "T#reset#()V"};

    private DataOutputStream out;

    /**
     * Each record is a short type followed by two ints: the thread, always 1 here, and a value.
     * That makes 10 bytes per record, in the big-endian layout DataOutputStream uses.
     */
    private void event(int type, int value) throws IOException {
        out.writeShort(type);
        out.writeInt(1);
        out.writeInt(value);
    }

    /**
     * A start record has one more int after the method id, the this object. It is always object 1
     * here, so every start record takes 14 bytes.
     */
    private void start(int methodId) throws IOException {
        event(4, methodId);
        out.writeInt(1);
    }

    private PurityTraceAnalyser analyse() throws IOException {
        // Closing flushes the stream, so the analyser reads a complete file.
        out.close();
        HashMap<Object, Integer> ids = new HashMap<Object, Integer>();
        // A method's id is its index in METHODS, so a trace value n names METHODS[n].
        for (int id = 0; id < METHODS.length; id++) {
            ids.put(MethodIdentifier.parseFromSerializedString(METHODS[id]), id);
        }
        PurityTraceAnalyser analyser = new PurityTraceAnalyser(new File(folder.getRoot(), "trace.out").getPath(),
                new IdentifierMap(ids));
        analyser.analyse(false, true);
        return analyser;
    }

    private static HashSet<MethodIdentifier> methods(int... ids) {
        HashSet<MethodIdentifier> result = new HashSet<MethodIdentifier>();
        for (int id : ids) {
            result.add(MethodIdentifier.parseFromSerializedString(METHODS[id]));
        }
        return result;
    }

    /** Analyses the trace written so far; its standard output goes to output. */
    private PurityTraceAnalyser analyse(ByteArrayOutputStream output) throws IOException {
        // Standard output is swapped so that the report can be checked. The finally block puts the
        // real stream back even when the analysis throws.
        PrintStream standardOutput = System.out;
        System.setOut(new PrintStream(output, true));
        try {
            return analyse();
        } finally {
            System.setOut(standardOutput);
        }
    }

    @Test
    public void classifiesMethods() throws IOException {
        out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), "trace.out")));
        // outer calls inner, which writes a field of object 2.
        start(0);
        start(1);
        event(2, 2);
        event(6, 1);
        event(6, 0);
        // make writes only an object it created.
        start(2);
        event(1, 3);
        event(2, 3);
        event(6, 2);
        // get triggers a static initializer that writes a static field.
        start(3);
        event(5, 4);
        event(3, 0);
        event(7, 4);
        event(6, 3);
        // count writes a static field outside of a static initializer.
        event(5, 5);
        event(3, 0);
        event(7, 5);
        // reset writes a field of its this object.
        start(6);
        event(2, 1);
        event(6, 6);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PurityTraceAnalyser analyser = analyse(output);
        assertEquals(methods(2, 3, 4), analyser.getPureMethodIdentifiers());
        assertEquals(methods(0, 1, 5, 6), analyser.getImpureMethodIdentifiers());
        // The report ends with a section that names reset alone.
        assertTrue(output.toString(), output.toString().endsWith("Methods modifying this:\nT#reset#()V\n"));
    }

    @Test
    public void reportsStartEndMismatch() throws IOException {
        out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), "trace.out")));
        // count ends while reset, which wrote a field of its this object, is still running.
        event(5, 5);
        start(6);
        event(2, 1);
        // This end record names count while reset is still the running method.
        event(7, 5);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PurityTraceAnalyser analyser = analyse(output);
        assertTrue(output.toString(), output.toString().startsWith("Method Start/End mismatch!\n"));
        // The popped frame is judged under the method that was running.
        assertEquals(methods(6), analyser.getImpureMethodIdentifiers());
    }
}
