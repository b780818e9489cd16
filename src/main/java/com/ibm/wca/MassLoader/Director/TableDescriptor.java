package com.ibm.wca.MassLoader.Director;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;

import java.util.Enumeration;

/**
 * This class describes attributes of a database table.  The column descriptors
 * are stored in the container HashMap, keyed by Integer.  This class provides
 * methods to manage the set of column descriptors within the table descriptor object.
 * 
 */
public class TableDescriptor extends HashMap {
    
    private String    theTableName                 = null;
    private String    theSchemaName                = null;
    private boolean   theHasPrimaryKeyFlag         = false;
    private boolean   theHasUIKeyFlag              = false;
    private Array     thePrimaryKeyColumnNames     = null;
    private Array     theUIKeyColumnNames          = null;
    
    /**
     * A null or empty name throws a plain Exception with no message.
     */
    public TableDescriptor(String tableName) throws Exception {
        if (tableName == null || tableName.length() == 0)
            throw new Exception();
        theTableName = tableName;            
    }
    /**
     * getName() method returns the name of this table.
     * @return String name of this table.
     */
    public String getName() {
        return theTableName;
    }
    /**
     * setSchemaName() method is used to identify the schema name for this table.
     */
    public void setSchemaName(String schemaName) {
        theSchemaName = schemaName;
    }
    /**
     * getSchemaName() method returns the schema name for this table, may be null.
     */
    public String getSchemaName() {
        return theSchemaName;

    }
    /**
     * Entries are stored only when the key is exactly an Integer and the value is exactly a
     * ColumnDescriptor, not a subclass. Anything else is dropped without error. Null is returned
     * both for a dropped entry and for a new key.
     */
    public Object put(Object key, Object value) {
        Object result = null;
        if (key != null && value != null) {
            if (key.getClass() == Integer.class) {
                if (value.getClass() == ColumnDescriptor.class) {
                    result = super.put(key, value);
                }
            }
        }
        return result;
    }
    /**
     * The lookup here is by column name, not by descriptor. Passing a ColumnDescriptor returns
     * false, and the name comparison is case-sensitive.
     */
    public final boolean containsValue(Object value) {
        boolean result = false;
        if (value != null) {
            if (value instanceof String) {
                String columnName = (String)value;
                for (Enumeration e=elements(); !result && e.hasMoreElements();) {
                    ColumnDescriptor column = (ColumnDescriptor)e.nextElement();
                    if (column.getColumnName().equals(columnName))
                        result = true;
                }
            }
        }
        return result;
    }
    /**
     * Returns the first column whose name matches exactly, in the map's enumeration order, or null
     * when none matches.
     */
    public final ColumnDescriptor getColumnDescriptor(String columnName) {
        ColumnDescriptor result = null;
        boolean found = false;
        for (Enumeration e=elements(); !found && e.hasMoreElements();) {
            result = (ColumnDescriptor)e.nextElement();
            if (result.getColumnName().equals(columnName))
                found = true;
            else
                result = null;
        }
        return result;
    }
    /**
     * Only the first column with this exact name is marked, and an unknown name throws. Call this
     * before getPrimaryKeyColumnNames, because that cached array is not rebuilt after later marks.
     */
    public void  markAsKey(String columnName, int index)
        throws Exception {
        boolean found = false;
        for (Enumeration e=elements(); e.hasMoreElements();) {
            ColumnDescriptor column = (ColumnDescriptor)e.nextElement();
            if (column.getColumnName().equals(columnName)) {
                column.setAsPrimary(index);
                found = true;
                theHasPrimaryKeyFlag = true;
                break;
            }
        }
        if (!found)
            throw new Exception();
    }
    /**
     * Same rules as markAsKey, but affects the UI key flag and the cached UI key name array.
     */
    public void  markAsUIKey(String columnName, int index) throws Exception {
        boolean found = false;
        for (Enumeration e=elements(); e.hasMoreElements();) {
            ColumnDescriptor column = (ColumnDescriptor)e.nextElement();
            if (column.getColumnName().equals(columnName)) {
                column.setAsUIKey(index);
                found = true;
                theHasUIKeyFlag = true;
                break;
            }
        }
        if (!found)
            throw new Exception();
    }
    /**
     * hasPrimaryKeys() returns true if a column of this table has been marked
     * as a primary key.
     *
     * @return boolean flag indicating whether there are any columns of primary key type.
     */ 
    public boolean hasPrimaryKeys() {
        return theHasPrimaryKeyFlag;
    }
    /**
     * hasUIKeys() returns true if a column of this table has been marked
     * as a UI key.
     *
     * @return boolean flag indicating whether there are any columns of UI key type.
     */ 
    public boolean hasUIKeys() {
        return theHasUIKeyFlag;
    }
    /**
     * primaryKeySize() returns the number of columns identified as primary keys.
     *
     * @return int the number of columns within this table that are of primary key type.
     */ 
    public int primaryKeySize() {
        // Recounted on every call by scanning all columns, unlike the cached name arrays.
        int retval = 0;
        for (Enumeration e=elements(); e.hasMoreElements();) {
            ColumnDescriptor column = (ColumnDescriptor)e.nextElement();
            if (column.isPrimary())
                retval++;
        }
        return retval;
    }
    /**
     * uiKeySize() returns the number of columns identified as UI keys.
     *
     * @return int the number of columns within this table that are of UI key type.
     */ 
    public int uiKeySize() {
        int retval = 0;
        for (Enumeration e=elements(); e.hasMoreElements();) {
            ColumnDescriptor column = (ColumnDescriptor)e.nextElement();
            if (column.isUIKey())
                retval++;
        }
        return retval;
    }
    /**
     * getPrimaryKeyColumnNames returns the names of the primary key columns.
     * The array is built on the first call and cached afterwards.
     *
     * @return Array the array containing all the primary key column names.
     */ 
    public Array getPrimaryKeyColumnNames() {
        // Built once, so the result reflects only the columns marked before the first call.
        if (thePrimaryKeyColumnNames == null) {
            thePrimaryKeyColumnNames = new Array();
            for (Enumeration e=elements(); e.hasMoreElements();) {
                ColumnDescriptor column = (ColumnDescriptor)e.nextElement();
                if (column.isPrimary())
                    thePrimaryKeyColumnNames.add(column.getColumnName());
            }
        }
        return thePrimaryKeyColumnNames;
    }
    /**
     * getUIKeyColumnNames returns the names of the UI key columns.
     * The array is built on the first call and cached afterwards.
     *
     * @return Array the array containing all the UI key column names.
     */ 
    public Array getUIKeyColumnNames() {
        if (theUIKeyColumnNames == null) {
            theUIKeyColumnNames = new Array();
            for (Enumeration e=elements(); e.hasMoreElements();) {
                ColumnDescriptor column = (ColumnDescriptor)e.nextElement();
                if (column.isUIKey())
                    theUIKeyColumnNames.add(column.getColumnName());
            }
        }
        return theUIKeyColumnNames;
    }


    /**
     * Primary keys take precedence: UI keys are checked only when no primary key is marked. A
     * record passes if it has no more attributes than there are key columns and every attribute
     * name is a key column, ignoring case. With primary key (ID, LANG), a record holding only "id"
     * passes, but one holding "id" and "name" fails. A record with no attributes passes, and when
     * the table has no keys every record passes.
     */
    public boolean doSelect(Record record){
        boolean retval = false;
        RecordAttributes attrs = record.getAttributes();
        if (hasPrimaryKeys()) {
            if (attrs.getCount() <= primaryKeySize()) {
                retval = verifyPKAttributesForSelect(attrs);
            }
        }
        else if (hasUIKeys()) {
            if (attrs.getCount() <= uiKeySize()) {
                retval = verifyUIAttributesForSelect(attrs);
            }
        }
        else {
            // Table doesn't have any primary or UI keys.
            retval = true;
        }
        return retval;
    }
    private boolean verifyPKAttributesForSelect(RecordAttributes attrs) {
        return verifyAttributesForSelect(attrs.getNames(),
                                         getPrimaryKeyColumnNames());
    }    
    private boolean verifyUIAttributesForSelect(RecordAttributes attrs) {
        return verifyAttributesForSelect(attrs.getNames(),
                                         getUIKeyColumnNames());
    }    
    /**
     * Returns true only if every name in testarray appears in livearray, compared
     * case-insensitively. An empty testarray returns true.
     */
    private boolean verifyAttributesForSelect(Array testarray, 
                                              Array livearray) {
        int loops = 0;
        boolean retval = true;
        for (int x=0; x<testarray.size(); x++) {
             String source = (String)testarray.at(x);
             boolean foundFlag = false;
             for (int i=0; i<livearray.size(); i++) {
                 String current = (String)livearray.at(i);
                 if (source.equalsIgnoreCase(current)) {
                     foundFlag = true;
                     loops++;
                     break;
                 }
             }
             if (!foundFlag) {
                 retval = false;
                 break; // Get outa the loop, there's no point in keeping 
                        // it alive...
             }
        }
        return retval;
    }
}
