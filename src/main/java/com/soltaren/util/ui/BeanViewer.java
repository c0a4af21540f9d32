package com.soltaren.util.ui;

import com.soltaren.util.reflect.BeanUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
  * Display a bean's properties in a UI panel.
  * An alternative for displaying in one panel all a bean's values.
  */
public class BeanViewer extends JPanel  {

    /**
      * Constructor. Creates a BeanViewer for a bean.
      * <p>
      * For each readable property of the Bean, calls BeanUtil.getClassForPropertyRecursively() 
      * to determine its type. 
      * If the property name or the type's name is a key in the userDefs Map, a JComponent is instantiated using
      * the Class mapped to this key; otherwise a default JComponent is created.
      *
      * @param beanClass the class of bean for which this instance will act as a viewer UI.
      *        All instances set with setBean must be of this class.
      * @param userDefs a Map used for UI class overrides. This Map associates Classes
      *        with JComponent Classes. If the class of a bean property is a key in the Map,
      *        a UI of the associated Class will be created instead of the default UI.
      *        For example, to associate a String property with a Choice,
      *        do this:
      *        <pre>
      *        Map userDefs=new HashMap();
      *        userDefs.put("java.lang.String", java.awt.Choice.class);
      *        </pre>
      * @param userNames a Map used for renaming properties. If a property is a key in the Map,
      *        the property will be displayed with the mapped name instead of its own.
      *        May be null.
      */
    public BeanViewer(Class beanClass, Map userDefs, Map userNames) {
        // Two columns: each property adds its label, then its view component.
        setLayout(new GridLayout(0, 2, 5, 0));
        // Unlike BeanEditor, all readable properties are listed, and their types are looked up
        // recursively.
        List properties=BeanUtil.getAllReadablePropertyNames(beanClass);
        for (Iterator i=properties.iterator(); i.hasNext(); ) {
            String prop=(String)i.next();
            String name=prop;
            if (userNames!=null) {
                String n=(String)userNames.get(prop);
                if (n!=null) name=n;
            }
            JLabel label=new JLabel(name, SwingConstants.RIGHT);
            add(label);
            label.setForeground(Color.black);
            Class clazz=null; 
            try { 
                clazz=BeanUtil.getClassForPropertyRecursively(beanClass, prop); 
            }
            catch (NoSuchFieldException e) {
            }
            JComponent comp=null;
            // A mapping for the property name takes precedence over one for the type name.
            Class viewClass=(Class)userDefs.get(prop);
            if (viewClass==null) viewClass=(Class)userDefs.get(clazz.getName());
            if (viewClass!=null) {
                // The user-defined class needs an accessible no-argument constructor and must be a
                // JComponent; if instantiation fails, the default component is used.
                try { comp=(JComponent)viewClass.newInstance(); }
                catch (InstantiationException e) 
                  { log.error("instantiating user-defined UI object", e);  }
                catch (IllegalAccessException e)
                  { log.error("instantiating user-defined UI object", e);  }
            }
            if (comp==null) {
                comp=SwingUtil.getViewComponentForClass(clazz);
            }
            if (comp==null) {
                log.warn("no view-widget for "+prop);
                continue;
            }
            // View components get no listeners, so nothing typed or clicked is written back to the
            // bean.
            add(comp);
            comp.setForeground(Color.black);
            // Only the components recorded here are refreshed in paint.
            propertyUI.put(comp, prop);
        }
    }
    
	public void setBackgroundColour(Color backgroundColour) {
		setBackground(backgroundColour);
		Component[] components=getComponents();
		for (int i=0; i<components.length; i++)
		  components[i].setBackground(backgroundColour);
		for (Iterator i=propertyUI.keySet().iterator(); i.hasNext(); ) {
			JComponent component=(JComponent)i.next();
			component.setBackground(backgroundColour);
		}
	}


    /**
      * Set the bean to be viewed; update UI components
      */
    public void setBean(Object bean) {
        // If the same instance is passed again, no repaint is requested.
        if (this.bean==bean) return;
        this.bean=bean;
        // Values are copied into the components during paint, not here.
        repaint();
    }

    /**
      * Obtain the current bean
      */
    public Object getBean() {
        return bean;
    }

    /**
      * Update displayed values
      */
    public void paint(Graphics g) {
        // Values are read from the bean on every paint, so changes to the bean show after the next
        // repaint, and a clicked JCheckBox is reset to the bean's value.
        if (bean!=null) {
            for (Iterator i=propertyUI.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry=(Map.Entry)i.next();
                JComponent component=(JComponent)entry.getKey();
                String property=(String)entry.getValue();
                try {
                    Object value=BeanUtil.invokeGetMethodByName(bean, property);
                    SwingUtil.setValueOfComponent(component, value);
                }
                catch (IllegalAccessException e)
                  { log.error("actionPerformed", e); }
                catch (InvocationTargetException e)
                  { log.error("actionPerformed", e); }
            }
        }
        // The components are updated before painting, so this pass already shows the current
        // values.
        super.paint(g);
    }

    /**
      * Mapping of JComponents to corresponding bean properties. 
      */
    private Map propertyUI=new HashMap();

    /**
      * Logger
      */
    static Logger log=Logger.getLogger(BeanViewer.class.getName());

    // my bean
    private Object bean;
}
