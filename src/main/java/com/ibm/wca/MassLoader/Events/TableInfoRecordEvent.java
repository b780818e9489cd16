package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * TableInfoRecordEvent - Event that represents information on tables for MassLoader
 *
 * @see com.ibm.wca.MassLoader.Events.RecordEvent
 */


public class TableInfoRecordEvent extends RecordEvent 
{
	public static final int MASSLOADER_TABLEINFO_RECORD_EVENT_ID = 3005 ;

   	public TableInfoRecordEvent(Object source, Record aRecord)
   	{
		super(source, aRecord);
   	}

   	public static int getEventType()
  	{
	    // This method is static, so the value is seen only when the call names
	    // TableInfoRecordEvent itself.
	    return MASSLOADER_TABLEINFO_RECORD_EVENT_ID ;
   	}
   	
}
