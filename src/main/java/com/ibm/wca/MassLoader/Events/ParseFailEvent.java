package com.ibm.wca.MassLoader.Events;

/*****
* This class holds the data associated with the
* ParseFailEvent.
*/

public class ParseFailEvent extends FailEvent
{
	/*****
	* This is the contructor for the ParseFailEvent class.
	*/
	public ParseFailEvent(Object source)
	{
		// Listeners are matched against this exact class, not against FailEvent.
		super(source);
	}
}
