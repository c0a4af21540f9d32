package com.soltaren.util.reflect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes a collection of beans as a config file.
 */
public class BeanWriter {

    /**
     * @param beanClasses A map keyed by bean classes with values being the element names for beans.
     */
    public BeanWriter (Map beanClasses) {
        this.beanClasses = beanClasses;
    }

    /**
     * @param configFile Set the config file name.
     */
    public void setConfigFile (File configFile) {
        this.configFile = configFile;
    }

    File configFile;
    Map beanClasses;

    /**
     * Write a bean as XML to an output stream.
     * @param p Output stream.
     * @param bean The bean to write.
     * @param pad Padding to precede this bean.
     */
    private void write (PrintWriter p, Object bean, String pad) throws IOException {
        Class beanClass = bean.getClass();
        // Lookup is by exact runtime class, so a subclass needs its own entry in the map.
        String elementName = (String)beanClasses.get(beanClass);
        p.print(pad + "<" + elementName + " ");
        // Only properties declared by this class itself are written. Inherited ones are left out.
        List props = BeanUtil.getPropertyNames(beanClass);
        String propPad = pad + "  ";
        // Aligns later attributes under the first one. For element "device" with pad "", "<device
        // " is 8 characters, so propPad becomes 8 spaces.
        for (int i = 0; i < elementName.length(); i++) {
            propPad += " ";
        }
        boolean firstProp = true;
        for (Iterator pi = props.iterator(); pi.hasNext();) {
            String prop = (String)pi.next();
            // A getter that fails is logged and its attribute skipped. firstProp stays true, so
            // the next attribute takes the first slot.
            try {
                Object o = BeanUtil.invokeGetMethodByName(bean,prop);
                String name = firstProp ? prop.toString() : propPad + prop.toString();
                // A null property value is written as the text "null".
                p.print(name + "=\"" + escape(String.valueOf(o)) + "\"");
                firstProp = false;
            } catch (IllegalAccessException e) {
                log.error("writeBeans: ",e);
            } catch (InvocationTargetException e) {
                log.error("writeBeans: ",e);
            }
            if (pi.hasNext()) {
                p.println();
            }
        }
        // Only Container beans get an open and a close tag, with each child indented two more
        // spaces. Other beans self-close.
        if (bean instanceof Container) {
            p.println(">");
            Collection children = ((Container)bean).getChildren();
            for (Iterator ci = children.iterator(); ci.hasNext();) {
                write(p,ci.next(),pad + "  ");
            }
            p.println(pad + "</" + elementName + ">");
        } else {
            p.println("/>");
        }
    }

    /**
     * Escape characters that may not appear literally in an XML attribute value.
     */
    private static String escape (String s) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again. "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Write a bean as XML.
     * @param bean The bean to write.
     */
    public void writeBeans (Object bean) throws IOException {
        // The text is built first, so a failing write leaves the file as it was.
        StringWriter text = new StringWriter();
        write(new PrintWriter(text),bean,"");
        FileOutputStream output = new FileOutputStream(configFile);
        PrintWriter p = new PrintWriter(output);
        p.print(text);
        // Closing flushes the writer and closes the file stream.
        p.close();
    }

    static Logger log = Logger.getLogger(BeanWriter.class.getName());

}
