package com.ibm.wca.MassLoader.Events;

/**
 * The QueueElement object allows a null value to be
 * put in a queue; a null value marks the end of the queue.
 * @see MassLoadEventQueue
 */
public class QueueElement
{
	private MassLoaderEvent theValue = null;

/**.......................................................................
 * QueueElement constructor accepts the event to hold.
 *
 * @param the event, or null to mark the end of the queue.
 */
   public QueueElement(MassLoaderEvent aValue)
   {
	theValue = aValue;
   }
	public boolean isEndQueue(){
		// A null event marks the end of the queue, so a real event can never be null. Test this
		// before using getValue.
		return (theValue == null);
	}
	public MassLoaderEvent getValue(){
		return theValue;
	}
  }
