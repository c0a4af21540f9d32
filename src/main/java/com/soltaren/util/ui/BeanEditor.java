package com.soltaren.util.ui;

import com.soltaren.util.reflect.BeanUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
  * Edit a bean using Swing
  */
public class BeanEditor extends JPanel implements ActionListener {

    /**
      * Constructor. Creates a BeanEditor for a bean.
      * <p>
      * For each property of the Bean, calls getClassForProperty() 
      * to determine its type. 
      * If the property name or the type's name is a key in the userDefs Map, a JComponent is instantiated using
      * the Class mapped to this key; otherwise a default JComponent is created.
      * <p>
      * All components having an addActionListener method get
      * an ActionListener registered which calls 
      * this.setProperty() when the user edits them.
      *
      * @param beanClass the class of bean for which this instance will act as an editor UI.
      *        All instances set with setBean must be of this class.
      * @param userDefs a Map used for UI class overrides. This Map associates Classes
      *        with JComponent Classes. If the class of a bean property is a key in the Map,
      *        a UI of the associated Class will be created instead of the default UI.
      *        For example, to associate a String property with a Choice JComponent,
      *        do this:
      *        <pre>
      *        Map userDefs=new HashMap();
      *        userDefs.put("java.lang.String", java.awt.Choice.class);
      *        </pre>
      * @param userNames a Map used for renaming properties. If a property is a key in the Map,
      *        the property will be displayed with the mapped name instead of its own.
      *        May be null.
      */
    public BeanEditor(Class beanClass, Map userDefs, Map userNames) {
        // Properties are stacked vertically, one row panel each, and every row is followed by a
        // strut and glue.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        List properties=BeanUtil.getPropertyNames(beanClass);
        setBorder(BorderFactory.createEmptyBorder());
        for (Iterator i=properties.iterator(); i.hasNext(); ) {
			JPanel panel=new JPanel();
			// Zero rows means any number of rows; the two columns hold the label and then the
			// editor.
			panel.setLayout(new GridLayout(0,2,5,0));
            String prop=(String)i.next();
            String name=prop;
            if (userNames!=null) {
                String n=(String)userNames.get(prop);
                if (n!=null) name=n;
            }
			JLabel label=new JLabel(name,SwingConstants.RIGHT);
			label.setForeground(Color.black);
            panel.add(label);
			panel.setBorder(BorderFactory.createEtchedBorder());
            Class clazz=null; 
            try { clazz=BeanUtil.getClassForProperty(beanClass, prop); }
            catch (NoSuchFieldException e) { }
            JComponent comp=null;
            // A mapping for the property name takes precedence over one for the type name.
            Class editClass=(Class)userDefs.get(prop);
            if (editClass==null) editClass=(Class)userDefs.get(clazz.getName());
            if (editClass!=null) {
                // The user-defined class needs an accessible no-argument constructor and must be a
                // JComponent; if instantiation fails, the default component is used.
                try { comp=(JComponent)editClass.newInstance(); }
                catch (InstantiationException e) 
                  { log.error("instantiating user-defined UI object", e);  }
                catch (IllegalAccessException e)
                  { log.error("instantiating user-defined UI object", e);  }
            }
            if (comp==null) {
                comp=SwingUtil.getEditComponentForClass(clazz, this);
            }
            // A property with no component gets no row and no entry in propertyUI.
            if (comp==null) {
                log.warn("no edit-widget for "+prop);
                continue;
            }
            Method method=BeanUtil.getMethodForName(
                 comp.getClass(),
                 "addActionListener",
                 new Class[]{ ActionListener.class });
            // When method is null the component is shown, but its edits never reach the bean.
            if (method!=null) {
                try { method.invoke(comp, new Object[] {this} ); }
                catch (IllegalAccessException e)
                  { log.error("adding ActionListener", e); }
                catch (InvocationTargetException e)
                  { log.error("adding ActionListener", e); }
            }
            panel.add(comp);
            // Keyed by component so that actionPerformed can map an event source back to its
            // property.
            propertyUI.put(comp, prop);
			add(panel);
			add(Box.createVerticalStrut(10));
			add(Box.createGlue());
        }
    }
	
	public void setBackgroundColour(Color backgroundColour) {
		setBackground(backgroundColour);
		// getComponents returns only direct children, which are the row panels and spacers; the
		// editors nested in the rows are coloured through propertyUI.
		Component[] components=getComponents();
		for (int i=0; i<components.length; i++)
		  components[i].setBackground(backgroundColour);
		for (Iterator i=propertyUI.keySet().iterator(); i.hasNext(); ) {
			JComponent component=(JComponent)i.next();
			component.setBackground(backgroundColour);
		}
	}

    /**
      * Set the bean to be edited; update UI components
      */
    public void setBean(Object bean) {
        // Passing the same instance again does not refresh the components.
        if (this.bean==bean) return;
        // The bean is assigned before the components are updated, so action events raised by those
        // updates apply to the new bean.
        this.bean=bean;
        for (Iterator i=propertyUI.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry=(Map.Entry)i.next();
            JComponent component=(JComponent)entry.getKey();
            String property=(String)entry.getValue();
            try {
                Object value=BeanUtil.invokeGetMethodByName(bean, property);
                SwingUtil.setValueOfComponent(component, value);
            }
            catch (IllegalAccessException e)
              { log.error("setBean", e); }
            catch (InvocationTargetException e)
              { log.error("setBean", e); }
        }
    }

    /**
      * Obtain the current bean
      */
    public Object getBean() {
        return bean;
    }
    
    /**
      * Set a property of the bean being edited, if its value changed.
      */
    void setProperty(String property, Object newValue) {
        try {
            Object oldValue=BeanUtil.invokeGetMethodByName(bean, property);
            // newValue must not be null. The setter runs only when the value differs, which
            // absorbs events that echo a value the bean already holds.
            if (!newValue.equals(oldValue)) {
                BeanUtil.invokeSetMethodByName(bean, property, newValue);
            }
        }
        catch (IllegalAccessException e)
          { log.error("setting property "+property+" to "+newValue, e); }
        catch (InvocationTargetException e)
          { log.error("setting property "+property+" to "+newValue, e); }
    }

    /**
     * Updates the first component bound to property, then the bean. The explicit setProperty is
     * needed because components such as JCheckBox fire no action when set from code.
     */
    public void setPropertyExternally(String property, Object newValue) {
        for (Iterator i=propertyUI.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e=(Map.Entry)i.next();
            if (!( e.getValue().equals(property) ))
              continue;
            JComponent comp=(JComponent)e.getKey();
            SwingUtil.setValueOfComponent(comp, newValue);
            setProperty(property, newValue);
            return;
        }
        // Reached when no component is bound to property, including properties skipped in the
        // constructor.
        log.error("couldn't find edit-component for "+property);
    }
    
    /**
      * Called when a JComponent in the UI changes;
      * changes the corresponding property of the bean.
      */
    public void actionPerformed(ActionEvent e) {
        // Edits made before the first setBean are ignored.
        if (bean==null) return;
        Object source=e.getSource();
        // The source must be the very component stored in propertyUI; OrPanel re-sources its
        // check-box events to itself so that this lookup matches.
        String property=(String)propertyUI.get(source);
        Object newValue=SwingUtil.getValueOfComponent((JComponent)source);
        setProperty(property, newValue);
    }

    /**
      * Mapping of JComponents to corresponding bean properties. 
      */
    private Map propertyUI=new HashMap();

    /**
      * Logger
      */
    static Logger log=Logger.getLogger(BeanEditor.class.getName());

    // my bean
    private Object bean;
}
