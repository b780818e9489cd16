package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * EndValidateEvent - Event that represents the end of the validate process for
 * a batch of records.  All validators who have received the EndValidateEvent
 * must fire this event.
 *
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class EndValidateEvent extends MassLoaderEvent
{
/**.......................................................................
 * EndValidateEvent constructor comment.
 *
 * @param passed write thread.
 */
public EndValidateEvent(Object source)
{
	// Has no payload. Delivery goes only to handlers that registered for this exact class.
	super(source);
}
}
