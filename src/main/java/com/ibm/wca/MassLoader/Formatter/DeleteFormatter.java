/*
 * Turns each incoming table description into a parameterized DELETE statement and broadcasts it as
 * a DeleteFormattedRecordEvent. event() puts TableInfoRecordEvents on a shared queue and starts a
 * single FormatWorker thread the first time one arrives. The worker takes the table name and key
 * column from the first record's attributes and builds the SQL. The first OidRecordEvent or a
 * TerminateEvent queues end elements, joins the worker and sends EndFormatEvent. setDirector must
 * run before the first table event, because the worker is created with the connection it stores.
 */
package com.ibm.wca.MassLoader.Formatter;

import COM.objectspace.jgl.Array;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.DeleteFormattedRecordEvent;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.FormatFailEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.OidRecordEvent;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;
import com.ibm.wca.MassLoader.Events.TableInfoRecordEvent;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;

import java.util.Enumeration;

/**
* This class generates a DELETE statement for each table it receives
*/

public class DeleteFormatter extends Formatter{



	/**
	 * Null until setDirector supplies the director's connection; handed to the worker when it is
	 * created.
	 */
	private DbConnection theConnection = null;
	/**
	 * Holds at most one worker, because event() only starts a thread while this list is empty.
	 */
	private Array theThreads = null;
	private MassLoadEventQueue theQueue = null;
	/**
	 * Set by a TerminateEvent; from then on event() drops every event.
	 */
	private boolean theInTerminateFlag = false;
        private static String thePropertyFileName = 
                         "com.ibm.wca.MassLoader.Formatter.FormatterProperty";
                                           

	/** true until the first OidRecordEvent arrives; that event ends the
	 *  worker threads and sends the EndFormatEvent
	*/
	private boolean theFirstOidFlag = true;
	
	
	
	
	/** constructor, sets up the following:
	 *  registers the events this eventHandler generates
	 *  add the events that this eventHandler can handle
	 *  create the worker thread list and queue
	 */
	public DeleteFormatter() {
		try {
			theThreads = new Array();
			theQueue = new MassLoadEventQueue();
			
			addGeneratedEvents();
			addInterestedEvents();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/** queues each TableInfoRecordEvent for the worker thread, which sends
	 *  DeleteFormattedRecordEvent to any objects interested
	 */
	public void event(MassLoaderEvent event) {
		Object object = null;
		
		// After termination every event type, including unknown ones, is silently ignored.
		if (!theInTerminateFlag) {//if we are in terminate we ignore events
			if (event instanceof TableInfoRecordEvent) {
			     new TraceMessage(this.getClass(), 
				    "event()_DeleteFormatter", "TableInfoRecordEventReceived", 
				    thePropertyFileName, null);
				QueueElement queueElement = new QueueElement(event);
				int qLength = theQueue.getQueueLength();
				int nextQtoGet = qLength + 1;
		                                                 
				// A worker is started only when none exists, so every table event shares one
				// thread and one queue.
				if (theThreads.size() == 0) {
	                   		Thread thread = new FormatWorker(this, theQueue, theConnection);
	                   		theThreads.add(thread);
	                   		thread.start();
				}
				theQueue.put(queueElement);
			} // end TableInfoRecordEvent
			
			else if (event instanceof OidRecordEvent) {   // InterestedEvent
				// Only the first OidRecordEvent shuts the worker down; later ones match this
				// branch but do nothing.
				if (theFirstOidFlag == true) {
					theFirstOidFlag = false; 
				    new TraceMessage(this.getClass(), 
				    "event()_DeleteFormatter", "FirstOidEventReceived", 
				    thePropertyFileName, null);
					int size = theThreads.size();
					
	             			// Queues one end element per thread behind the pending tables, so each
	             			// is formatted before its worker stops. With no table events the list
	             			// is empty: nothing is queued, nothing is joined, and EndFormatEvent
	             			// is still sent.
	             			for (int i = 0; i < size; i++) {
						theQueue.put(new QueueElement(null));
					}
	
					boolean done = false; 
					Enumeration listOfThreads = theThreads.elements();
					// Repeats the joins until they finish without an InterruptedException, so
					// EndFormatEvent goes out only after the worker has stopped.
					do {
						try {
							while (listOfThreads.hasMoreElements()) {
								((Thread)listOfThreads.nextElement()).join();
							}
							done = true;
						}
						catch (InterruptedException ex) {
						}
					} while (!done);
	
					new TraceMessage(this.getClass(), 
				   	"event()_DeleteFormatter", "SendingEndDeleteFormat", 
				   	thePropertyFileName, null);
					
					if (!theInTerminateFlag)
						MassLoaderEventHandler.notifyListners(new EndFormatEvent(this));
					return;
				}
			}
			else if (event instanceof TerminateEvent) {
			    theInTerminateFlag = true;
			    // Drops tables not yet taken by the worker, so no further DELETE statements are
			    // produced for them.
			    theQueue.clear();
			    new TraceMessage(this.getClass(),
			    "event()_DeleteFormatter", "TerminateReceived",
			    thePropertyFileName, null);
			    // One end element per thread, as in the OidRecordEvent branch; without them the
			    // join below would wait on a worker still blocked on the queue.
			    for (int i = 0; i < theThreads.size(); i++) {
			        System.out.println("    Ending thread[" + i +"]..."); 
			        theQueue.put(new QueueElement(null));
                            }
                             /*  FormatWorkers will now shut down  */
			    boolean finished = false;
			    Enumeration listOfThreads = theThreads.elements();
			    do {
			        try {  //loops through
					while(listOfThreads.hasMoreElements()){
						((Thread)listOfThreads.nextElement()).join();
					}
					finished = true;
				} catch (InterruptedException ex) {
				}
			    }while (finished == false);
			    new TraceMessage(this.getClass(),
			    "event()_DeleteFormatter", "SendingEndFormat", 
			    thePropertyFileName, null);
			    /*  Notify listeners */
			    MassLoaderEventHandler.notifyListners(new EndFormatEvent(this));	
			} 
			else {
				//log error, then use formatFailEvent
                new ErrorMessage(this.getClass(),
                "event()_DeleteFormatter", "UnknownEventType", 
				thePropertyFileName, 
				new Object[] {event.getClass().getName()});
				   
				// An unexpected event type is logged and reported with FormatFailEvent, but the
				// formatter keeps running.
				MassLoaderEventHandler.notifyListners(new FormatFailEvent(this));
			}    
		
		}	
	}
	
		/** set director, only applied while the thread list does not exist */
	public void setDirector(MassLoadDirector director){
		// Once a worker exists, later directors are ignored and the worker keeps the connection it
		// was given. The null check covers a constructor that failed before the list was created.
		if (theThreads == null || theThreads.size() == 0) {
			super.setDirector(director);
			theConnection = director.getEnvironment().getConnection();
		}
		
	}
	
/** 
	 *	prepare of interested events
	 */
	protected void addInterestedEvents() throws Exception {
		// Each Class object is loaded on first use and cached in the static fields below; a
		// missing class surfaces as NoClassDefFoundError from loadClass.
		super.addInterestedEvent(tableInfoRecordEventClass == null ? (tableInfoRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.TableInfoRecordEvent")) : tableInfoRecordEventClass);
		super.addInterestedEvent(oidRecordEventClass == null ? (oidRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.OidRecordEvent")) : oidRecordEventClass);
		super.addInterestedEvent(terminateEventClass == null ? (terminateEventClass = loadClass("com.ibm.wca.MassLoader.Events.TerminateEvent")) : terminateEventClass);
	}
	
	
	/** 
	 *	prepare of generated events
	 */
	protected void addGeneratedEvents() throws Exception {
		// Registers the three event types this formatter can emit: the statement event, the end
		// event and the failure event.
		super.addGeneratedEvent(deleteFormattedRecordEventClass == null ? (deleteFormattedRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.DeleteFormattedRecordEvent")) : deleteFormattedRecordEventClass);
		super.addGeneratedEvent(endFormatEventClass == null ? (endFormatEventClass = loadClass("com.ibm.wca.MassLoader.Events.EndFormatEvent")) : endFormatEventClass);
		super.addGeneratedEvent(formatFailEventClass == null ? (formatFailEventClass = loadClass("com.ibm.wca.MassLoader.Events.FormatFailEvent")) : formatFailEventClass);
	}
	/**
	 * Static, so the loaded Class objects are shared by every DeleteFormatter instance.
	 */
	static Class tableInfoRecordEventClass = null;
	static Class oidRecordEventClass = null;
	static Class terminateEventClass = null;
	static Class deleteFormattedRecordEventClass = null;
	static Class endFormatEventClass = null;
	static Class formatFailEventClass = null;

	/**
	 *	load the class
	 */
	static Class loadClass(String className) {
		try {
			return (Class.forName(className));
		} catch (ClassNotFoundException e) {
			// Rethrows as an Error, so the registration methods never see a checked
			// ClassNotFoundException.
			throw (new NoClassDefFoundError(e.getMessage()));
		}
	}
	
    	/** worker thread for formatting a row (Delete statement pointing to
	 *  entry to delete) */
    	private static class FormatWorker extends Thread {
        	private MassLoadEventQueue theEventQueue;
        	private DbConnection theConnection;
        	private final DeleteFormatter formatter;
        	/** creates with a reference to a queue */
        	public FormatWorker(DeleteFormatter formatter, MassLoadEventQueue queue,
                            DbConnection connection){
            		this.formatter = formatter;
            		theEventQueue = queue;
            		theConnection = connection;
        	}
			
		public void run() {
		           
		    new TraceMessage(this.getClass(),
		    "run()_FormatWorker_DeleteFormatter",       
		    "FormatWorkerOperating",       
		    thePropertyFileName, null);

					/*  get a TableInfoRecordEvent from queue  */
	               	QueueElement queElement;
				// Blocks on the shared queue and stops at the first end element, which is queued
				// only during shutdown.
				while(!(queElement = theEventQueue.get()).isEndQueue()){
	                  /*  get the Table Name and key column for the where clause */
		            TableInfoRecordEvent tableInfoRecordEvent = 
	                           (TableInfoRecordEvent) queElement.getValue();
		            Array records = tableInfoRecordEvent.getRecords(); 
				// Only the first record is read; any other records in the event are not used.
				Record record = (Record)records.at(0);
				/* set Table and PK from getValue from RecordAttributes  */
				RecordAttributes recordAttributes = record.getAttributes();
				// Attribute 0 is the table name and attribute 1 the key column. For example,
				// ORDERS and ORDER_ID give "DELETE FROM ORDERS WHERE ORDER_ID=?".
				String tableName = recordAttributes.getValue(0);
				String tablePk = recordAttributes.getValue(1);
				
				String deleteSqlStatement = "DELETE FROM " + 
				                               tableName + " WHERE " + 
				                               tablePk   + "=?"; 
		            new TraceMessage(this.getClass(),
		            "run()_FormatWorker_DeleteFormatter",       
		            "SendingDeleteFormattedRecordEvent",     
		            thePropertyFileName, new Object[] {deleteSqlStatement} );
                                  
                 		// The event names the worker thread as its source and carries the record
                 		// with the statement.
                 		MassLoaderEventHandler.notifyListners(new DeleteFormattedRecordEvent
				                                       (this, record, deleteSqlStatement));
                        
			}
		}
	}

}//end of DeleteFormatter
