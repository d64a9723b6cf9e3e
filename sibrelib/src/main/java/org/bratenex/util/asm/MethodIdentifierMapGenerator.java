package org.bratenex.util.asm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Hands out unique integer ids for methods and maps them back. The map is
 * saved as one line "id access identifier" per method.
 */
public class MethodIdentifierMapGenerator {

    /** The ids of the known methods. */
    private HashMap<MethodIdentifier, Integer> identifiers =
        new HashMap<MethodIdentifier, Integer>();

    /** The known methods by their ids. */
    private HashMap<Integer, MethodIdentifier> methods =
        new HashMap<Integer, MethodIdentifier>();

    /** The id the next new method gets. */
    private int nextId = 0;

    /**
     * Returns the id of a method, giving it the next free id when it has none.
     *
     * @param className The internal name of the class.
     * @param methodName The name of the method.
     * @param desc The descriptor of the method.
     * @param access The access flags of the method.
     * @return The id of the method.
     */
    public synchronized int getIdentifier(final String className,
            final String methodName, final String desc, final int access) {
        MethodIdentifier identifier =
            new MethodIdentifier(className, methodName, desc, access);
        // Equality ignores access, so a method seen again under other flags gets its old id and
        // keeps the flags it was first given.
        Integer id = this.identifiers.get(identifier);
        if (id == null) {
            // The id is taken before add, because add moves nextId on.
            id = Integer.valueOf(this.nextId);
            add(this.nextId, identifier);
        }
        return id.intValue();
    }

    /**
     * @param methodId The id of a method.
     * @return The method, or null if the id is unknown.
     */
    public synchronized MethodIdentifier getMethodIdentifier(final int methodId) {
        return this.methods.get(Integer.valueOf(methodId));
    }

    /**
     * @param identifier A method.
     * @return The id of the method.
     * @throws NoSuchElementException If the method has no id.
     */
    public synchronized int getIdentifier(final MethodIdentifier identifier) {
        Integer id = this.identifiers.get(identifier);
        if (id == null) {
            throw new NoSuchElementException(identifier.toString());
        }
        return id.intValue();
    }

    /**
     * Maps the method to the given id; new methods get higher ids.
     *
     * @param methodId The id.
     * @param identifier The method.
     */
    public synchronized void add(final int methodId,
            final MethodIdentifier identifier) {
        this.identifiers.put(identifier, Integer.valueOf(methodId));
        this.methods.put(Integer.valueOf(methodId), identifier);
        // Taking the maximum keeps nextId from falling when ids arrive out of order. After add(7)
        // on a map holding only id 0, nextId is 8 and ids 1 to 6 are never handed out.
        this.nextId = Math.max(this.nextId, methodId + 1);
    }

    /**
     * Saves the map; {@link #load(String)} reads it back.
     *
     * @param fileName The file to write.
     * @throws IOException If writing fails.
     */
    public synchronized void save(final String fileName) throws IOException {
        // FileWriter and load's FileReader both use the platform default charset.
        PrintWriter writer = new PrintWriter(new FileWriter(fileName));
        try {
            // HashMap order is unspecified; load does not care, since add keeps nextId at the
            // highest id plus one.
            for (Map.Entry<Integer, MethodIdentifier> entry : this.methods.entrySet()) {
                writer.println(entry.getKey() + " " + entry.getValue().getAccess()
                        + " " + entry.getValue());
            }
        } finally {
            writer.close();
        }
        // PrintWriter swallows IOExceptions, so this check after close is the only place a failed
        // write shows.
        if (writer.checkError()) {
            throw new IOException("Unable to write " + fileName);
        }
    }

    /**
     * Reads a map written by {@link #save(String)}.
     *
     * @param fileName The file to read.
     * @return The map.
     * @throws IOException If reading fails.
     */
    public static MethodIdentifierMapGenerator load(final String fileName)
            throws IOException {
        MethodIdentifierMapGenerator result = new MethodIdentifierMapGenerator();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps the identifier whole after the second space. A line with
                // fewer parts throws ArrayIndexOutOfBoundsException, and a non-number throws
                // NumberFormatException.
                String[] parts = line.split(" ", 3);
                result.add(Integer.parseInt(parts[0]), MethodIdentifier
                        .parseFromIdentifier(parts[2], Integer.parseInt(parts[1])));
            }
        } finally {
            reader.close();
        }
        return result;
    }
}
