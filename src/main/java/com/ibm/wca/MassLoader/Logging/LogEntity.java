/*
 * Holds one log request: the calling class, method name, message key, property file and optional
 * arguments. These sit in public fields that Logger reads directly when it forwards the entry.
 * Subclasses decide how the entry is routed.
 */
package com.ibm.wca.MassLoader.Logging;

public class LogEntity 
{
    public Class  theClass		   = null;
    public String theMethod		   = null;
    public String theKey	       = null;
    public String thePropertyFile  = null;
    public Object[] theArgs        = null;
		
    public LogEntity( final Class theClass,
	           	      final String theMethod,
	           	      final String theKey,
	                  final String thePropertyFile)
    {
       this.theClass     	  = theClass;
       this.theMethod    	  = theMethod;
       this.theKey 			  = theKey;
       this.thePropertyFile   = thePropertyFile;
       return;
    }
    
    public LogEntity( final Class theClass,
		              final String theMethod,
		              final String theKey,
		              final String thePropertyFile,
		              final Object[] theArgs)
    {
        this(theClass, theMethod, theKey, thePropertyFile);

        // Copies the argument references into a new array, so later changes to the caller's array
        // leave this entity unchanged. A null array leaves theArgs null.
        if ( theArgs != null )
        {
           this.theArgs = new Object[theArgs.length];
           for( int i = 0; i < theArgs.length; i++ )
           {
              this.theArgs[i] = theArgs[i];
           }
        }
    }

    LogEntity()
    {
       super();
    }
}
