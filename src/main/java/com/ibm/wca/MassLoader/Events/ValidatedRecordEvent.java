package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * ValidatedRecordEvent - Event that represents a record that is has had
 * its contents validated.
 *
 * @see com.ibm.wca.MassLoader.Events.RecordEvent
 */
public class ValidatedRecordEvent extends RecordEvent
{
	
	public static final int   MASSLOADER_VALIDATED_RECORD_EVENT_ID = 3005 ;


/**.......................................................................
 * ValidatedRecordEvent constructor accepts the source and a record.
 *
 * @param passed write thread.
 * @param the record.
 */
   public ValidatedRecordEvent(Object source,Record aRecord)
   {
	// The record becomes the only element of the base record array.
	super(source,aRecord);
   }

/**********************************************************************
 * getEventType returns the type of this event.
 *
 * @param return the type of this event.
 */
public static int getEventType()
{
	// This method is static, so ValidatedRecordEvent.getEventType() returns 3005 only when the
	// call names this class.
	return MASSLOADER_VALIDATED_RECORD_EVENT_ID ;
}
}
