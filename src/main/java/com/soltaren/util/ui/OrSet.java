package com.soltaren.util.ui;

/**
  * A set of named flags, each of which
  * can be set to <code>true</code> or <code>false</code>.
  */
public abstract class OrSet implements Editable  {

    /**
      * @param flagNames an array of Strings that
      *       represent each of the elements of the set.
      */
    public OrSet(String[] flagNames) {
        // The array is stored and returned by reference; OrPanel builds one check box per entry.
        this.flagNames=flagNames;
    }

    /**
      * Set an element of the set according to <code>isSet</code>
      */
    public abstract void set(String flagName, boolean isSet);

    /**
      * Is an element of the set set
      */
    public abstract boolean isSet(String flagName);

    /**
      * A representation of the set
      */
    public abstract String toString();

    public String[] getFlagNames() {
        return flagNames;
    }

    private String[] flagNames;

}
