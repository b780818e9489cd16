package com.ibm.wca.MassLoader.Events;

import COM.objectspace.jgl.Array;

/***********************************************************************
 *
 * RecordEvent - Event that represents a record that is going
 * to be placed into the dbms.  It is assumed that a record is valid
 * with regard to business rules, datatype and dbms constraints.
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent
 */
public class RecordEvent extends MassLoaderEvent
{
	
	public static final int   MASSLOADER_RECORD_EVENT_ID = 3001 ;

	/**
	 * The records are always kept in an array, even when the event is built from a single record.
	 */
	private Array theRecords = new Array();



	/*****
	* This is the contructor for the RecordEvent class.
	* It saves the given record.
	*/
	public RecordEvent(Object source, Record aRecord)
	{
		super(source);
		// A null record is still added, so getRecords can contain a null element.
		theRecords.add(aRecord);
	}

	public RecordEvent(Object source, Array aRecords)
	{
		super(source);
		theRecords.copy(aRecords);
	}

	public Array getRecords()
	{
		// Returns the array held by this event, not a separate one.
		return theRecords;
	}

    /*****************************************************************
     * getEventType - Returns the event type code.
     *
     */
    public static  int getEventType()
    {
        return MASSLOADER_RECORD_EVENT_ID ;
    }

}
