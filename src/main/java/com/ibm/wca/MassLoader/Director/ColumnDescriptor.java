package com.ibm.wca.MassLoader.Director;

/**
 * This class descibes a column for a table.  A column descriptor object has information about
 * the column name, type, size, default value.
 * 
 */
public class ColumnDescriptor {
    
    private Integer theColumnNumber       = new Integer(0);
    private String  theColumnName         = null;
    private short   theColumnType         = 0;
    private int     theColumnSize         = 0;
    private int     theColumnScale        = 0;
    private String  theColumnDefault      = null;
    private boolean thePrimaryFlag        = false;
    private int     thePrimaryIndex       = 0;
    private boolean theUIKeyFlag          = false;
    private int     theUIKeyIndex         = 0;
    private boolean theIsNullable         = true;

	/**
	 * ColumnDescriptor is constructor.  All information about this column is provided to the
	 * constructor.  Note that the indicators for UI Key or Primary Key MUST be set if needed,
	 * they are not set in the constructor.  Look at the {@link #setAsPrimary(int)} and
	 * {@link #setAsUIKey(int)} methods.
	 * 
	 * @param number an integer identifier for this column, returned by key().
	 * @param name the name of the column from the database.
	 * @param type the java.sql.Type of this column.
	 * @param nullable <b>NO</b> if this column cannot contain NULL values.
	 * @param size the maximum size of the data for this column.
	 * @param scale the number of positions to the right of the decimal point.
	 * @param def the default value for this column.
	 */
	public ColumnDescriptor(Integer number, String name, short type, String nullable, int size, int scale, String def) {
        theColumnName = name;
        theColumnNumber = number;
        theColumnType = type;
        // Only the exact, case-sensitive string "NO" makes the column non-nullable. "no", "" or
        // any other value leaves it nullable, and a null argument throws NullPointerException.
        theIsNullable = (nullable.equals("NO") ? false : true) ;
        theColumnSize = size;
        theColumnScale = scale;
        theColumnDefault = def;
	}
	/**
	 * ColumnDescriptor is constructor.  All information about this column is provided to the
	 * constructor.  Note that the indicators for UI Key or Primary Key MUST be set if needed,
	 * they are not set in the constructor.  Look at the {@link #setAsPrimary(int)} and
	 * {@link #setAsUIKey(int)} methods.
	 * 
	 * @param number an integer identifier for this column, returned by key().
	 * @param name the name of the column from the database.
	 * @param type the java.sql.Type of this column.
	 * @param nullable <b>NO</b> if this column cannot contain NULL values.
	 * @param size the maximum size of the data for this column.
	 */
	public ColumnDescriptor(Integer number, String name, short type, String nullable, int size) {
        // This form leaves the scale at 0 and the default value null.
        theColumnName = name;
        theColumnNumber = number;
        theColumnType = type;
        theIsNullable = (nullable.equals("NO") ? false : true) ;
        theColumnSize = size;
	}
	public Integer key() {
	    return theColumnNumber;
	}
	public String getColumnName() {
		return theColumnName;
	}
	public short getColumnType() {
		return theColumnType;
	}
	public int getColumnSize() {
		return theColumnSize;
	}
	public int getColumnScale() {
		return theColumnScale;
	}
	public String getColumnDefault() {
		return theColumnDefault;
	}
	public boolean isNullable() {
	    return theIsNullable;
	}
	public boolean isPrimary() {
	    return thePrimaryFlag;
	}
	public boolean isUIKey() {
	    return theUIKeyFlag;
	}
	/**
	 * The primary flag is never cleared once set. A later call only replaces the stored index.
	 */
	public void setAsPrimary(int index) {
	    thePrimaryFlag = true;
	    thePrimaryIndex = index;
	}
	public void setAsUIKey(int index) {
	    theUIKeyFlag = true;
	    theUIKeyIndex = index;
	}	
	
	/**
	 * Equality depends only on the column number, so two descriptors with the same number are
	 * equal even if their names or types differ.
	 */
	public boolean equals(Object column) {
	    boolean flag = column != null && column.getClass() == this.getClass() && column == this;
	    if (!flag && column != null) {
	        if (column.getClass() == this.getClass()) {
	            if (this.theColumnNumber.intValue() == ((ColumnDescriptor)column).key().intValue())
	                flag = true;
	        }
	    }
	    return flag;
	}

	/**
	 * Kept consistent with equals: column number 7 hashes to 7. A descriptor built with a null
	 * number throws NullPointerException here and in equals.
	 */
	public int hashCode() {
	    return theColumnNumber.intValue();
	}
}
