package com.ibm.wca.MassLoader.Writer;

import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.EndWriteEvent;
import com.ibm.wca.MassLoader.Events.ErrorEvent;
import com.ibm.wca.MassLoader.Events.JDBCFormattedRecordEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Events.WriterFailEvent;
import com.ibm.wca.MassLoader.Formatter.WCMDataObject;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.RecordMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The writer of the JDBC methods (sqlimport, delete): it runs the
 * statements the JDBCFormatter built for each record on the shared
 * connection, commits every commit count records, and tells the
 * PASync logger about each record it wrote.
 */
public class JDBCWriter extends com.ibm.wca.MassLoader.Writer.Writer {

	private DbConnection theConnection = null;
	private HashMap theStatementMap = null;
	private boolean theTerminate = false;
	private int theUncommittedCount = 0;

	// variables required for logging
	private static String thePropertyFileName =
		"com.ibm.wca.MassLoader.Writer.WriterProperty";

	/**
	 * Create a new Writer.
	 */
	public JDBCWriter() {
		super();
		addGeneratedEvents();
		addInterestedEvents();
		this.theStatementMap = new HashMap();
	}

	/**
	 * associate this writer with a director
	 */
	public void setDirector(MassLoadDirector director) {
		super.setDirector(director);

		theConnection = getDirector().getEnvironment().getConnection();
		try {
			theConnection.getConnection().setAutoCommit(false);
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * Accept all the event objects; records arrive on the formatter's
	 * worker thread, the end and terminate events on others.
	 */
	public synchronized void event(MassLoaderEvent event) {
		if (theTerminate == false) {
			if (event instanceof JDBCFormattedRecordEvent) {
				write((JDBCFormattedRecordEvent) event);
			}
			// all records are written: commit them and end
			else if (event instanceof EndFormatEvent) {
				try {
					theConnection.getConnection().commit();
				} catch (Exception e) {
					fail(e);
				}
				new RecordMessage(null, RecordMessage.RECORD_NOOP);
				MassLoaderEventHandler.notifyListners(new EndWriteEvent(this));
			}
			// the run stops: what is not committed is rolled back
			else if (event instanceof TerminateEvent) {
				theTerminate = true;
				try {
					theConnection.getConnection().rollback();
				} catch (Exception e) {
					fail(e);
				}
				new RecordMessage(null, RecordMessage.RECORD_NOOP);
				getDirector().event(new EndWriteEvent(this));
			}
		}
	} //end of event

	/**
	 * Deletes the record, or updates or inserts it: the one the record
	 * probably needs first, the other when the first found no row.
	 */
	private void write(JDBCFormattedRecordEvent event) {
		Record record = (Record) event.getRecords().at(0);
		int operation = RecordMessage.RECORD_NOOP;
		try {
			if (event.getDeleteString().length() > 0) {
				if (execute(event.getDeleteString(), event.getSelectRecord()) > 0)
					operation = RecordMessage.RECORD_DELETED;
			} else {
				boolean insert = record.isProbableInsert();
				boolean done = false;
				while (!done && event.updatePassCount() <= 2) {
					if (insert) {
						done = insert(event.getInsertString(), record);
						if (done)
							operation = RecordMessage.RECORD_INSERTED;
					} else {
						done = execute(event.getUpdateString(), event.getSelectRecord()) > 0;
						// where a select found the row, there is nothing to change
						if (done && event.getUpdateString().startsWith("UPDATE"))
							operation = RecordMessage.RECORD_UPDATED;
					}
					insert = !insert;
				}
			}
			if (operation != RecordMessage.RECORD_NOOP)
				new RecordMessage(record, operation);
			if (++theUncommittedCount >= getDirector().getEnvironment().getCommitCount()) {
				theConnection.getConnection().commit();
				theUncommittedCount = 0;
			}
		} catch (SQLException se) {
			new ErrorMessage(getClass(), "write", "SQLException", thePropertyFileName,
				new Object[] { se.getMessage(), new Integer(se.getErrorCode()), se.getSQLState()});
			MassLoaderEventHandler.notifyListners(
				new ErrorEvent(this, record, "SQLException", se.getMessage()));
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * Inserts the record; answers false when its key is there already.
	 */
	private boolean insert(String insertString, Record record) throws Exception {
		try {
			execute(insertString, record);
			return true;
		} catch (SQLException se) {
			if ("23505".equals(se.getSQLState()) || se.getErrorCode() == 1)
				return false;
			throw se;
		}
	}

	/**
	 * Runs the statement with the record's values bound in order; answers
	 * the rows it changed, or for a select whether it found one.
	 */
	private int execute(String sql, Record record) throws Exception {
		PreparedStatement statement = (PreparedStatement) theStatementMap.get(sql);
		if (statement == null) {
			statement = theConnection.getConnection().prepareStatement(sql);
			theStatementMap.put(sql, statement);
		}
		RecordAttributes attributes = record.getAttributes();
		for (int i = 0; i < attributes.getCount(); i++) {
			Object value = attributes.getValueAsObject(i);
			if (value instanceof WCMDataObject) {
				WCMDataObject data = (WCMDataObject) value;
				value = data.getObject();
				if (value == null) {
					statement.setNull(i + 1, data.getSQLType());
					continue;
				}
			}
			statement.setObject(i + 1, value);
		}
		if (sql.startsWith("SELECT")) {
			ResultSet result = statement.executeQuery();
			boolean found = result.next();
			result.close();
			return found ? 1 : 0;
		}
		return statement.executeUpdate();
	}

	private void fail(Exception e) {
		new ErrorMessage(getClass(), "event", "Exception", thePropertyFileName,
			new Object[] { e.getMessage()});
		e.printStackTrace();
		MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
	}

	/**
	 * This method should be used to add all the events that are interested in.
	 */
	protected void addInterestedEvents() {
		addInterestedEvent(JDBCFormattedRecordEvent.class);
		addInterestedEvent(EndFormatEvent.class);
		addInterestedEvent(TerminateEvent.class);
	}

	/**
	 * This method should be used to add all the events that are generated.
	 */
	protected void addGeneratedEvents() {
		addGeneratedEvent(EndWriteEvent.class);
		addGeneratedEvent(WriterFailEvent.class);
		addGeneratedEvent(ErrorEvent.class);
	}
}
