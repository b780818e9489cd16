package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *<p>
 * EndFormatEvent - Event that represents the end of the format process for
 * a batch of records.  All formatters who have received the EndFormatEvent
 * must fire this event.
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class EndFormatEvent extends MassLoaderEvent
{
/**.......................................................................
 * EndFormatEvent constructor comment.
 *
 * @param passed write thread.
 */
public EndFormatEvent(Object source)
{
	// Carries only its source. Its class alone tells it apart from the other end events when
	// listeners are looked up.
	super(source);
}
}
