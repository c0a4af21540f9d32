package com.soltaren.util.ui;

import com.soltaren.util.reflect.BeanUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
  * Table for any class using BeanUtil
  * Set the individual cells of the table
  * and call the listener when changes are made
  */
public class GenericTableModel extends AbstractTableModel {

    /**
      * @param clazz the class of the elements of rows
      * @param rows the collection of data (clazz objects)
      */
    public GenericTableModel(Class clazz, Collection rows) {
        // Column order follows BeanUtil.getPropertyNames(clazz).
        List props=BeanUtil.getPropertyNames(clazz);
        this.clazz=clazz;
        // rows is kept by reference; it must support add and iterator removal for addRow and
        // removeRow to work.
        this.rows=rows; 
        // The count is cached, so changing rows other than through addRow or removeRow leaves
        // getRowCount stale.
        this.numRows=rows.size(); 
        this.numCols=props.size();
        properties=new String[numCols];
        names=new String[numCols];
        int col=0;
        for (Iterator i=props.iterator(); i.hasNext(); ) {
            properties[col++]=(String)i.next();
        }
    }

    public String getColumnName(int col) {
        String property=properties[col];
        ColumnInfo info=(ColumnInfo)columnInfo.get(property);
        // Without a ColumnInfo, the property name is used as the header.
        return info==null? property : info.displayName;
    }
    public int getColumnCount() { return numCols; }
    public int getRowCount() { return numRows; }
    public Object getValueAt(int row, int col) {
        // A Collection has no index access, so each call walks from the start. row must be below
        // the size, otherwise r.next() throws NoSuchElementException. Example: row 2 skips two
        // elements and reads the third.
        Iterator r=rows.iterator();
        while (r.hasNext() && row-->0) r.next();
        try {
            return BeanUtil.invokeGetMethodByName(r.next(), properties[col]);
        }
        catch (IllegalAccessException e)
          { log.error(e); }
        catch (InvocationTargetException e)
          { log.error(e); }
        return null;
    }
    public void setValueAt(Object value, int row, int col) {
        Iterator r=rows.iterator();
        // A copy is decremented so that row is still intact for fireTableCellUpdated.
        int ir=row;
        while (r.hasNext() && ir-->0) r.next();
        try {
            BeanUtil.invokeSetMethodByName(r.next(), properties[col], value);
            fireTableCellUpdated(row, col);
            // This flag is set only after the setter succeeded and after listeners were notified.
            isModified=true;
        }
        catch (IllegalAccessException e)
          { log.error(e); }
        catch (InvocationTargetException e)
          { log.error(e); }
    }

    public Class getColumnClass(int col) {
        // A getter of primitive type gives its wrapper class, such as Integer for int, whose String
        // constructor the table's default editor needs.
        Method m=BeanUtil.getGetMethodForName(clazz, properties[col]);
        return BeanUtil.wrapperFor(m.getReturnType());
    }

    public boolean isCellEditable(int row, int col) {
        ColumnInfo info=(ColumnInfo)columnInfo.get(properties[col]);
        // Columns without a ColumnInfo are editable.
        return info==null || info.isEditable;
    }

    /**
      * Information unknown by GenericTableModel
      */
    public static class ColumnInfo {

        /**
          * Use the same name for display as for
          * internal identification
          */
        public ColumnInfo(String displayName) {
            // The column is editable by default.
            this(displayName, true);
        }

        /**
          * @param displayName displayed in JTable header
          * @param isEditable may the user edit the cells?
          */
        public ColumnInfo(String displayName,
                           boolean isEditable) {
            this.displayName=displayName;
            this.isEditable=isEditable;
        }

        String displayName;
        boolean isEditable;
    }

    /**
      * Specify additional program know-how about
      * the model's columns.
      * @param propertyName as returned by BeanUtil.getPropertyNames(clazz)
      */
    public void put(String propertyName, ColumnInfo info) {
        // The key is the property name, not the display name.
        columnInfo.put(propertyName, info);
    }

    public void addRow(Object newInstance) {
        rows.add(newInstance);
        numRows++;
        isModified=true;
        fireTableDataChanged();
    }

    public void addRow() {
        try {
        	// Needs an accessible no-argument constructor; on failure only a log entry is made and
        	// no row is added.
        	addRow(clazz.newInstance());
        } catch(InstantiationException e) {
            log.error(e);
        } catch(IllegalAccessException e) {
            log.error(e);
        }
    }

    public void removeRow(int row) {
        Iterator r=rows.iterator();
        while (r.hasNext() && row-->=0) r.next(); // or take collection-specific shortcut
        r.remove();
        numRows--;
        isModified=true;
        fireTableDataChanged();
    }

    public boolean getIsModified() {
        return isModified;
    }

    private boolean isModified=false;
    private int numCols, numRows;
    private String[] names, properties;
    private Collection rows;
    private Class clazz;
    private Map columnInfo=new HashMap();

    /**
      * Logger
      */
    static Logger log=Logger.getLogger(GenericTableModel.class.getName());
}
