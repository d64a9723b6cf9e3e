package org.bratenex.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes and reads objects of one type by Java serialisation. Several objects
 * written one after another into a stream are read back in the same order.
 *
 * @param <T> The type of the objects.
 */
public class ObjectReaderWriter<T> {

    /**
     * Writes one object into the stream, which is left open.
     *
     * @param object The object to write.
     * @param outputStream The stream to write to.
     * @throws IOException If writing fails.
     */
    public void write(final T object, final OutputStream outputStream)
            throws IOException {
        // Each call writes its own stream header, and read opens a new ObjectInputStream that
        // expects one, so every write pairs with exactly one read.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                outputStream);
        objectOutputStream.writeObject(object);
        // Flushing rather than closing sends the buffered bytes on and leaves the caller's stream
        // open.
        objectOutputStream.flush();
    }

    /**
     * Reads the next object from the stream, which is left open.
     *
     * @param inputStream The stream to read from.
     * @return The object read.
     * @throws IOException If reading fails or the class of the object is
     *             unknown.
     */
    @SuppressWarnings("unchecked")
    public T read(final InputStream inputStream) throws IOException {
        try {
            // The cast is unchecked, so an object of another type fails only where the caller uses
            // it.
            return (T) new ObjectInputStream(inputStream).readObject();
        } catch (ClassNotFoundException noSuchClass) {
            // Only the message of the ClassNotFoundException is carried over, not the exception
            // itself.
            throw new IOException("Class not found: " + noSuchClass.getMessage());
        }
    }

    /**
     * Reads the first object of a file.
     *
     * @param file The file to read from.
     * @return The object read.
     * @throws IOException If reading fails.
     */
    public T read(final File file) throws IOException {
        // Any objects after the first in the file are not read.
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            return read(fileInputStream);
        } finally {
            fileInputStream.close();
        }
    }
}
