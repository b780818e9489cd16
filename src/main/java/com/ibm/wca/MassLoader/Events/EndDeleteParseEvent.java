package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * EndDeleteParseEvent - Event that represents the end of the delete
 * parsing for a batch of records.
 *
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class EndDeleteParseEvent extends MassLoaderEvent
{
/**.......................................................................
 * EndDeleteParseEvent constructor comment.
 *
 * @param passed write thread.
 */
   public EndDeleteParseEvent(Object source)
   {
	// Carries only its source. Listeners are found by this exact class, so registering for the
	// parent class does not reach it.
	super(source);
   }
}
