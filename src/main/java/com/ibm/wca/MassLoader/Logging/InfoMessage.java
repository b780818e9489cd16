/*
 * Marks a log message as informational. Each public constructor queues the message immediately
 * through LogMessage, and Logger.run, matching this type, sends it to the message logger with
 * severity code 1.
 */
package com.ibm.wca.MassLoader.Logging;

public class InfoMessage extends LogMessage
{
	public InfoMessage( final Class theClass,
	  	                 final String theMethod,
	  	                 final String theKey,
	  	                 final String thePropertyFile)
	{
        super(theClass, theMethod, theKey, thePropertyFile);
	}
	
	public InfoMessage( final Class theClass,
	  	                 final String theMethod,
	  	                 final String theKey,
	  	                 final String thePropertyFile,
	  	                 final Object[] theArgs)
	{
	    super(theClass, theMethod, theKey, thePropertyFile, theArgs);
	}
	
	InfoMessage()
	{
	    super();
	}
}
