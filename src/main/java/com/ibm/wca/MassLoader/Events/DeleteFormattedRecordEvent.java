package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *<p>
 * DeleteFormattedRecordEvent - Event that represents a formatted
 * record for deleting.
 *
 * @see com.ibm.wca.MassLoader.Events.FormattedRecordEvent;
 */
public class DeleteFormattedRecordEvent extends RecordEvent
{
	/**
	 * Holds the delete string exactly as passed in, including null.
	 */
	private String	theDeleteString = null;
	private int     thePassCount = 0;

/**.......................................................................
 * DeleteFormattedRecordEvent constructor accepts the source, the record
 * and its delete string.
 *
 * @param passed write thread.
 * @param passed delete string.
 */
public DeleteFormattedRecordEvent(Object source,Record aRecord,
                                String aDeleteString)
{
    super(source,aRecord);

    theDeleteString = aDeleteString;
}

/**.......................................................................
 * retrieve the delete string for this record.
 *
 * @param return delete string.
 */
public String getDeleteString()
{
	return theDeleteString;
}

       /**
        * Adds one and returns the new total, so the first call returns 1. The count belongs to
        * this event alone.
        */
       public int updatePassCount()
       {
           ++thePassCount ;

           return thePassCount ;
       }
}
