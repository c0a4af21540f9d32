package com.soltaren.util;

import java.util.Vector;

/**
 * An unbounded first-in first-out queue. Not synchronized: callers lock around it.
 */
public class Queue {

    private Vector elements = new Vector();

    public void push(Object o) {
        elements.addElement(o);
    }

    /**
     * Removes and returns the oldest element.
     */
    public Object pop() {
        Object o = elements.firstElement();
        elements.removeElementAt(0);
        return o;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }
}
