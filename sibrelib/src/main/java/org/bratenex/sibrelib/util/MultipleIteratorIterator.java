/*
 * Presents several iterators as one sequence, yielding elements from each in the order the Vector
 * held them. A shared position index marks the current iterator; next() moves it past exhausted
 * iterators, while hasNext() only looks ahead without moving it.
 */
package org.bratenex.sibrelib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This util class makes multiple iterators look like one.
 * 
 * NOTE: remove() unsupported!
 */
public class MultipleIteratorIterator implements Iterator {

	protected Iterator[] iterators = null;

	protected int position = 0;

	/**
	 * 
	 * @param iterators
	 *            A Vector of iterators.
	 */
	public MultipleIteratorIterator(Vector iterators) {
		super();
		this.iterators = (Iterator[]) iterators.toArray(new Iterator[0]);
	}

	public boolean hasNext() {
		int counter = 0;
		if (position < iterators.length) {

			if (iterators[position].hasNext()) {
				return true;
			} else {
				// Scans later iterators without changing position, so repeated hasNext() calls
				// leave the state as it was.
				do {
					if (iterators[position + counter].hasNext()) {
						return true;
					}
					counter++;
				} while (position + counter < iterators.length);
			}
		} 
		return false;
	}

	public synchronized Object next() {

		if (position < iterators.length) {

			if (iterators[position].hasNext()) {
				return iterators[position].next();
			} else {
				// Skips exhausted iterators: with A empty and B holding one element, position
				// moves from 0 to 1 and B's element is returned.
				while (position < iterators.length) {
					if (iterators[position].hasNext()) {
						return iterators[position].next();
					}
					position++;
				}
			}
		}
		throw new NoSuchElementException();
	}

	/**
	 * Unsupported!
	 */
	public void remove() throws UnsupportedOperationException {

	}

}
