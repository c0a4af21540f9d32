package com.soltaren.util.ui;

/**
  * Marks values that can be edited by an Editor.
  */
public interface Editable {
    // tag interface
}
