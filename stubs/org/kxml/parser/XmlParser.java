/*
 * Stand-in for kXML 1's org.kxml.parser.XmlParser (kXML 1 is not served by any
 * registry). A thin pull parser over a Reader that hands the work on to kxml2's
 * org.kxml2.io.KXmlParser and reports events with kXML 1's event numbers.
 * Only what com.soltaren.util.kxml.ExtendedXmlParser and
 * com.soltaren.kxmlrpc.XmlRpcParser use: XmlParser(Reader) and the
 * overridable read(), peek() and readText().
 */
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;

import org.kxml.io.ParseException;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    /* kXML 1's event numbers */
    static final int COMMENT = 1;
    static final int DOCTYPE = 2;
    static final int END_DOCUMENT = 8;
    static final int END_TAG = 16;
    static final int PROCESSING_INSTRUCTION = 32;
    static final int START_TAG = 64;
    static final int TEXT = 128;
    static final int WHITESPACE = 256;

    static final int NONE = -1;

    KXmlParser parser;

    /** the event peek() has seen and read() has not yet returned */
    ParseEvent next;

    /** a kxml2 token fetched while joining text, not yet turned into an event */
    int pending = NONE;

    public XmlParser(Reader reader) throws IOException {
        parser = new KXmlParser();
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new ParseException(null, e, e.getLineNumber(), e.getColumnNumber());
        }
    }

    /** Returns the next event and moves past it. */
    public ParseEvent read() throws IOException {
        // not through peek(): subclasses override peek() on top of read()
        ParseEvent ev = fill();
        // the end of the document stays the current event
        if (ev.getType() != END_DOCUMENT)
            next = null;
        return ev;
    }

    /** Returns the next event without moving past it. */
    public ParseEvent peek() throws IOException {
        return fill();
    }

    /**
     * Reads the text and whitespace events that follow, up to the next
     * event of any other type, and returns their text joined. Goes through
     * the (overridable) peek() and read().
     */
    public String readText() throws IOException {
        StringBuffer buf = new StringBuffer();
        while (peek().getType() == TEXT || peek().getType() == WHITESPACE)
            buf.append(read().getText());
        return buf.toString();
    }

    ParseEvent fill() throws IOException {
        if (next == null)
            next = parseEvent();
        return next;
    }

    ParseEvent parseEvent() throws IOException {
        try {
            int token = pending != NONE ? pending : parser.nextToken();
            pending = NONE;
            int line = parser.getLineNumber();

            switch (token) {
            case XmlPullParser.START_TAG:
                return new ParseEvent(START_TAG, parser.getName(), line, null);
            case XmlPullParser.END_TAG:
                return new ParseEvent(END_TAG, parser.getName(), line, null);
            case XmlPullParser.COMMENT:
                return new ParseEvent(COMMENT, null, line, parser.getText());
            case XmlPullParser.DOCDECL:
                return new ParseEvent(DOCTYPE, null, line, parser.getText());
            case XmlPullParser.PROCESSING_INSTRUCTION:
                return new ParseEvent(PROCESSING_INSTRUCTION, null, line, parser.getText());
            case XmlPullParser.END_DOCUMENT:
                return new ParseEvent(END_DOCUMENT, null, line, null);
            }
            if (isText(token)) {
                // kxml2 hands out text, CDATA and entity references one by one;
                // kXML 1 reports the run as one event, whitespace if that is all it holds
                StringBuffer buf = new StringBuffer();
                boolean whitespace = true;
                while (isText(token)) {
                    String text = parser.getText();
                    if (text != null)
                        buf.append(text);
                    if (!(token == XmlPullParser.IGNORABLE_WHITESPACE
                          || token == XmlPullParser.TEXT && parser.isWhitespace()))
                        whitespace = false;
                    token = parser.nextToken();
                }
                pending = token;
                return new ParseEvent(whitespace ? WHITESPACE : TEXT, null, line, buf.toString());
            }
            throw new ParseException("unexpected token " + token, null, line, -1);
        } catch (XmlPullParserException e) {
            throw new ParseException(null, e, e.getLineNumber(), e.getColumnNumber());
        }
    }

    static boolean isText(int token) {
        return token == XmlPullParser.TEXT
            || token == XmlPullParser.CDSECT
            || token == XmlPullParser.ENTITY_REF
            || token == XmlPullParser.IGNORABLE_WHITESPACE;
    }
}
