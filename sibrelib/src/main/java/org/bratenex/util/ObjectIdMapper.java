package org.bratenex.util;

import java.util.HashMap;

/**
 * Maps objects to unique integer ids, handed out in ascending order.
 *
 * @param <T> The type of the mapped objects.
 */
public class ObjectIdMapper<T> {

    /** The ids of the mapped objects. */
    private HashMap<T, Integer> ids = new HashMap<T, Integer>();

    /** The id the next added object gets. */
    private int nextId = 0;

    /**
     * @param object An object.
     * @return True if the object has an id.
     */
    public synchronized boolean contains(final T object) {
        return this.ids.containsKey(object);
    }

    /**
     * Gives the object the next free id.
     *
     * @param object The object to add.
     * @return The id of the object.
     */
    public synchronized int add(final T object) {
        // Adding an object that already has an id gives it a new id and replaces the old one.
        int id = this.nextId;
        put(id, object);
        return id;
    }

    /**
     * @param object A mapped object.
     * @return The id of the object.
     */
    public synchronized int getId(final T object) {
        // For an unmapped object, get returns null and intValue throws NullPointerException.
        return this.ids.get(object).intValue();
    }

    /**
     * Maps the object to the given id; later objects get higher ids.
     *
     * @param id The id.
     * @param object The object.
     */
    public synchronized void put(final int id, final T object) {
        this.ids.put(object, Integer.valueOf(id));
        // add never hands out an id below the highest id already used. For example, put(7, x)
        // followed by add(y) gives y the id 8. put does not check whether another object already
        // holds the id.
        this.nextId = Math.max(this.nextId, id + 1);
    }
}
