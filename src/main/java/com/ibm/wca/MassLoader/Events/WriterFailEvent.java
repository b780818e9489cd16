package com.ibm.wca.MassLoader.Events;

/*****
* This class holds the data associated with the
* WriterFailEvent.
*/

public class WriterFailEvent extends FailEvent
{
	/*****
	* This is the contructor for the WriterFailEvent class.
	*/
	public WriterFailEvent(Object source)
	{
		// Only handlers registered for this exact class receive it.
		super(source);
	}
}
