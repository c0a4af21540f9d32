/*
 * Answers each key from the Java system properties first, then through the base class chain, which
 * ends in the built-in defaults.
 */
package com.soltaren.impronto.configuration;

public class DefaultConfiguration extends Configuration {

    public String getProperty(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = super.getProperty(key);
        }
        return value;
    }

}
