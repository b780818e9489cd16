/*
 * Makes construction itself the act of logging. Each public constructor fills the fields and then
 * hands the instance to Logger.queue, so the logging thread may read it from that point on.
 */
package com.ibm.wca.MassLoader.Logging;

public class LogMessage extends LogEntity
{
	public LogMessage(final Class theClass,   final String theMethod,
					  final String  theKey, final String thePropertyFile)
	{
        super(theClass, theMethod, theKey, thePropertyFile);
        Logger.queue(this);
	}
	
	public LogMessage( final Class theClass,
                  	   final String theMethod,
                  	   final String theKey,
                  	   final String thePropertyFile,
                  	   final Object[] theArgs)
	{
        super(theClass, theMethod, theKey, thePropertyFile, theArgs);
        Logger.queue(this);
	}
	
	LogMessage()
	{
	   // Unlike the other constructors, this one does not queue anything.
	   super();
	}
}
