package com.soltaren.util.ui;

import java.awt.event.ActionListener;

/**
  * A UI component that edits an Editable value.
  */
public interface Editor {
    public void setSelected(Editable e);
    public Editable getSelected();
    /**
     * BeanEditor looks this method up by reflection to register itself as the listener.
     */
    public void addActionListener(ActionListener al);
}
