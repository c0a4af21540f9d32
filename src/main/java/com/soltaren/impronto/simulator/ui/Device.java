package com.soltaren.impronto.simulator.ui;

import com.soltaren.util.ui.BeanEditor;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel holding a bean editor for a device. It tracks whether it has
 * been modified and notifies a change listener when it changes.
 */
abstract class Device extends JPanel
{
	BeanEditor editor;
	ChangeListener listener;
	
	Device(ChangeListener listener)
	{
		this.listener = listener;
	}
	
    void setEditor(BeanEditor editor)
    {
    	this.editor = editor;
    	add(this.editor);
    }

    BeanEditor getEditor()
    {
    	return editor;
    }


    void setIsModified(boolean isModified) {
        this.isModified = isModified;
    }

    boolean getIsModified() {
        return isModified;
    }
    

    /**
     * The device is marked modified before notifying, so the listener already sees getIsModified()
     * as true. The listener given at construction must not be null.
     */
    void fireChange() {
        setIsModified(true);
        listener.stateChanged(new ChangeEvent(this));
    }
    
    boolean isModified = false;
}
