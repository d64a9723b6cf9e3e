package org.bratenex.jdynpur.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.bratenex.util.asm.MethodIdentifier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the analysis, on traces written record by record in the ASM
 * format. Thread 1 runs everything; object 1 is the this object.
 */
public class PurityTraceAnalyserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DataOutputStream out;

    /**
     * Record type 10 binds a method id to its access flags and an identifier written as
     * class#name#descriptor.
     */
    private void define(int methodId, int access, String identifier) throws IOException {
        out.writeInt(10);
        out.writeInt(methodId);
        out.writeInt(access);
        out.writeUTF(identifier);
    }

    /**
     * Every event record is its type, thread 1, one value, then whatever extra ints that type
     * needs.
     */
    private void event(int type, int value, int... more) throws IOException {
        out.writeInt(type);
        out.writeInt(1);
        out.writeInt(value);
        for (int extra : more) {
            out.writeInt(extra);
        }
    }

    /**
     * A start record for this object 1, followed by the runtime class name T that the impure and
     * parameter maps report.
     */
    private void start(int methodId) throws IOException {
        event(4, methodId, 1);
        out.writeUTF("T");
    }

    /**
     * Closing flushes the stream, so the analyser sees the whole trace.
     */
    private PurityTraceAnalyser analyse() throws IOException {
        out.close();
        PurityTraceAnalyser analyser = new PurityTraceAnalyser(new File(folder.getRoot(), "trace.out").getPath(),
                new File(folder.getRoot(), "out.xml").getPath(), false, true);
        analyser.analyse(false, false);
        return analyser;
    }

    private void openTrace() throws IOException {
        out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), "trace.out")));
    }

    private static MethodIdentifier method(String identifier) {
        return MethodIdentifier.parseFromIdentifier(identifier);
    }

    @Test
    public void classifiesMethods() throws IOException {
        openTrace();
        define(0, 1, "T#outer#(LT;)V");
        define(1, 1, "T#inner#(LT;)V");
        define(2, 1, "T#make#()V");
        define(3, 1, "T#get#()I");
        // Access 8 is static. The initializer runs between event types 5 and 7 below instead of
        // through a start record.
        define(4, 8, "T#<clinit>#()V");
        define(5, 9, "T#count#()V");
        define(6, 1, "T#reset#()V");
        // outer calls inner, which writes a field of object 2 it got as parameter.
        start(0);
        start(1);
        event(2, 2);
        event(6, 1);
        // outer ends after inner and is impure too, since object 2 was created in neither call.
        event(6, 0);
        // make writes only an object it created.
        start(2);
        event(1, 3);
        // Object 3 was created inside make, so this write leaves make pure.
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
        PurityTraceAnalyser analyser = analyse();

        // A static run counts as executed, so the static initializer, whose write is ignored, is pure.
        assertEquals(new HashSet<MethodIdentifier>(Arrays.asList(method("T#make#()V"), method("T#get#()I"),
                method("T#<clinit>#()V"))), analyser.getPureMethodIdentifiers().keySet());
        assertEquals(new HashSet<MethodIdentifier>(Arrays.asList(method("T#outer#(LT;)V"),
                method("T#inner#(LT;)V"), method("T#count#()V"), method("T#reset#()V"))),
                analyser.getImpureMethodIdentifiers().keySet());
        assertEquals(new HashSet<MethodIdentifier>(Arrays.asList(method("T#reset#()V"))),
                analyser.getThisModifyingMethodIdentifiers().keySet());
        // The value in the impure map is the set of runtime class names seen, here only T from
        // start.
        assertEquals(new HashSet<String>(Arrays.asList("T")),
                analyser.getImpureMethodIdentifiers().get(method("T#outer#(LT;)V")));
    }

    @Test
    public void parameterIsModifiedThroughReachableObject() throws IOException {
        openTrace();
        define(0, 1, "T#link#()V");
        define(1, 1, "T#update#(LT;I)V");
        define(2, 1, "T#look#(LT;)V");
        // link stores object 11 in field 0 of object 10.
        start(0);
        // This store makes object 11 reachable from object 10, which update and look both receive
        // as parameter 0.
        event(13, 0, 10, 11);
        event(6, 0);
        // update writes a field of object 11, reachable from its first parameter.
        start(1);
        event(11, 0, 10);
        // Parameter 0 is object 10, and parameter 1 is the int, given as object -1.
        event(11, 1, -1);
        event(2, 11);
        event(6, 1);
        // look only reads from object 10.
        start(2);
        event(11, 0, 10);
        event(6, 2);
        PurityTraceAnalyser analyser = analyse();

        PurityTraceAnalyser.ParameterMutabilityInformation update =
            analyser.getParameterMutabilityInformation().get(method("T#update#(LT;I)V"));
        // Both parameters are tracked, but only the int stays unmodified, because parameter 0
        // reaches the written object 11.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), update.getParameters());
        assertEquals(new HashSet<Integer>(Arrays.asList(1)),
                update.getRuntimeClassNameToUnmodifiedParametersMap().get("T"));
        assertTrue(analyser.getParameterMutabilityInformation().get(method("T#look#(LT;)V"))
                .getRuntimeClassNameToUnmodifiedParametersMap().get("T").contains(0));
        assertFalse(analyser.getPureMethodIdentifiers().containsKey(method("T#update#(LT;I)V")));
    }
}
