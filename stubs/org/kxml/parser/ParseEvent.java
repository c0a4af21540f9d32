/*
 * Stand-in for kXML 1's org.kxml.parser.ParseEvent (kXML 1 is not served by any
 * registry). Only what com.soltaren.util.kxml.ExtendedXmlParser and
 * com.soltaren.kxmlrpc.XmlRpcParser use: the event type (kXML 1's numbers,
 * see XmlParser), the tag name, the line the event starts on and its text.
 */
package org.kxml.parser;

public class ParseEvent {

    int type;
    String name;
    int lineNumber;
    String text;

    public ParseEvent(int type, String name, int lineNumber, String text) {
        this.type = type;
        this.name = name;
        this.lineNumber = lineNumber;
        this.text = text;
    }

    /** One of kXML 1's event numbers, e.g. 64 for a start tag. */
    public int getType() {
        return type;
    }

    /** The tag name of a start or end tag, otherwise null. */
    public String getName() {
        return name;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /** The (entity-resolved) text of a text or whitespace event, otherwise null. */
    public String getText() {
        return text;
    }
}
