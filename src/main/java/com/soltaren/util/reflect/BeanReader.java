/*
 * Builds an object tree from an XML config file with a SAX parser. Each element whose local name
 * is a key in beanClasses is instantiated, its attributes are applied through setters, and it is
 * added to the bean of the directly enclosing element when that bean is a Container. setConfigFile
 * must be called before readBeans, which parses the file and returns the first bean created.
 * startElement pushes exactly one stack entry per element, the bean or null, and endElement pops
 * it.
 */
package com.soltaren.util.reflect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads a config file and instantiates, configures and links the associated beans.
 */
public class BeanReader extends DefaultHandler {

    /**
     * @param beanClasses A map keyed by element names with values being the class objects for beans.
     */
    public BeanReader (Map beanClasses) {
        // Keys are element local names and values are Class objects that need a public no-argument
        // constructor.
        this.beanClasses = beanClasses;
    }

    /**
     * @param configFile Set the config file name.
     */
    public void setConfigFile (File configFile) {
        this.configFile = configFile;
    }

    /**
     * Read and process the config file into beans.
     */
    public Object readBeans() throws SAXException, FileNotFoundException, IOException {
        // createXMLReader throws SAXException if this Xerces class cannot be loaded.
        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        // Do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // As a DefaultHandler, this ignores recoverable errors and warnings, and fatal errors are
        // thrown.
        parser.setContentHandler(this); // Register the event handler
        parser.setErrorHandler(this); // Register the error handler
        FileInputStream file = new FileInputStream(configFile);
        InputSource input = new InputSource(file);
        // Resetting top stops a second call from returning the previous file's root.
        top = null;
        parser.parse(input);
        return top;
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        log.debug("startElement: " + uri + " localname=" + localName + " qName=" + qName);
        // An element with no entry in the map gets no bean.
        Class beanClass = (Class)beanClasses.get(localName);
        Object bean = null;
        if (beanClass != null) {
            try {
                bean = beanClass.newInstance();
            } catch (InstantiationException e) {
                throw new SAXException(e);
            } catch (IllegalAccessException e) {
                throw new SAXException(e);
            }
            // The first mapped element becomes the root, even when it is nested inside unmapped
            // elements.
            if (top == null) {
                top = bean;
            } else {
                // The peeked entry belongs to the directly enclosing element. In a, b, c with only
                // a and c mapped, b's entry is null, so c is attached to nothing.
                Object parent = stack.peek();
                if ((parent != null) && (parent instanceof Container)) {
                    ((Container)parent).addChild(bean);
                }
            }
            // Attributes are applied after addChild, so the container receives the child before
            // its properties are set.
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                String value = attributes.getValue(i);
                try {
                    // The String overload converts the value to the setter's parameter type. For
                    // example, port="80" with setPort(int) passes Integer.valueOf("80").
                    BeanUtil.invokeSetMethodByName(bean,name,value);
                } catch (Exception e) {
                    // Setter failures are logged, not thrown, so parsing continues. The log
                    // reports the field type found by searching superclasses.
                    try {
                        Class pc = BeanUtil.getClassForPropertyRecursively(bean.getClass(),name);
                        log.warn("startElement: caught " + e.getClass().getName() + " setting " + name + " (of type " + pc.getName() + ") to " + value + " (of type " + value.getClass().getName() + ")",e);
                    } catch (NoSuchFieldException nsfe) {
                        log.warn("startElement: no such field: " + name + " in class " + bean.getClass().getName());
                    }
                }
            }
        }
        // Null is pushed for unmapped elements so that each endElement pop matches its start.
        stack.push(bean);
    }

    public void endElement(String uri,String localName,String qName) {
        log.debug("endElement: " + uri + " localname=" + localName + " qName=" + qName);
        stack.pop();
    }

    /**
     * A parse that ends in an exception can leave entries here.
     */
    Stack stack = new Stack();
    File configFile;
    Map beanClasses;
    Object top;

    static Logger log = Logger.getLogger(BeanReader.class.getName());

}
