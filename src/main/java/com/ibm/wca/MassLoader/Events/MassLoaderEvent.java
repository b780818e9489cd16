package com.ibm.wca.MassLoader.Events;

import java.util.EventObject;

/**
 *
 * MassLoaderEvent - base class of the mass loader events.
 *
 */
public class MassLoaderEvent extends EventObject
{
    private int theEventID;

	public final static int MASSLOADER_EVENT_ID            = 3000 ;
/**.......................................................................
 * MassLoaderEvent constructor comment.
 */
public MassLoaderEvent(Object source)
{
    super(source);
}
/**.......................................................................
 * getEventType returns the type of the event.
 */
public static int getEventType()
{
    // This method is static, so a subclass's getEventType hides it rather than overriding it.
    // Which value you get depends on the class named in the call.
    return MASSLOADER_EVENT_ID ;
}

}
