package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *
 * EndErrorReportEvent - Event that represents the end of the
 * report process for an error record.
 *
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class EndErrorReportEvent extends MassLoaderEvent
{
/**.......................................................................
 * EndErrorReportEvent constructor comment.
 *
 * @param passed write thread.
 */
public EndErrorReportEvent(Object source)
{
	// Has no fields of its own. It is delivered only to handlers registered for this exact class.
	super(source);
}

}
