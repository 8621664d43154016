package com.soltator.utils.eclipse.swt;

import com.soltator.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EasyTableColumn<RowData> {

    protected final String header;
    protected final String propertyId;
    protected final int width;

    public EasyTableColumn(String columnHeader) {
        // A null header or one under 4 characters gets 80 pixels. Headers of 4 to 16 characters
        // get 40 plus 10 per character, so 10 characters gives 140. Longer headers get 200.
        this(columnHeader, columnHeader!=null && columnHeader.length()>=4 ? (columnHeader.length()>16 ? 200 : 40 + (10*columnHeader.length())) : 80);
    }
    
    public EasyTableColumn(String columnHeader, int columnWidthPixels) {
        // The random 4-character suffix gives columns with the same header different property ids.
        // A null header yields an id starting with "null_".
        this(columnHeader, columnWidthPixels, columnHeader+"_"+StringUtils.makeRandomId(4));
    }

    public EasyTableColumn(String columnHeader, int columnWidthPixels, String propertyId) {
        super();
        this.header = columnHeader;
        this.width = columnWidthPixels;
        this.propertyId = propertyId;
    }

    public Object getColumnEntryFromRowData(RowData rowData) {
        if (rowData==null) return null;
        // Returns null until setIndex has assigned a non-negative data index.
        if (getDataIndex() < 0) return null;
        
        if (rowData instanceof Collection<?>) {
            if (rowData instanceof List<?>) {
                return ((List<?>)rowData).get(getDataIndex());
            } else {
                // Other collections are walked in iteration order; an index past the end throws
                // NoSuchElementException.
                Iterator<?> ii = ((Collection<?>)rowData).iterator();
                for (int i=0; i<getDataIndex(); i++) ii.next();
                return ii.next();
            }
            
        } else if (rowData.getClass().isArray()) {
            // Only object arrays work here; a primitive array throws ClassCastException.
            return ((Object[])rowData)[getDataIndex()];
            
        } else if (rowData instanceof Map.Entry<?,?>) {
            // For a map entry, data index 0 is the key and data index 1 the value; any other index
            // gives null.
            if (getDataIndex()==0) return ((Map.Entry<?,?>)rowData).getKey();
            if (getDataIndex()==1) return ((Map.Entry<?,?>)rowData).getValue();
        }
        return null;
    }
    
    public String getColumnDisplayTextFromRowData(RowData rowData) {
        Object o = getColumnEntryFromRowData(rowData);
        // Null entries display as an empty string.
        if (o==null) return "";
        return o.toString();
    }
    
    /**
     * Returns the object provided as input to the {@link CellEditor} created by
     * {@link #createCellEditor(Table)}.
     * <p>
     * Returns getColumnDisplayTextFromRowData by default
     */
    public Object getColumnModifierInput(RowData row) {
        return getColumnDisplayTextFromRowData(row);
    }
    
    /**
     * Allows the column provider to change the underlying value. 
     * Returns <code>true</code> if it has been changed;
     * <code>false</code> otherwise, e.g. if they try and edit a read-only property 
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public boolean setValue(RowData rowData, Object newValue) {
        // Lists and object arrays are written at the data index. For a map entry only the value
        // (data index 1) can be changed, and every other case returns false.
        if (rowData instanceof List) {
            ((List)rowData).set(getDataIndex(), newValue);
            return true;
        } else if (rowData.getClass().isArray()) {
            ((Object[])rowData)[getDataIndex()] = newValue;
            return true;
        } else if (rowData instanceof Map.Entry) {
            // TODO Set tooltip in such cases (readonly, map)
            if (getDataIndex()==1) {
                ((Map.Entry)rowData).setValue(newValue);
                return true;
            }
        }
        return false;
    }

    public Image getColumnImageFromRowData(RowData rowData) {
        return null;
    }

    public String getHeader() {
        return header;
    }

    /**
     * Returns width in pixels for the column
     */
    public int getWidth() {
        return width;
    }
    
    public String getPropertyId() {
        if (propertyId!=null)   return propertyId;
        if (header!=null)       return header;
        // Reached only when both the property id and the header are null; gives "-1" before
        // setIndex has been called.
        return ""+index;
    }
    
    private int index = -1;
    private int dataIndex = -1;
    private TableColumn associatedWidget;
    private EasyTableManager<RowData> easyTableManager;

    /**
     * Both indexes stay -1 until this is called.
     */
    void setIndex(int index, int dataIndex) {
        this.index = index;
        this.dataIndex = dataIndex;
    }
    
    /** column position in header */
    public int getIndex() {
        return index;
    }
    
    /** position in the row-data */
    public int getDataIndex() {
        return dataIndex;
    }
    
    public void setAssociatedWidget(TableColumn tableColumn) {
        associatedWidget = tableColumn;
    }
    
    public TableColumn getAssociatedWidget() {
        return associatedWidget;
    }
    
    public boolean isDataColumn() {
        return true;
    }

    public boolean isModifiable() {
        return true;
    }
    
    public CellEditor createCellEditor(Table table) {
        return new TextCellEditor(table);
    }

    void setEasyTableManager(EasyTableManager<RowData> tm) {
        easyTableManager = tm;
    }

    public EasyTableManager<RowData> getEasyTableManager() {
        return easyTableManager;
    }

    /**
     * Returns a list of special "marker" row objects which may be handled specially;
     * empty by default.
     */
    public List<RowData> getSpecialRowMarkers() {
        return Collections.emptyList();
    }

    /**
     * Optionally returns a label provider to handle the special markers on the row; returns null
     * if the getColumnDisplayTextFromRowData should be used instead.
     */
    public ITableLabelProvider getSpecialRowLabelProvider() {
        return null;
    }
}
