/*
 * Wraps a value with an int SQL type, which stays 0 when only the value is given; toString returns
 * "null" for a null value.
 */
package com.ibm.wca.MassLoader.Formatter;

public class WCMDataObject {
	private Object theObject = null;
	private int theSQLType = 0;
	
	public WCMDataObject(Object object){
		theObject = object;
	}
	
	public WCMDataObject(Object object, int SQLType) {
		theObject = object;
		theSQLType = SQLType;
	}
	
	protected void setObject(Object object){
		theObject = object;
	}
 
	/** just an accessor for the object */
	public Object getObject(){
		return theObject;
	}
	
	public String toString() {
		if (theObject != null) {
			return theObject.toString();
		}
		return "null";
	}
	
	public int getSQLType() {
		return theSQLType;
	}
}
