package com.soltaren.util;

/**
 * Splits a string at any of the delimiter characters, skipping empty tokens.
 */
public class StringTokenizer extends java.util.StringTokenizer {

    public StringTokenizer(String str, String delim) {
        super(str, delim);
    }
}
