package com.ibm.wca.MassLoader.Events;

/*****
* This event class should be extended
* by event classes that need to terminate the current algorithm
*  This is required so that other components could listen and know
* if this event will be generated.
*/

public abstract class FailEvent  extends MassLoaderEvent
{
	/*****
	* This is the contructor for the FailEvent class.
	*/
	public FailEvent(Object source)
	{
		// This class is abstract, so only its subclasses can be created. Listeners have to
		// register for each subclass class, because lookup uses the exact class.
		super(source);
	}

}
