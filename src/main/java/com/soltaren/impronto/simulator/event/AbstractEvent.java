/*
 * A serializable event made of a name, an array of positional call parameters and the time it was
 * created. toString and getCallParametersAsString label each parameter with the entry for the
 * event name in the static names table. Byte arrays are shown as hex, and other values through
 * String.valueOf. The three is...Event predicates return false here.
 */
package com.soltaren.impronto.simulator.event;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AbstractEvent implements Serializable {

    /**
     * The array is stored as given, not copied, so later changes to it show in getCallParameters
     * and in the string form.
     */
    public AbstractEvent(String name, Object[] callParameters) {
        this.eventName = name;
        this.callParameters = callParameters;
    }

    public String toString() {
        return eventName + " " + getCallParametersAsString();
    }

    /**
     * Returns the callParameters.
     */
    public Object[] getCallParameters() {
        return callParameters;
    }

    /**
     * Returns the callParameters as a string of name=value pairs; arrays are
     * shown as hex bytes.
     */
    public String getCallParametersAsString() {
        String callParametersString = "";
        if (callParameters != null) {
            // If the event has parameters, its name must be a key in names, with at least as many
            // labels as parameters. Otherwise the indexing below throws, because it sits outside
            // the try.
            String[] paramNames = (String[]) names.get(eventName);
            for (int i = 0; i < callParameters.length; i++) {
                Object obj = callParameters[i];
                String itemString = paramNames[i] + "=";
                try {
                    // Array.getLength throws IllegalArgumentException for a non-array, which sends
                    // it to the toString branch; a null element, which throws NullPointerException,
                    // goes there too.
                    int length = Array.getLength(obj);
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < length; j++) {
                        final String HEX_DIGITS = "0123456789abcdef";
                        // Array.getByte accepts only byte arrays. Any other array, for example an
                        // int[], throws IllegalArgumentException on its first element, so the
                        // value falls back to String.valueOf. The partial hex is dropped, because
                        // sb is appended only after the loop. An empty array of any type gives an
                        // empty value.
                        byte nextByte = Array.getByte(obj, j);
                        // Worked example for (byte)0xA5, which is -91. The arithmetic shift gives
                        // -6, and masking with 0x0f gives 10, so the character is 'a'. The low
                        // nibble is 5, which yields "a5 ".
                        sb.append(HEX_DIGITS.charAt((nextByte >> 4) & 0x0f));
                        sb.append(HEX_DIGITS.charAt(nextByte & 0x0f));
                        sb.append(' ');
                    }
                    itemString += sb.toString();
                } catch (RuntimeException e) {
                    itemString += String.valueOf(obj);
                }

                // Every item ends with a space, so the result keeps a trailing space. A null
                // parameter array gives an empty string. For "l2cap-send" with bytes {1, -1}, the
                // result is "data=01 ff  ".
                callParametersString += itemString + " ";
            }
        }
        return callParametersString;
    }

    /**
     * Returns the timestamp.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the eventName.
     */
    public String getName() {
        return eventName;
    }

    public boolean isOpenEvent() {
        return false;
    }

    public boolean isCloseEvent() {
        return false;
    }

    public boolean isTransmissionEvent() {
        return false;
    }

    String eventName;
    Object[] callParameters;
    /**
     * Set when the event is constructed, in the JVM that built it. It is not reset when the event
     * is delivered.
     */
    Date timestamp = new Date();
    /**
     * Maps event-name strings to arrays of positional parameter labels. It is filled only by the
     * static initializer below.
     */
    static Map names;

    static {
        names = new HashMap();
        // device events
        names.put("device registered", new String[]{"device", "name", "address"});
        names.put("device unregistered", new String[]{"device", "name", "address"});
        names.put("baseband-connect", new String[]{"address"});
        names.put("baseband-detach", new String[]{"address"});
        names.put("create link key", new String[]{"address"});
        names.put("remove link key", new String[]{"address"});
        names.put("encrypt link", new String[]{"address", "status"});
        names.put("authenticate link", new String[]{"address"});
        names.put("authorise-access", new String[]{"address", "service"});
        names.put("deny-access", new String[]{"address", "service", "protocol", "channel"});
        // local device events
        names.put("friendly-name-change", new String[]{"from", "to"});
        names.put("security-mode-change", new String[]{"from", "to"});
        // peer events
        names.put("peer-device-add", new String[]{"address", "name"});
        names.put("peer-device-remove", new String[]{"address"});
        names.put("peer-device-trust", new String[]{"address"});
        names.put("peer-device-distrust", new String[]{"address"});
        // local events
        names.put("service-register", new String[]{"name"});
        names.put("service-unregister", new String[]{"name"});
        // l2cap events
        names.put("l2cap-accept", new String[]{"psm", "mru", "mtu"});
        names.put("l2cap-close", new String[]{"address"});
        names.put("l2cap-notifier-close", new String[]{"psm"});
        names.put("l2cap-connect", new String[]{"address", "psm", "mru", "mtu"});
        names.put("l2cap-listen", new String[]{"psm", "mru", "mtu"});
        names.put("l2cap-receive", new String[]{"data"});
        names.put("l2cap-send", new String[]{"data"});
        // rfcomm events
        names.put("rfcomm-accept", new String[]{"scid"});
        names.put("rfcomm-close", new String[]{"address"});
        names.put("rfcomm-notifier-close", new String[]{"scid"});
        names.put("rfcomm-connect", new String[]{"address", "scid"});
        names.put("rfcomm-listen", new String[]{"scid"});
        names.put("rfcomm-receive", new String[]{"data", "offset", "length"});
        names.put("rfcomm-send", new String[]{"data", "offset", "length"});
        // sdp events
        names.put("sdp-offer", new String[]{"record"});
        names.put("sdp-withdraw", new String[]{"record"});
        names.put("sdp-change", new String[]{"record"});
        names.put("sdp-service-class-change", new String[]{"service_class"});
    }
}
