package org.galteza.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over another one that leaves out the elements {@link #skip} picks.
 * Subclasses may also change what {@link #next} returns.
 */
public class IteratorWrapper implements Iterator {

    private final Iterator it;
    private Object next;
    /**
     * ready means next holds an element that skip let through and next() has not yet returned.
     */
    private boolean ready;

    public IteratorWrapper(Iterator it) {
        this.it = it;
    }

    public boolean hasNext() {
        // Skipped elements are taken from the inner iterator here, so one hasNext call can advance
        // it several places.
        while (!ready && it.hasNext()) {
            next = it.next();
            ready = !skip(next);
        }
        return ready;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Cleared so that the following hasNext fetches a new element.
        ready = false;
        return next;
    }

    /**
     * Return true to leave <code>o</code> out. This one leaves out nothing.
     */
    protected boolean skip(Object o) {
        return false;
    }
}
