package com.ibm.wca.MassLoader.Formatter;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;

public class WCMTimeStampObject extends WCMDataObject {
	private DbConnection theConnection = null;
	private String theTimeStampString = null;
	private boolean theBaseTimeStampFlag = false;
	private String thePropertyFileName = 
	                      "com.ibm.wca.MassLoader.Formatter.FormatterProperty";
	                                          
	
	public WCMTimeStampObject(Object object){
		super(object);
	}
	
	/** callable with a timestamp string i.e. SYSDATE or CURRENT_TIMESTAMP
	 */
	public WCMTimeStampObject(String timeStampString) {
		// A null object makes getObject() fetch the current timestamp instead.
		super(null);
		theTimeStampString = timeStampString;
	}
	
	/** returns either the timestamp from the object, or generates a current
	 *  timestamp, based on the timeStampString
	 */
	public Object getObject()  {
		Object value = super.getObject();
		// The connection is asked only when no object is stored, so setDBConnection must come
		// first. On an exception the error is logged and null is returned.
		if (value == null){
			try {
				value = theConnection.getCurrentTimestamp (theTimeStampString, 
				                                          theBaseTimeStampFlag);
			}
			catch (Exception e) {
			  new ErrorMessage(this.getClass(),
			  "WCMTimeStampObject.getObject()", "ErrorGettingCurrentTimestamp",  
			  thePropertyFileName, new Object[] {theTimeStampString, 
			  (new Boolean(theBaseTimeStampFlag)).toString(), e.getMessage()} );
			}
		}
		return value;
	}
	/** used to set the Db conn in WCMTimestampObject - used only if needed to generate
	 * 	the current timestamp
	 */
	public void  setDBConnection(DbConnection connection) {
		theConnection = connection;	
	}

	
	/**
	 * This flag is passed unchanged to getCurrentTimestamp.
	 */
	public void setBaseTimeStamp(boolean baseTimeStampFlag) {
		theBaseTimeStampFlag = baseTimeStampFlag;
	}
	
	/** returns String of object or timestamp string if no object
	 */
	public String toString() {
		String temp = null;
		Object object = super.getObject();
		if (object == null) {
			// This gives the timestamp string, such as CURRENT_TIMESTAMP, not a generated value.
			// It is null when the Object constructor was used.
			temp =  theTimeStampString;
		}
		else {
			temp = object.toString();
		}
		return temp;
	}
	
	private DbConnection getDBConnection() {
		return theConnection;
	}
}
