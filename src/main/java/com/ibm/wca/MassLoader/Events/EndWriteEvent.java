package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * EndWriteEvent - Event that represents the end of the write for
 * a batch of records.  All record writers who have received the
 * EndWriteEvent must fire this event.
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class EndWriteEvent extends MassLoaderEvent
{
/**.......................................................................
 * EndWriteEvent constructor comment.
 *
 * @param passed write thread.
 */
public EndWriteEvent(Object source)
{
	// Carries only its source. Listener lookup uses the exact class, so a handler registered for
	// the parent class never sees it.
	super(source);
}

}
