/*
 * Wraps the kXML pull parser so that, while auto-skip is on, events of types 1, 2, 32 and 256 are
 * consumed before every peek or read. It adds checked reads of a named start or end tag, and
 * readTextInTag, which reads the start tag, the text and the end tag in turn.
 */
package com.soltaren.util.kxml;

import java.io.IOException;
import java.io.Reader;

import org.kxml.io.ParseException;
import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

/**
 * Extended from Xml parser to occasionally read text without reading white space!
 */
public class ExtendedXmlParser extends XmlParser {
	boolean autoskip;

	/**
	 * Creates a new parser which reads from the given reader.
	 */
	public ExtendedXmlParser(Reader reader) throws IOException {
		super(reader);
		setAutoSkip(true);
	}
	
    public void setAutoSkip(boolean autoskip){
    	this.autoskip = autoskip;
    }

    public boolean autoSkip(){
    	return autoskip;
    }

	/**
	 * Because peek applies auto-skip, any skippable events ahead are consumed, not just looked at.
	 */
	public boolean peekStartTag(String tagName) throws IOException {
		ParseEvent ev = peek();
		return ev.getType() == 64 && ev.getName().equals(tagName);
	}

	/**
	 * On a mismatch nothing is consumed, and the exception carries the event's line number.
	 */
	public ParseEvent readStartTag(String tagName) throws IOException {
		ParseEvent ev = peek();
		if (ev.getType() == 64 && ev.getName().equals(tagName))
			return read();
		else throw new ParseException("expected start of `" + tagName + "' tag",null,ev.getLineNumber(),-1);
	}

	public ParseEvent readEndTag(String tagName) throws IOException {
		ParseEvent ev = peek();
		if (ev.getType() == 16 && ev.getName().equals(tagName))
			return read();
		else throw new ParseException("expected end of `" + tagName + "' tag",null,ev.getLineNumber(),-1);
	}
	
    public String readTextInTag(String tagName) throws IOException {
    	readStartTag(tagName);
    	String ret = readText();
    	readEndTag(tagName);
    	return ret;
    }
    
    /*
     * skips events of types 1, 2, 32 and 256 while auto-skip is on
     * */
	public ParseEvent read() throws IOException {
		// Keeps discarding while the next event has a skippable type, so read never returns one.
		if(autoSkip()) {
			while(super.peek().getType() == 1 ||
			      super.peek().getType() == 2 ||
			      super.peek().getType() == 32 ||
			      super.peek().getType() == 256) super.read();
		}
		return super.read();
	}

	public ParseEvent peek() throws IOException {
		if(autoSkip()) {
			while(super.peek().getType() == 1 ||
			      super.peek().getType() == 2 ||
			      super.peek().getType() == 32 ||
			      super.peek().getType() == 256) super.read();
		}
		return super.peek();
	}

    /** Reads text with auto-skipping switched off. */
    public String readText() throws IOException {
    	// Restores the caller's setting afterwards; if super.readText throws, auto-skip stays off.
    	boolean as = autoSkip();
    	setAutoSkip(false);
    	String out = super.readText();
    	setAutoSkip(as);
    	return out;
    }
		
}
