package com.soltaren.io.protocol;

import com.soltaren.util.CharTest;
import com.soltaren.util.StringTokenizer;

import java.io.IOException;
import java.util.Hashtable;

import javax.bluetooth.UUID;
import javax.microedition.io.Connection;

/**
 * The ProtocolHandler portion of the Bluetooth Communication Protocol Layer.
 * <p/>
 * This abstract class contains the portion of the code that interprets a string
 * for a specific protocol.  Each protocol implementation implements the abstract
 * <i>open()</i> method.
 * <p/>
 *
 */
public abstract class ProtocolHandler {

    /**
     * Opens a connection for the given URL.
     *
     */
    public abstract Connection open(String url, int timeout, boolean immediate) throws IOException;


    /**
     * Parses the ";name=value" parameters from the current position to the end
     * of the url into the hashtable.
     * <p/>
     * Every key must be listed in <i>params</i>.  Boolean and MTU values are
     * converted to Boolean and Integer objects; names may only contain letters,
     * digits, spaces, dashes and underscores.
     *
     * @throws IllegalArgumentException	if a parameter is malformed, duplicated or not allowed
     */
    protected void consumeParams(String url, Hashtable ht, String[] params) {
        // First, we get only the params in our seperate String.
        String sub = url.substring(pos);
        StringTokenizer st = new StringTokenizer(sub, ";");
        StringTokenizer token;

        while (st.hasMoreTokens()) {
            boolean found = false;
            token = new StringTokenizer(st.nextToken(), "=");
            // "a=b=c" gives three tokens and is rejected.
            if (token.countTokens() != 2)
                throw new IllegalArgumentException("expected \";<name>=<value>\" but found \"" +
                        token.nextToken() + "\"");
            // The key is lower-cased before the duplicate check, so ";Master=true;master=false" is
            // rejected as a duplicate.
            String k = token.nextToken().toLowerCase();
            String v = token.nextToken();
            // Verify the integrity of the parameter.
            if (ht.containsKey(k))
                throw new IllegalArgumentException("duplicate key");
            if (k.equals(""))
                throw new IllegalArgumentException("bad key (null)");
            if (v.equals(""))
                throw new IllegalArgumentException("bad value (null)");

            for (int i = 0; i < params.length; i++)
                if (k.equals(params[i])) {
                    found = true;
                    break;
                }

            // Add-in the params, converting them to the correct type.
            if (!found)
                throw new IllegalArgumentException("invalid parameter: " + k);

            else if (k.equals("master") || k.equals("encrypt") ||
                    k.equals("authorize") || k.equals("authenticate")) {
                // Boolean values may be in any case, unlike consumeBool, which only accepts
                // lower-case "true" and "false".
                if (v.toLowerCase().equals("true")) ht.put(k, new Boolean(true));
                else if (v.toLowerCase().equals("false")) ht.put(k, new Boolean(false));
                else throw new IllegalArgumentException("bad boolean value: " + v);
            } else if (k.equals("receivemtu") || k.equals("transmitmtu")) {
                try {
                    // MTUs are stored as Integer objects, e.g. ";receivemtu=672" stores 672.
                    ht.put(k, Integer.valueOf(v));
                } catch (NumberFormatException ne) {
                    throw new IllegalArgumentException("bad MTU value: " + v);
                }
            } else if (k.equals("name")) {
                // Verify that there are no bad characters in the name.
                for (String name = v.trim(), ts = ""; ; ) {
                    v = name.trim();
                    for (int i = 0; i < name.length(); i++) {
                        char c = name.charAt(i);
                        // Each allowed character is copied to ts; any other character rejects the
                        // whole name.
                        if (CharTest.isLetter(c) || CharTest.isDigit(c) || (" -_").indexOf(c) != -1)
                            ts += c;
                        else
                            throw new IllegalArgumentException("bad character: `" + c + "'");
                    }
                    ht.put(k, ts);
                    break;
                }
            } else ht.put(k, v); // other allowed keys are stored as text
        }
    }

    /**
     * Verifies that a string is present (the url is compared in lower case).
     * If it is present, <i>true</i> is returned and the *pos* field is moved
     * past the string.
     *
     * @param s	the lower-case string expected at the current position
     */
    protected boolean consumeString(String s, String url) {
        String sub = url.substring(pos);
        // Only the url is lower-cased, so s must already be lower case to match.
        if (sub.toLowerCase().startsWith(s)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    /**
     * Consumes the one colon.
     *
     * @throws IllegalArgumentException
     */
    protected void consumeColon(String url) {
        if (!consumeString(":", url))
            throw new IllegalArgumentException("colon expected");
    }

    /**
     * Consumes the address.  The <i>ht</i> Hashtable is updated
     * to include this KVE.  If a failure occurs, *pos* points to before the
     * expected address.
     *
     * @throws IllegalArgumentException	if the address has incorrect syntax
     */
    protected void consumeAddress(String su, Hashtable ht) {
        String sub = su.substring(pos);
        // The address is exactly 12 hex digits, e.g. "0123456789AB"; extra text after them is left
        // for the next step.
        if (sub.length() < 12)
            throw new IllegalArgumentException("bad address length");
        sub = sub.substring(0, 12);
        try {
            // Twelve hex digits are 48 bits, which always fit in a long; the check only validates
            // the digits and the text is stored.
            if (!CharTest.isHexDigit(sub.charAt(0)))
                throw new NumberFormatException();
            Long.parseLong(sub, 16);
            ht.put("address", sub);
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException("bad address: " + sub);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad address");
        }
        pos += 12; // there are 12 chars in the address
    }

    /**
     * Consumes the channel of one or two digits.  The <i>ht</i> Hashtable is
     * updated to include this KVE.  If a failure occurs, *pos* points to before
     * the expected channel.
     *
     * @throws IllegalArgumentException
     */
    protected void consumeChannel(String su, Hashtable ht) {
        String sub = su.substring(pos);
        int len = 1;
        try {
            // A second digit is taken only if present, so "3;" reads channel 3 and "12:" reads
            // channel 12.
            if (!CharTest.isDigit(sub.charAt(0)))
                throw new NumberFormatException();
            if (sub.length() > 1 && CharTest.isDigit(sub.charAt(1)))
                len++;
            ht.put("channel", Integer.valueOf(sub.substring(0, len)));
        } catch (RuntimeException e) {
            // An empty rest or a non-digit first character ends here, and pos is not moved.
            throw new IllegalArgumentException("bad channel");
        }
        pos += len;
    }

    /**
     * Consumes the PSM of four hex digits.  If a failure occurs, *pos* points
     * to before the expected PSM.
     *
     * @throws IllegalArgumentException
     */
    protected void consumePSM(String su, Hashtable ht) {
        String sub = su.substring(pos);
        try {
            // Fewer than four characters fail in substring, e.g. "1001" gives 4097 and "10" is
            // rejected.
            if (!CharTest.isHexDigit(sub.charAt(0)))
                throw new NumberFormatException();
            ht.put("psm", Integer.valueOf(sub.substring(0, 4), 16));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad PSM");
        }
        pos += 4;
    }

    /**
     * Consumes a UUID.  The <i>ht</i> Hashtable is updated
     * to include this KVE.  If a failure occurs, *pos* points to before the
     * expected UUID.
     * <p/>
     * The UUID is the run of hex digits at the current position; fewer than
     * 8 digits give a short UUID.
     *
     * @throws IllegalArgumentException	if the UUID has incorrect syntax
     */
    protected void consumeUUID(String url, Hashtable ht) {
        String sub = url.substring(pos);
        int i;
        // The UUID runs up to the first non-hex character.
        for (i = 0; i < sub.length() && CharTest.isHexDigit(sub.charAt(i)); i++)
            ;
        sub = sub.substring(0, i);
        try {
            // Fewer than 8 digits build a short UUID, e.g. "1101"; any failure of the constructor
            // becomes an IllegalArgumentException.
            ht.put("uuid", new UUID(sub, (i < 8)));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.toString());
        }

        pos += i;
    }

    // Stock responses for consumeBool.
    protected static Boolean TRUE = new Boolean(true);
    protected static Boolean FALSE = new Boolean(false);

    /**
     * Consumes a KVE integer such as ";name=123" if it is present at the
     * current position.
     * <p/>
     * Calling this method several times is allowed;
     *
     * @param	name	the name of the KVE dir
     */
    protected void consumeInt(String name, String url, Hashtable ht) {
        String sub = url.substring(pos);
        if (sub.startsWith(";" + name + "=")) {
            // The length includes the ';' and '=', e.g. name "receivemtu" skips 12 characters.
            int len = name.length() + 2;
            pos += len;
            sub = sub.substring(len);
            StringBuffer s = new StringBuffer();
            while (sub.length() > 0 && CharTest.isDigit(sub.charAt(0))) {
                s.append(sub.charAt(0));
                sub = sub.substring(1);
                pos++;
            }
            try {
                // No digits after '=' gives an empty string and so "bad <name>".
                ht.put(name, Integer.valueOf(s.toString()));
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException("bad " + name);
            }
        }
    }

    /**
     * Consumes a KVE boolean value (i.e. ;authenticate=false or ;master=true)
     * if it is present at the current position.
     * <p/>
     * Calling this method several times is allowed;
     *
     * @param	name	the name of the KVE dir
     */
    protected void consumeBool(String name, String url, Hashtable ht) {
        String sub = url.substring(pos);
        if (sub.startsWith(";" + name + "=")) {
            int len = name.length() + 2;
            pos += len;
            sub = sub.substring(len);
            // The match is case-sensitive and stops after the word, so "trueX" stores TRUE and
            // leaves "X" at pos.
            if (sub.startsWith("true")) {
                pos += 4;
                ht.put(name, TRUE);
            } else if (sub.startsWith("false")) {
                pos += 5;
                ht.put(name, FALSE);
            } else throw new IllegalArgumentException("bad " + name);
        }
    }

    /**
     * Consumes a KVE text value of letters, digits and spaces (i.e. ;name=printer 1)
     * if it is present at the current position.
     * <p/>
     * Calling this method several times is allowed;
     *
     * @param	name	the name of the KVE dir
     */
    protected void consumeText(String name, String url, Hashtable ht) {
        String sub = url.substring(pos);
        if (sub.startsWith(";" + name + "=")) {
            int len = name.length() + 2;
            pos += len;
            sub = sub.substring(len);
            StringBuffer s = new StringBuffer();
            while (sub.length() > 0) {
                char c = sub.charAt(0);
                if (CharTest.isDigit(c) || CharTest.isLetter(c) || c == ' ') {
                    pos++;
                    sub = sub.substring(1);
                    s.append(c);
                } else break;
            }
            // The value must hold at least one letter, digit or space; surrounding spaces are
            // trimmed before storing.
            if (s.length() == 0)
                throw new IllegalArgumentException("bad " + name);
            ht.put(name, s.toString().trim());
        }
    }

    /**
     * Resets the parse position to the start of the url.
     */
    protected void reset() {
        pos = 0;
    }

    /**
     * Parse position shared by all consume methods; each advances it only on success, and reset()
     * must be called before parsing another url.
     */
    private int pos;
}
