/*
 * The first Logger constructed creates the shared static queue and the message and trace loggers
 * named "MassLoader". The static queue methods depend on that having happened. Producers call
 * queue, mostly through LogMessage constructors, and this thread's run drains the queue and
 * dispatches each entity by its type. close enqueues null; when run takes it, run stops both
 * loggers and clears those statics, so a later Logger creates fresh ones. Record entities go to
 * handlers registered with addHandler, kept in a map keyed by class name that survives this reset.
 */
package com.ibm.wca.MassLoader.Logging;

import COM.objectspace.jgl.HashMap;

import com.ibm.logging.ILogger;
import com.ibm.logging.MessageLogger;
import com.ibm.logging.TraceLogger;
import com.ibm.wca.logging.WCALoggerFactory;

//-------------------------------------------------------------------
//  Class: Logger extends Thread
//
//  Overview: consumes queued log entities and forwards them to the
//            message/trace loggers or to a registered handler
//-------------------------------------------------------------------
public class Logger extends Thread
{
	private static LogQueue theLogQueue = null;	
	private static MessageLogger theMessageLogger = null;
	private static TraceLogger theTraceLogger = null;
    private static HashMap theHandlerMap = null;

    public Logger() throws Exception
    {	
       // Fills only statics that are still null, so a second Logger built while the first is
       // active reuses the same queue and loggers.
       if ( theLogQueue == null )
       {
          theLogQueue     = new LogQueue();
          theMessageLogger = WCALoggerFactory.getMessageLoggerInstance("MassLoader");
          theTraceLogger = WCALoggerFactory.getTraceLoggerInstance("MassLoader");
       }
        
       if ( theHandlerMap == null )
       {
          theHandlerMap = new HashMap();
       }
    }

    public static void queue(LogMessage nextMessage)
    {
        // Every overload adds to the same queue. theLogQueue is null before the first Logger is
        // built and after run finishes, so calls must fall between those two points.
        theLogQueue.put(nextMessage);
    }
    
    public static void queue(TraceMessage nextMessage)
    {
        theLogQueue.put(nextMessage);
    }
    
    public static void queue(ProgressMessage nextMessage)
    {
        theLogQueue.put(nextMessage);
    }
    
    public static void queue(RecordMessage nextMessage)
    {
        theLogQueue.put(nextMessage);
    }
    
    public static void queue(LogEntity nextMessage)
    {
        theLogQueue.put(nextMessage);
    }

    public void close()
	{
		// Enqueues null as an end marker. Entries queued before it are still processed, because
		// the queue is first-in, first-out.
		theLogQueue.put(null);
	}
	
	
	/**
	 * These Class objects are loaded by name on first use and then cached for later dispatches.
	 */
	static Class logMessageClass      = null;
	static Class infoMessageClass     = null;
	static Class warnMessageClass     = null;
	static Class errorMessageClass    = null;
	static Class traceMessageClass    = null;
	static Class progressMessageClass = null;
	static Class recordMessageClass   = null;
	public void run()
	{
		LogEntity nextEntity = null;
       
		// Loops until it takes the null marker put there by close.
		while ( (nextEntity = theLogQueue.get()) != null )
        {
			String type = null;
			ILogger logger = null;
			long sevCode = 0L;
			int isRecordMessage = 0;
			
		    // The checks run in order and the first match wins, so an entity that is a LogMessage
		    // is never tested against the trace, progress or record types.
		    if ( (logMessageClass != null ? logMessageClass :
								  (logMessageClass = loadClass( "com.ibm.wca.MassLoader.Logging.LogMessage" )))
							.isInstance(nextEntity))
			{
				logger = theMessageLogger;
				// A LogMessage that is none of the three subclasses keeps sevCode 0.
				if ( (infoMessageClass != null ? infoMessageClass :
									 (infoMessageClass = loadClass( "com.ibm.wca.MassLoader.Logging.InfoMessage" ))
								    ).isInstance(nextEntity) )
				{
					type = "INFO : ";
					sevCode = 1L;
				}
		   
				else if ( (warnMessageClass != null ? warnMessageClass :
									  (warnMessageClass = loadClass( "com.ibm.wca.MassLoader.Logging.WarnMessage" ))
					              ).isInstance(nextEntity))  
				{
					type = "WARN : ";
					sevCode = 2L;
				}
			   
				else if ( (errorMessageClass != null ? errorMessageClass :
									            (errorMessageClass = loadClass( "com.ibm.wca.MassLoader.Logging.ErrorMessage" ))
								           ).isInstance(nextEntity))
				{
					type = "ERROR: ";
					sevCode = 4L;
				}
		   }
		   
		   else if ( (traceMessageClass != null ? traceMessageClass :
								     (traceMessageClass = loadClass( "com.ibm.wca.MassLoader.Logging.TraceMessage" ))
						           ).isInstance(nextEntity)) 
		   {
			  type   = "TRACE: ";
			  logger = theTraceLogger;
			  sevCode = 16384L;
		   }
		   
		   else if ( (progressMessageClass != null ? progressMessageClass :
								          (progressMessageClass = loadClass( "com.ibm.wca.MassLoader.Logging.ProgressMessage" ))
						                ).isInstance(nextEntity))									
		   {
			  type = "PROGR: ";								
		   }
		   
		   else if ( (recordMessageClass != null ? recordMessageClass :
								     (recordMessageClass = loadClass( "com.ibm.wca.MassLoader.Logging.RecordMessage" ))
						            ).isInstance(nextEntity))
		   {
			  isRecordMessage = 1;
			
		   }
		   
		   if ( isRecordMessage == 1 )
		   {
			  // Handlers are looked up by the entity's exact runtime class name, so a handler
			  // registered for a superclass is not found. With no handler, the record is dropped.
			  BaseEntityLogger theRecordLogger = getLogger(nextEntity.getClass());
			  if ( theRecordLogger != null )
			  {
		         theRecordLogger.msg(nextEntity);
			  }
		   }
		   
		   else if ( nextEntity.theClass != null ) 
		   {
			  // Entities whose theClass is null are not forwarded. The severity code, class,
			  // method, key, property file and arguments go to whichever ILogger was chosen above.
			  logger.msg(sevCode,	
				                 nextEntity.theClass,
				                 nextEntity.theMethod,
				                 nextEntity.theKey,
                                 nextEntity.thePropertyFile,
				                 nextEntity.theArgs);
		   }
		   
        }
		
		// Reached only after the end marker. A failure while stopping either logger is printed,
		// and the statics are cleared regardless.
		try
		{
		   WCALoggerFactory.stopLogger(theMessageLogger);
		   WCALoggerFactory.stopLogger(theTraceLogger);
		}
		catch( Exception e )
		{
		   e.printStackTrace();
		}
		
		theLogQueue     = null;
		theMessageLogger = null;
		theTraceLogger  = null;
	}
	
	public void addHandler( final BaseEntityLogger theHandler, final Class theEntityClass)
	{
		// Keys the handler by the class's name, the same key that getLogger(Class) and the record
		// path in run use.
		theHandlerMap.put(theEntityClass.getName(), theHandler);
	}
	
	public BaseEntityLogger getLogger( final Class claz )
	{
       return (BaseEntityLogger)theHandlerMap.get(claz.getName());
	}
	
	public BaseEntityLogger getLogger( final String cl )
	{
		return (BaseEntityLogger)theHandlerMap.get(cl);
	}
	
	static Class loadClass( final String theClass )
    {
        // Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the
        // callers in run need no try block. A missing class would therefore end the logging
        // thread.
        try
	    {
           return Class.forName( theClass );
	    }
        catch( ClassNotFoundException ex )
	    {
           throw new NoClassDefFoundError( ex.getMessage() );
	    }
    }   
}
