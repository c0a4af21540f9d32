/*
 * Stand-in for kXML 1's org.kxml.io.ParseException (kXML 1 is not served by any
 * registry). Only what com.soltaren.util.kxml.ExtendedXmlParser and
 * org.kxml.parser.XmlParser use: the (String, Exception, int, int)
 * constructor of an IOException that tells where parsing failed.
 */
package org.kxml.io;

import java.io.IOException;

public class ParseException extends IOException {

    public ParseException(String msg, Exception embedded, int lineNumber, int columnNumber) {
        super((msg == null ? "parse error" : msg)
              + (lineNumber != -1 ? " at line " + lineNumber : "")
              + (columnNumber != -1 ? ", column " + columnNumber : "")
              + (embedded != null ? ": " + embedded.getMessage() : ""),
              embedded);
    }
}
