package com.ibm.wca.MassLoader.Events;

/*****
* This class holds the data associated with the
* FormatFailEvent.
*/

public class FormatFailEvent extends FailEvent
{
	/*****
	* This is the contructor for the FormatFailEvent class.
	*/
	public FormatFailEvent(Object source)
	{
		// Listeners are looked up by this class, not by FailEvent.
		super(source);
	}
}
