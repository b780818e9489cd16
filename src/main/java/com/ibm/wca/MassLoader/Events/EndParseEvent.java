package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * EndParseEvent - Event that represents the end of the parsing for
 * a batch of records.  All parse writers who have received the
 * event must fire this event.
 *
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class EndParseEvent extends MassLoaderEvent
{
/**.......................................................................
 * EndParseEvent constructor comment.
 *
 * @param passed write thread.
 */
   public EndParseEvent(Object source)
   {
	// Carries only its source. Listeners must register for this exact class; a parent class
	// registration is not matched.
	super(source);
   }
}
