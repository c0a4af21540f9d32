package com.soltaren.util;

/**
 * Helpers for code that must also run on J2ME, where class literals are not available.
 */
public class J2MEUtil {

    /**
     * Loads the class with the given name.
     *
     * @throws NoClassDefFoundError If the class definition could not be found
     *                              for the specified classname
     */
    public static Class classForName(String className) throws NoClassDefFoundError {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
