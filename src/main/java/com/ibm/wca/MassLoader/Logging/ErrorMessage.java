/*
 * Marks a log message as an error. Building one through a public constructor queues it at once by
 * way of LogMessage, and Logger's run loop, seeing this type, sends it to the message logger with
 * severity code 4.
 */
package com.ibm.wca.MassLoader.Logging;

public class ErrorMessage extends LogMessage
{
    public ErrorMessage( final Class theClass,
                        final String theMethod,
                        final String theKey,
                        final String thePropertyFile)
    {
        super(theClass, theMethod, theKey, thePropertyFile);
    }
    
	public ErrorMessage( final Class theClass,
		                  final String theMethod,
		                  final String theKey,
		                  final String thePropertyFile,
		                  final Object[] theArgs)
	{
        super(theClass, theMethod, theKey, thePropertyFile, theArgs);
    }

    /**
     * Uses the no-argument LogMessage constructor, so nothing is queued.
     */
    ErrorMessage()
    {
        super();
    }
}
