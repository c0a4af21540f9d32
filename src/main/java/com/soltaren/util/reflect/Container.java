package com.soltaren.util.reflect;

import java.util.Collection;

/**
 * Objects implementing this interface can be treated as containers.
 */
public interface Container {

    /**
     * @param child The object to add as a "child" of this one.
     * @return Whether this attempt succeeded.
     */
    public boolean addChild (Object child);

    /**
     * Get the set of objects (children) that have been subordinated by this container.
     */
    public Collection getChildren ();

}
