package com.ibm.wca.MassLoader.Events;

import COM.objectspace.jgl.Array;

/***********************************************************************
 *
 * PassRecordEvent - Event that represents a record that will
 * pass validation and should be loaded into the dbms.
 *
 * @see com.ibm.wca.MassLoader.Events.RecordEvent
 */
public class PassRecordEvent extends RecordEvent
{
	
	public static final int   MASSLOADER_PASS_RECORD_EVENT_ID = 3002 ;


/**.......................................................................
 * PassRecordEvent constructor accepts the source and a record.
 *
 * @param passed write thread.
 * @param the record.
 */
   public PassRecordEvent(Object source,Record aRecord)
   {
	// The single record becomes element 0 of the base record array.
	super(source,aRecord);
   }


/**.......................................................................
 * PassRecordEvent constructor accepts the source and an array of
 * records.
 *
 * @param passed write thread.
 * @param array of records.
 */
   public PassRecordEvent(Object source,Array aRecords)
   {
    // Fills the base record array from aRecords instead of adding the Array itself as one element.
    super(source,aRecords);
   }



    /*****************************************************************
     * getEventType - Returns the event type code.
     *
     */
    public static  int getEventType()
    {
        // PassRecordEvent.getEventType() returns 3002. Because the method is static, it is chosen
        // by the class named in the call.
        return MASSLOADER_PASS_RECORD_EVENT_ID ;
    }

}
