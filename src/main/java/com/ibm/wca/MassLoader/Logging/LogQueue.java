/*
 * An unbounded first-in, first-out hand-off from logging threads to the Logger thread, guarded by
 * this object's monitor.
 */
package com.ibm.wca.MassLoader.Logging;

import COM.objectspace.jgl.Array;

public class LogQueue
{
	private volatile Array theList = null;
	
	public LogQueue()
	{
	   theList = new Array();
	}
	
	public synchronized LogEntity get()
	{
		// Blocks until an entry exists; interrupts are swallowed and the wait resumes. A queued
		// null is returned like any other entry, which is how close ends Logger.run.
		while ( theList.size() == 0 )
		{
			try
			{
				wait();
			}
			catch( InterruptedException ie )
			{
			}
		}
		LogEntity result = (LogEntity)theList.remove( 0 );	
		notify();
		return result;
	}
	
	public synchronized void put(final LogEntity nextMessage)
	{
		theList.add( nextMessage );
		notify();
	}
}
