package org.bratenex.jdynpur.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class monitors an InputStream in a continuous way.
 *
 */
public class ContinuousStreamMonitor extends Thread {

    /** The input stream to monitor. */
    private InputStream inputStream;

    /** The input stream reader. */
    private InputStreamReader reader;

    /** The shared buffer in which to put what is read. */
    private StringBuffer buffer;

    /** Buffer for incoming reads. */
    private char[] charactersRead;

    /** If true, the characters read are displayed. */
    private boolean display;

    /**
     * Constructor with display set to "true".
     *
     * @param inputStream
     *            The input stream to monitor.
     * @param buffer
     *            The buffer to put what is read in.
     */
    public ContinuousStreamMonitor(final InputStream inputStream,
            final StringBuffer buffer) {
        this(inputStream, buffer, true);
    }

    /**
     * Full constructor.
     *
     * @param inputStream
     *            The InputStream to monitor.
     * @param buffer
     *            The buffer to put what is read in.
     * @param display
     *            TRUE if the characters read must be displayed
     */
    public ContinuousStreamMonitor(final InputStream inputStream,
            final StringBuffer buffer, final boolean display) {
        this.inputStream = inputStream;
        this.buffer = buffer;
        this.display = display;
        // Decodes with the platform default charset.
        this.reader = new InputStreamReader(inputStream);
        // One-character buffer: each character is echoed and appended as soon as it arrives, at
        // the cost of one read call per character.
        this.charactersRead = new char[1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        int numberOfCharactersRead;
        boolean keepOn = true;
        try {
            while (keepOn) {
                // Blocks until one character arrives; read returns -1 only at end of stream, so
                // the loop ends only on end of stream or a read error, not on thread interruption.
                numberOfCharactersRead = reader.read(charactersRead);
                if (numberOfCharactersRead <= 0) {
                    // Turns end of stream into the same exit path as a read error, so both simply
                    // end the thread.
                    throw new IOException();
                }
                if (this.display) {
                    System.out.print(charactersRead[0]);
                }
                // The buffer is shared with other threads, so appends go through its synchronized
                // methods.
                buffer.append(charactersRead[0]);
            }
        } catch (IOException stopIt) {
            // End of stream or read error: stop monitoring
        }
    }
}
