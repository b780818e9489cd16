/*
 * Deletes rows by generated invalidation id, with the SQL coming from DeleteFormattedRecordEvents
 * and the ids from OidRecordEvents. Each distinct delete string is prepared once and cached in a
 * map that the event handler shares with a background WriteWorker. Ids are queued for that worker,
 * and it tries each cached statement on an id until one removes a row. EndFormatEvent starts the
 * worker. EndParseEvent or TerminateEvent stops it with an end marker and then reports
 * EndWriteEvent. setDirector must run before any event arrives, because it creates the connection
 * and the worker.
 */
package com.ibm.wca.MassLoader.Writer;

import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.DeleteFormattedRecordEvent;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.EndParseEvent;
import com.ibm.wca.MassLoader.Events.EndWriteEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.OidRecordEvent;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordEvent;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Events.WriterFailEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

public class DeleteWriter extends com.ibm.wca.MassLoader.Writer.Writer {


	private MassLoadEventQueue theQueue = null;
	private WriteWorker theWorker = null;
	/**
	 * Set once by TerminateEvent and never cleared, so every later event is ignored.
	 */
	private boolean theTerminate = false;
	private DbConnection theConnection = null;
	/**
	 * Maps delete SQL text to its PreparedStatement; filled by event() and read by the worker
	 * thread.
	 */
	private HashMap theSqlMap = null;

	// variables required for logging
	private static String thePropertyFileName =
		"com.ibm.wca.MassLoader.Writer.WriterProperty";

	/**
	 * Create a new Writer.
	 */
	public DeleteWriter() {
		super();
		// Registration happens in the constructor, so the sets of generated and interested events
		// are fixed before a director is attached.
		addGeneratedEvents();
		addInterestedEvents();
		this.theQueue = new MassLoadEventQueue();
		this.theSqlMap = new HashMap();
	}

	/**
	 * associate this writer with a director
	 */
	public void setDirector(MassLoadDirector director) {
		super.setDirector(director);

		theConnection = getDirector().getEnvironment().getConnection();
		// The worker gets the same queue and statement map as this writer, and its constructor
		// switches the connection to auto-commit, so the connection must be fetched first.
		theWorker = new WriteWorker(this, theQueue, theConnection, theSqlMap);
	}

	/**
	 * Accept all the event objects
	 */
	public void event(MassLoaderEvent event) {
		if (theTerminate == false) {
			if (event instanceof DeleteFormattedRecordEvent) {
				DeleteFormattedRecordEvent dfre =
					(DeleteFormattedRecordEvent) event;
				final String deleteString = dfre.getDeleteString();
				// A repeated delete string finds its cached statement and prepares nothing new. If
				// preparing fails, nothing is stored, so the next event with that string tries
				// again.
				Object tmpPrepStmt = theSqlMap.get(deleteString);
				PreparedStatement prepStmt = null;
				/*
				 * for each delete to be performed check to see if there is an
				 * existing prepared statement for that command if so reuse it,
				 * if not create a new one...
				 */
				if (tmpPrepStmt == null) {
					try {
						new TraceMessage(
							DeleteWriter.this.getClass(),
							"event()_DeleteWriter",
							"NewDeletePrepareStatement",
							thePropertyFileName,
							new Object[] { deleteString });
						// When preparing throws, the string stays out of the map and a
						// WriterFailEvent is sent, but event processing carries on.
						prepStmt =
							theConnection
									.getConnection()
									.prepareStatement(
								deleteString);
						theSqlMap.put(deleteString, prepStmt);
					} catch (Exception ie) {
						new ErrorMessage(
							DeleteWriter.this.getClass(),
							"event()_DeleteWriter",
							"Exception",
							thePropertyFileName,
							new Object[] { ie.getMessage()});
						ie.printStackTrace();
						MassLoaderEventHandler.notifyListners(
							new WriterFailEvent(this));
					}
				} else {
					new TraceMessage(
						DeleteWriter.this.getClass(),
						"event()_DeleteWriter",
						"ExistingPrepStatement",
						thePropertyFileName);
				}
			}

			// the gen invalidation ids are queued for the worker as they arrive
			else if (event instanceof OidRecordEvent) {
				QueueElement qe = new QueueElement(event);
				// Ids are only queued here; no delete runs until the worker has been started by
				// EndFormatEvent.
				theQueue.put(qe);
			}
			// when recieved we know that the prepared statement(s) are ready
			// and can start the worker stream
			else if (event instanceof EndFormatEvent) {
				// Starting the worker only after formatting ends means every delete statement is
				// already in the map before the first id is tried.
				theWorker.start();

			}
			// when received we write all the remaining entries in the theQueue
			// and then fire the end write event.
			else if (event instanceof EndParseEvent) {
				QueueElement qe = new QueueElement(null);
				//Wait for the queue to empty
				while (theQueue.getQueueLength() != 0) {
					try {
						Thread.currentThread().sleep(2);
					} catch (Exception e) {
					}
				}

				// The element wrapping null is the marker that ends the worker's loop through
				// isEndQueue.
				theQueue.put(qe);

				try {
					theWorker.join();
				} catch (Exception ie) {
				}

				// Skipped when terminate was set in the meantime, because the terminate branch
				// sends its own EndWriteEvent.
				if (theTerminate == false) {
					MassLoaderEventHandler.notifyListners(
						new EndWriteEvent(this));
				}
			}
			// recieve the terminate event,
			else if (event instanceof TerminateEvent) {
				theTerminate = true;
				QueueElement qe = new QueueElement(null);
				theQueue.put(qe);
				try {
					// The wait is bounded so that terminating goes ahead even if the worker is
					// stuck on a statement. EndWriteEvent then goes straight to the director
					// rather than through the listeners.
					theWorker.join(MassLoadEnv.DEFAULT_TIMEOUT); //30 seconds
				} catch (Exception ie) {
				}

				getDirector().event(new EndWriteEvent(this));

			}
		}
	} //end of event

	/**
	 * This method should be used to add all the events that are interested in.
	 */
	protected void addInterestedEvents() {
		// Each event Class is looked up by name only the first time and then cached in a static
		// field shared by all instances.
		addInterestedEvent(
			DeleteWriter.deleteFormattedRecordEventClass == null
				? DeleteWriter.deleteFormattedRecordEventClass =
					DeleteWriter.classForName(
						"com.ibm.wca.MassLoader.Events.DeleteFormattedRecordEvent")
				: DeleteWriter.deleteFormattedRecordEventClass);

		addInterestedEvent(
			DeleteWriter.oidRecordEventClass == null
				? DeleteWriter.oidRecordEventClass =
					DeleteWriter.classForName(
						"com.ibm.wca.MassLoader.Events.OidRecordEvent")
				: DeleteWriter.oidRecordEventClass);

		addInterestedEvent(
			DeleteWriter.endFormatEventClass == null
				? DeleteWriter.endFormatEventClass =
					DeleteWriter.classForName(
						"com.ibm.wca.MassLoader.Events.EndFormatEvent")
				: DeleteWriter.endFormatEventClass);
		addInterestedEvent(
			DeleteWriter.endParseEventClass == null
				? DeleteWriter.endParseEventClass =
					DeleteWriter.classForName(
						"com.ibm.wca.MassLoader.Events.EndParseEvent")
				: DeleteWriter.endParseEventClass);
		addInterestedEvent(
			DeleteWriter.terminateEventClass == null
				? DeleteWriter.terminateEventClass =
					DeleteWriter.classForName(
						"com.ibm.wca.MassLoader.Events.TerminateEvent")
				: DeleteWriter.terminateEventClass);
	}

	/**
	 * This method should be used to add all the events that are generated.
	 */
	protected void addGeneratedEvents() {
		addGeneratedEvent(
			DeleteWriter.endWriteEventClass == null
				? DeleteWriter.endWriteEventClass =
					DeleteWriter.classForName(
						"com.ibm.wca.MassLoader.Events.EndWriteEvent")
				: DeleteWriter.endWriteEventClass);
		addGeneratedEvent(
			DeleteWriter.writerFailEventClass == null
				? DeleteWriter.writerFailEventClass =
					DeleteWriter.classForName(
						"com.ibm.wca.MassLoader.Events.WriterFailEvent")
				: DeleteWriter.writerFailEventClass);
	}

	/**
	 * Load a class by name, turning a missing class into a NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			// A missing class becomes an Error rather than a checked exception, so the
			// registration calls need no try block.
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Worker thread that runs the prepared delete statements for each queued id.
	 */
	private static class WriteWorker extends Thread {

		private DbConnection theConnection = null;
		private MassLoadEventQueue theQueue = null;
		private HashMap theDeleteMap = null;

		private final DeleteWriter outerWriter;

		public WriteWorker(
			DeleteWriter outerWriter,
			MassLoadEventQueue queue,
			DbConnection conn,
			HashMap delMap) {
			super();
			this.outerWriter = outerWriter;
			theConnection = null;
			theQueue = null;
			theDeleteMap = null;
			theQueue = queue;
			theConnection = conn;
			theDeleteMap = delMap;
			// With auto-commit on, each executeUpdate is committed by itself; the worker never
			// calls commit.
			setAutoCommit();
		}

		/**
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			QueueElement qe = null;
			Object tmpPrepStatement = null;
			int deleteRowCount = 0;

			// Runs until the end marker is taken, handling one queued id per pass.
			while (true) {

				qe = theQueue.get();

				if (qe.isEndQueue()) {
					break;
				}

				RecordEvent re = (com.ibm.wca.MassLoader.Events.OidRecordEvent) qe.getValue();				
				boolean caDeleteSuccess = false;
				Enumeration prepStatements = theDeleteMap.elements();
				tmpPrepStatement = null;
				PreparedStatement currPrepStmt = null;
				// Keys and values are walked side by side, so delSql names the statement being
				// run, provided both enumerations visit the map in the same order.
				Enumeration delStatements = theDeleteMap.keys();

				// The id is the first attribute of the first record in the event, and it is bound
				// as the only parameter of every delete.
				String gen_invalidation_id =
					((Record) re.getRecords().at(0))
						.getAttributes()
						.getValue(0);
						
				// try each delete statement until one removes a row
				while (prepStatements.hasMoreElements()
					&& caDeleteSuccess == false) {
					tmpPrepStatement = prepStatements.nextElement();
					currPrepStmt = (PreparedStatement) tmpPrepStatement;
					String delSql = (String) delStatements.nextElement();
					try {
						currPrepStmt.setObject(1, gen_invalidation_id);
						deleteRowCount = currPrepStmt.executeUpdate();

						if (deleteRowCount == 0) {
							// "caDeleteFailed" is logged once, and only when the last statement
							// also removed nothing. For example, with three statements returning
							// 0, 0 and 0, the first two pass silently and the third logs it.
							if (!prepStatements.hasMoreElements()) {
								new ErrorMessage(
									DeleteWriter.WriteWorker.this.getClass(),
									"run()_WriteWorker_DeleteWriter",
									"caDeleteFailed",
									thePropertyFileName,
									new Object[] { gen_invalidation_id });
							}

						} else {
							// The first statement that deletes at least one row ends the search,
							// so the remaining statements are never run for this id.
							caDeleteSuccess = true;
							new TraceMessage(
								DeleteWriter.WriteWorker.this.getClass(),
								"run()_WriteWorker_DeleteWriter",
								"caDeleteSuccess",
								thePropertyFileName,
								new Object[] {
									gen_invalidation_id,
									delSql});
						}

					} catch (SQLException se) {
						Integer iValue = new Integer(se.getErrorCode());
						new ErrorMessage(
							DeleteWriter.WriteWorker.this.getClass(),
							"run()_WriteWorker_DeleteWriter",
							"SQLException",
							thePropertyFileName,
							new Object[] {
								se.getMessage(),
								iValue,
								se.getSQLState()});
						MassLoaderEventHandler.notifyListners(
							new WriterFailEvent(outerWriter));
						// The failure is reported and the remaining statements are skipped for
						// this id, but the outer loop goes on to the next queued id.
						break;
					} catch (Exception ie) {
						new ErrorMessage(
							DeleteWriter.WriteWorker.this.getClass(),
							"run()_WriteWorker_DeleteWriter",
							"Exception",
							thePropertyFileName,
							new Object[] { ie.getMessage()});
						ie.printStackTrace();
						MassLoaderEventHandler.notifyListners(
							new WriterFailEvent(outerWriter));
						break;
					}
				}
			}
		}

		private void setAutoCommit() {
			try {
				theConnection.getConnection().setAutoCommit(true);
			} catch (Exception ie) {
				// A failure here is only printed; construction still completes and deletes run
				// with whatever commit mode the connection already had.
				ie.printStackTrace();
			}
		}

	}

	/**
	 * Cached event classes used when registering events
	 */
	static Class deleteFormattedRecordEventClass;
	/**
	 * Cached classes for the events this writer consumes and emits; each stays null until its add
	 * method first loads it.
	 */
	static Class oidRecordEventClass;
	static Class endFormatEventClass;
	static Class endParseEventClass;
	static Class terminateEventClass;
	static Class endWriteEventClass;
	static Class writerFailEventClass;

}
