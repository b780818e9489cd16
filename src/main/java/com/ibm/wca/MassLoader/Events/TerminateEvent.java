package com.ibm.wca.MassLoader.Events;

/*****
* This class holds the data associated with the
* TerminateEvent.
*/

public class TerminateEvent extends FailEvent
{
	/*****
	* This is the contructor for the TerminateEvent class.
	*/
	public TerminateEvent(Object source)
	{
		// Listeners are found by this exact class, not by FailEvent.
		super(source);
	}
}
