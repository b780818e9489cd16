/*
 * Declares the callback that Logger calls with each record entity it routes to a registered
 * handler.
 */
package com.ibm.wca.MassLoader.Logging;

public interface BaseEntityLogger 
{
	void msg( LogEntity nextEntity );
}
