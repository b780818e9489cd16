package com.ibm.wca.MassLoader.Events;

/*****
* This class holds the data associated with the
* ValidateFailEvent.
*/

public class ValidateFailEvent extends FailEvent
{
	/*****
	* This is the contructor for the ValidateFailEvent class.
	*/
	public ValidateFailEvent(Object source)
	{
		// Lookup matches this class exactly; registering for FailEvent does not reach it.
		super(source);
	}
}
