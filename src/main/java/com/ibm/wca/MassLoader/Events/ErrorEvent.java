package com.ibm.wca.MassLoader.Events;

import com.ibm.wcm.common.Debug;

/**
 *
 * ErrorEvent - Event that can be fired in a number of cases
 * when one or more records contains errors.
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class ErrorEvent extends MassLoaderEvent
{
    /**
     * The base code is 3000, so this code is 3000 + 10 = 3010.
     */
    public static final int MASSLOADER_ERROR_EVENT_ID = MassLoaderEvent.MASSLOADER_EVENT_ID + 10 ;


    private Record theRecord = null ;

    private String theMessageId = null ;

    private String theMessage = null ;

/*****************************************************************
 * ErrorEvent - constructor.
 *
 * @param Object source.
 * @param Record aRecord.
 * @param String aMessageId.
 * @param String aMessage.
 */
public ErrorEvent(Object source, Record aRecord, String aMessageId,
                                String aMessage)
{
    super(source);

    theRecord = aRecord;
    theMessageId = aMessageId;
    theMessage = aMessage ;

    // Prints a debug marker every time an error event is built.
    Debug.print("----New ErrorEvent----");

}
    public Record getRecord()
    {
        return theRecord ;
    }

    /**
     * Returns the messageId.
     * @return String
     */
    public String getMessageId()
    {
        return theMessageId;
    }

    /**
     * Returns the message.
     * @return String
     */
    public String getMessage()
    {
        return theMessage;
    }


/*****************************************************************
 * getEventType - Returns the event type code.
 *
 */
public static  int getEventType()
{
    // This method is static, so the value depends on the class named in the call and not on the
    // runtime type of an event object.
    return MASSLOADER_ERROR_EVENT_ID ;
}
}
