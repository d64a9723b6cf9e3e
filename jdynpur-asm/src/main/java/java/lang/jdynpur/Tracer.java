package java.lang.jdynpur;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;

/**
 * Receives the events of instrumented code and writes them to the trace file
 * "trace.out_SUFFIX" ("trace.out" without a file "suffix_SUFFIX" in the
 * working directory). It is loaded by the bootstrap loader, so it uses the
 * runtime's own classes only. Each record starts with an int type. Method (10)
 * and field (12) definitions follow with int id, (for methods) int access and
 * the UTF identifier; every other record with int thread and int value, then:
 * 4 (dynamic method start) int this id and the UTF runtime class name, 11
 * (parameter, value: index) int object id or -1 for a primitive, 13 (object
 * field written, value: field id) int object id and int value id, 14 (object
 * array modified, value: array id) int index and int value id. Types 1 to 9
 * are those of the BCEL generation's trace.
 */
public final class Tracer {

    /** The trace file. */
    private static DataOutputStream out = null;

    /** The ids of all objects seen, by identity; null has id 0. */
    private static IdentityHashMap<Object, Integer> objectIds = new IdentityHashMap<Object, Integer>();

    static {
        // When no file name starts with "suffix_", the suffix stays empty and the trace goes to
        // plain "trace.out". When several match, the last one in listing order wins.
        String suffix = "";
        File[] files = new File("./").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("suffix_")) {
                // This drops the 7 characters of "suffix_", so a file "suffix_3" gives "_3" and
                // the trace file "trace.out_3".
                suffix = "_" + files[i].getName().substring(7);
            }
        }
        try {
            // Records collect in a 65536-byte (1 << 16) buffer. They reach the file only when the
            // buffer fills or when the shutdown hook flushes it.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("trace.out" + suffix), 1 << 16));
        } catch (IOException oops) {
            // Class initialisation goes on after this message, with out still null.
            System.out.println("Unable to open trace file: " + oops);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                // Every writer is static synchronized on this class, so the flush cannot run in
                // the middle of a record.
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

    /**
     * Only the static entry points are used, so no instances are made.
     */
    private Tracer() {
    }

    /** Must be called holding the lock of this class. */
    private static int getId(Object object) {
        if (object == null) {
            return 0;
        }
        Integer id = objectIds.get(object);
        if (id == null) {
            // Ids start at 1 and follow the map size. Entries are never removed, so each object
            // keeps one id for the whole run and stays strongly referenced by the map.
            id = Integer.valueOf(objectIds.size() + 1);
            objectIds.put(object, id);
        }
        return id.intValue();
    }

    /** Writes type, thread, value and up to two more ints; must hold the lock. */
    private static void write(int type, int value, int... more) {
        try {
            out.writeInt(type);
            // The long thread id is cast to int, so only its low 32 bits are written.
            out.writeInt((int) Thread.currentThread().getId());
            out.writeInt(value);
            for (int i = 0; i < more.length; i++) {
                out.writeInt(more[i]);
            }
        } catch (IOException oops) {
            System.out.println("Unable to write trace file: " + oops);
        }
    }

    public static synchronized void methodDefined(int methodId, int access, String identifier) {
        try {
            out.writeInt(10);
            out.writeInt(methodId);
            out.writeInt(access);
            out.writeUTF(identifier);
        } catch (IOException oops) {
            System.out.println("Unable to write trace file: " + oops);
        }
    }

    public static synchronized void fieldDefined(int fieldId, String identifier) {
        try {
            out.writeInt(12);
            out.writeInt(fieldId);
            out.writeUTF(identifier);
        } catch (IOException oops) {
            System.out.println("Unable to write trace file: " + oops);
        }
    }

    public static synchronized void objectCreated(Object object) {
        write(1, getId(object));
    }

    public static synchronized void fieldWritten(Object object) {
        write(2, getId(object));
    }

    public static synchronized void staticFieldWritten() {
        write(3, 0);
    }

    public static synchronized void dynamicMethodStarted(int methodId, Object thisObject) {
        // thisObject must not be null here, because its runtime class name is written right after.
        write(4, methodId, getId(thisObject));
        try {
            out.writeUTF(thisObject.getClass().getName());
        } catch (IOException oops) {
            System.out.println("Unable to write trace file: " + oops);
        }
    }

    public static synchronized void staticMethodStarted(int methodId) {
        write(5, methodId);
    }

    public static synchronized void dynamicMethodEnded(int methodId) {
        write(6, methodId);
    }

    public static synchronized void staticMethodEnded(int methodId) {
        write(7, methodId);
    }

    public static synchronized void arrayCreated(Object array) {
        write(8, getId(array));
    }

    public static synchronized void arrayModified(Object array) {
        write(9, getId(array));
    }

    public static synchronized void parameterPassed(int index, Object object) {
        write(11, index, getId(object));
    }

    public static synchronized void primitiveParameterPassed(int index) {
        // -1 is kept apart from 0, which is null, and from object ids, which are 1 or more.
        write(11, index, -1);
    }

    public static synchronized void objectFieldWritten(Object object, Object value, int fieldId) {
        write(13, fieldId, getId(object), getId(value));
    }

    public static synchronized void objectArrayModified(Object array, int index, Object value) {
        // In this record the value slot holds the array id, and the index follows it.
        write(14, getId(array), index, getId(value));
    }

    /**
     * Reports the arrays nested in a new multi-dimensional array as created,
     * descending depth more levels below the elements of array.
     */
    public static void addArraysRecursively(Object[] array, int depth) {
        // This method is not synchronized. Each arrayCreated call takes the lock on its own, so
        // records from other threads may come between them. Null elements are skipped. Primitive
        // arrays are reported but not descended into. With depth 0, only the direct elements are
        // reported.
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
