/*
 * Answers each key from the MIDlet's application properties and falls straight back to the
 * built-in defaults. It never consults the previous configuration in the chain, because it calls
 * getDefaultProperty directly.
 */
package com.soltaren.impronto.configuration;

import javax.microedition.midlet.MIDlet;

public class MIDPConfigurationImpl extends Configuration {

    private MIDlet midlet;
    
    public MIDPConfigurationImpl(MIDlet midlet) {
        if (midlet == null) {
            throw new NullPointerException();
        }
        this.midlet = midlet;
    }
    
    public String getProperty(String key) {
        String value = midlet.getAppProperty(key);
        if (value == null) {
            value = getDefaultProperty(key);
        }
        return value;
    }

}
