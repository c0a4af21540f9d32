/*
 * Loads "key: value" pairs from a stream into a table at construction and answers lookups from
 * that table before falling back along the configuration chain. A key runs up to the next colon
 * and its value up to the next newline, both trimmed, so "a: 1\nb: x:y\n" gives a="1" and b="x:y".
 * Parsing stops at the first empty key, which is what end of stream produces.
 */
package com.soltaren.impronto.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class PropertyConfiguration extends Configuration {
    
    public PropertyConfiguration(InputStream in) {
        if (in == null) {
            throw new NullPointerException();
        }
        InputStreamReader reader = new InputStreamReader(in);
        // An IOException ends parsing silently and keeps the pairs already stored.
        try {
            while(true) {
                String key = readUntil(reader, ':');
                String value = readUntil(reader,'\n');
                if (key.length() == 0) {
                    reader.close();
                    break;
                }
                properties.put(key, value);
            }
        } catch (IOException e) {}
    }
    
    /**
     * Returns what was read before the delimiter or end of stream, without the delimiter, trimmed.
     * At end of stream it returns "" on every call.
     */
    private String readUntil(Reader r, char until) throws IOException {
        StringBuffer buf = new StringBuffer();
        while (true) {
            int c = r.read();
            if ((c == -1) || (c == until)) {
                break;
            }
            buf.append((char)c);
        }
        
        return buf.toString().trim();
    }

    public String getProperty(String key) {
        String value = (String) properties.get(key);
        if (value == null) {
            value = super.getProperty(key);
        }
        return value;
    }

    /**
     * Field initializers run before the constructor body, so this table already exists while the
     * constructor parses, even though it is declared last.
     */
    private Hashtable properties = new Hashtable();
}
