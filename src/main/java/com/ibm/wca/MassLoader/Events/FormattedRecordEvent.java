package com.ibm.wca.MassLoader.Events;

import COM.objectspace.jgl.Array;

/***********************************************************************
 *<p>
 * FormattedRecordEvent - Event that represents a formatted record to
 * eventually be sent to the dbms.
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class FormattedRecordEvent extends MassLoaderEvent
{

    /**
     * This is the type code returned by getEventType.
     */
    public static final int   MASSLOADER_FORMATTED_RECORD_EVENT_ID = 3004 ;

   	Array 	theFormattedColumns = null;
   	Array 	theFormattedValues = null;
   	String 	theTableName = null;

/**.......................................................................
 * FormattedRecordEvent constructor comment.
 *
 * @param passed write thread.
 */
public FormattedRecordEvent(Object source, String aTableName)
{
	super(source);

	// allocate the arrays.
	theFormattedColumns = new Array();
	// Columns and values are parallel arrays: the value at index i belongs to the column at index
	// i.
	theFormattedValues = new Array();

	// save the table name.
	theTableName = aTableName;
}
/**********************************************************************
 * addFormattedRecord adds a record (column, value pair) to an array
 * of the formatted records for an document.
 *
 * @param aColumn name of a database column.
 * @param aValue value to be placed in the database column.
 */
public void addFormattedRecord(String aColumn, String aValue)
{
   	// Both arrays grow by one here, which keeps their indexes aligned. A repeated column name is
   	// simply appended again.
   	theFormattedColumns.add(aColumn);
   	theFormattedValues.add(aValue);
}
/**********************************************************************
 * getFormattedColumns returns an array of the column names used for
 * a document.
 *
 * @return returns array of document column names.
 */
public Array getFormattedColumns()
{
	// Returns the array held by this event, so changes made through it are seen by every holder of
	// the event.
	return theFormattedColumns;
}
/**********************************************************************
 * getFormattedValues returns an array of the column values used for
 * a document.
 *
 * @return returns array of document column values.
 */
public Array getFormattedValues()
{
	return theFormattedValues;
}

/**********************************************************************
 * getTableName returns the name of the table for this record.
 *
 * @return returns the table name.
 */
public String getTableName()
{
	return theTableName;
}


/*****************************************************************
 * getEventType - Returns the event type code.
 *
 */
public static  int getEventType()
{
    return MASSLOADER_FORMATTED_RECORD_EVENT_ID ;
}

}
