package org.bratenex.jdynpur.runtime;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;

/**
 * Receives the events of instrumented code and writes them to the trace file
 * "trace.out_SUFFIX" ("trace.out" without a file "suffix_SUFFIX" in the
 * working directory). Each record is: short type, int thread, int value; a
 * dynamic method start adds the id of its this object. Types: 1 object
 * created, 2 field written, 3 static field written, 4 dynamic method start,
 * 5 static method start, 6 dynamic method end, 7 static method end, 8 array
 * created, 9 array modified.
 */
public final class Tracer {

    /** The trace file. */
    private static DataOutputStream out = null;

    /** The ids of all objects seen, by identity; null has id 0. */
    private static IdentityHashMap<Object, Integer> objectIds = new IdentityHashMap<Object, Integer>();

    static {
        String suffix = "";
        File[] files = new File("./").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("suffix_")) {
                // Only the first seven characters, "suffix_", are cut off, so a file "suffix_2"
                // selects "trace.out_2". If several such files exist, the last one listed wins,
                // and listing order is not fixed.
                suffix = "_" + files[i].getName().substring(7);
            }
        }
        try {
            // The 64 KiB buffer means records reach the file only when the buffer fills or the
            // shutdown hook flushes it.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("trace.out" + suffix), 1 << 16));
        } catch (IOException oops) {
            System.out.println("Unable to open trace file: " + oops);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                // The flush takes the class lock, so it cannot run in the middle of a record that
                // another thread is still writing.
                synchronized (Tracer.class) {
                    try {
                        out.flush();
                    } catch (IOException oops) {
                        System.out.println("Unable to write trace file: " + oops);
                    }
                }
            }
        }));
    }

    private Tracer() {
    }

    /** Must be called holding the lock of this class. */
    private static int getId(Object object) {
        if (object == null) {
            return 0;
        }
        Integer id = objectIds.get(object);
        if (id == null) {
            // Entries are never removed, so size() + 1 is always unused and ids run 1, 2, 3 in
            // order of first sight. The map holds every traced object for the life of the JVM.
            id = Integer.valueOf(objectIds.size() + 1);
            objectIds.put(object, id);
        }
        return id.intValue();
    }

    private static synchronized void write(int type, int value) {
        try {
            out.writeShort(type);
            // Thread ids are cut to their low 32 bits.
            out.writeInt((int) Thread.currentThread().getId());
            out.writeInt(value);
        } catch (IOException oops) {
            System.out.println("Unable to write trace file: " + oops);
        }
    }

    /**
     * Synchronized because getId needs the class lock; write takes the same lock again
     * reentrantly.
     */
    public static synchronized void objectCreated(Object object) {
        write(1, getId(object));
    }

    public static synchronized void fieldWritten(Object object) {
        write(2, getId(object));
    }

    public static void staticFieldWritten() {
        write(3, 0);
    }

    public static synchronized void dynamicMethodStarted(int methodId, Object thisObject) {
        write(4, methodId);
        // The this id is written while the lock is still held, so no other record can come between
        // it and its type-4 header. Such a record is 14 bytes instead of 10.
        try {
            out.writeInt(getId(thisObject));
        } catch (IOException oops) {
            System.out.println("Unable to write trace file: " + oops);
        }
    }

    public static void staticMethodStarted(int methodId) {
        write(5, methodId);
    }

    /**
     * Writes type 5, the same record as staticMethodStarted.
     */
    public static void methodStarted(int methodId) {
        write(5, methodId);
    }

    public static void dynamicMethodEnded(int methodId) {
        write(6, methodId);
    }

    public static void staticMethodEnded(int methodId) {
        write(7, methodId);
    }

    /**
     * Writes type 7, the same record as staticMethodEnded.
     */
    public static void methodEnded(int methodId) {
        write(7, methodId);
    }

    public static synchronized void arrayCreated(Object array) {
        write(8, getId(array));
    }

    public static synchronized void arrayModified(Object array) {
        write(9, getId(array));
    }

    /**
     * Reports the arrays nested in a new multi-dimensional array as created,
     * descending depth more levels below the elements of array.
     */
    public static void addArraysRecursively(Object[] array, int depth) {
        // Null elements are skipped. With depth 0 only the direct elements are reported, so new
        // int[2][3] gives two type-8 records. Arrays of primitives are reported but not descended
        // into.
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                arrayCreated(array[i]);
                if (depth > 0 && array[i] instanceof Object[]) {
                    addArraysRecursively((Object[]) array[i], depth - 1);
                }
            }
        }
    }
}
