package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * OidRecordEvent - Event that represents a record that is 
 * represents an object.
 *
 * @see com.ibm.wca.MassLoader.Events.RecordEvent
 */
public class OidRecordEvent extends RecordEvent
{
	
	/**
	 * This is the code returned by OidRecordEvent.getEventType.
	 */
	public static final int   MASSLOADER_OID_RECORD_EVENT_ID = 3005 ;


/**.......................................................................
 * OidRecordEvent constructor accepts the source and a record.
 *
 * @param passed write thread.
 * @param the record.
 */
   public OidRecordEvent(Object source,Record aRecord)
   {
	super(source,aRecord);
   }


/***********************************************************************
* getEventType returns the type of this event.
*
* @param return the type of this event.
*/
public static int getEventType()
{
	// This method is static: OidRecordEvent.getEventType() yields 3005 and
	// RecordEvent.getEventType() yields 3001, whatever the event object at hand.
	return MASSLOADER_OID_RECORD_EVENT_ID ;
}
}
