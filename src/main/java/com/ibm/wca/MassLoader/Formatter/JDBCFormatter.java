package com.ibm.wca.MassLoader.Formatter;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.ColumnDescriptor;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Director.TableDescriptor;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.EndValidateEvent;
import com.ibm.wca.MassLoader.Events.ErrorEvent;
import com.ibm.wca.MassLoader.Events.FormatFailEvent;
import com.ibm.wca.MassLoader.Events.JDBCFormattedRecordEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.PassRecordEvent;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wcm.common.Debug;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats validated records into parameterized JDBC statements on one worker thread. Records
 * arriving as PassRecordEvents are queued, converted to typed values and sent on as
 * JDBCFormattedRecordEvents. An EndValidateEvent drains the queue and sends EndFormatEvent, and a
 * TerminateEvent discards whatever is queued.
 */
public class JDBCFormatter extends Formatter {

   private MassLoadEnv theEnvironment = null;
   private DbConnection theConnection = null;
   private Array theThreads = null;
   private MassLoadEventQueue theQueue = null;

   private boolean theInTerminateFlag = false;
   private boolean theDeleteFlag = false;

   private static String thePropertyFileName =
         "com.ibm.wca.MassLoader.Formatter.FormatterProperty";

   private boolean theFormatterFailedFlag = false;
   private boolean theFormatterEndEventSentFlag = false;
   private boolean theTerminateEventReceivedFlag = false;
   
   /**
    * Registration exceptions are swallowed, leaving whatever events were registered before the
    * exception.
    */
   public JDBCFormatter() {
      try {
         this.addGeneratedEvents();
         this.addInterestedEvents();
      } catch(Exception e) {
         // This should never occur
      }
   }

   public void event(MassLoaderEvent theEvent) {
      QueueElement element = null;
      // Once a terminate has arrived every later event is dropped, including the end of
      // validation, so no EndFormatEvent follows a terminate.
      if (theTerminateEventReceivedFlag) {
         return;
      }

      if (theEvent instanceof PassRecordEvent) {
         // The Queue contains elements; each element consists of an event.
         element = new QueueElement(theEvent);
         int iLength = theQueue.getQueueLength();
         ++iLength;  // increment length of queue because we now queue another.

         // start a worker thread for the queue if there is none yet

         if (theThreads.size() == 0) {
            // We don't have one yet, create one
            FormatWorker worker =
                  new FormatWorker(this,
                                   this, theQueue, theConnection, theDeleteFlag);
            // Only one worker is ever started, on the first record event, so records are formatted
            // one at a time in arrival order.
            worker.start();
            theThreads.add(worker);
         }

         // This runs on the sender's thread, so a full queue blocks the sender. It polls every 500
         // ms until the worker brings the length down to the low mark or the director reports the
         // maximum error condition. The check comes before the put, so with one sender the queue
         // never holds more than the high mark.
         if (theQueue.getQueueLength() >= theEnvironment.getHighMark()) {
            // If we are greater than or equal to the high mark, then
            // we wait until the size of the queue drops to the lowmark.
            // This gives the queue a chance to drain due to processing by
            // worker threads.
            while (theQueue.getQueueLength() > theEnvironment.getLowMark() &&
                   !getDirector().getMaxErrorCondition()) {
               try {
                  Thread.sleep(500);
               }
               catch (Exception ignore) {
               }
            }
         }

         theQueue.put(element); // Queue the event that came in
      }

      else if (theEvent instanceof EndValidateEvent) {
         // The Validator has finished sending events to this class
         TraceMessage message = new TraceMessage(getClass(), "event",
               "EndValidateReceived", thePropertyFileName, null);

         int iCount = 0;

         // One empty element per worker goes in behind every pending record, so each worker
         // formats what is already queued and then stops at its end marker. If no record ever
         // arrived there are no workers and no markers, and the end event goes out at once.
         for (iCount = 0; iCount < theThreads.size(); iCount++) {
            element = new QueueElement(null); // Add an element for each worker
            theQueue.put(element);
         }

         boolean bDone = false;
         // An interrupt restarts the joins from the first worker. Joining a thread that has
         // already ended returns at once, so the retry costs nothing.
         while (!bDone) {
            try {
               for ( /* intentionally empty*/ Enumeration e = theThreads.elements();
                     e.hasMoreElements(); ) {
                  // EndFormatEvent is only notified after every worker has exited.
                  Thread worker = (Thread) e.nextElement();
                  worker.join();
               }
               bDone = true; // No interruption - make sure we exit loop!
            }
            catch (InterruptedException ignored) {
            }
         }

         // Notify the listeners that formatting is done.
         message = new TraceMessage(getClass(), "event",
                                     "SendingEndFormat",
                                     thePropertyFileName, null);
         // The end event goes out at most once, and never after a terminate, because the terminate
         // flag is then set.
         if (!theFormatterEndEventSentFlag 
             && !theTerminateEventReceivedFlag) {
            EndFormatEvent endEvent = new EndFormatEvent(this);
            MassLoaderEventHandler.notifyListners(endEvent);
            theFormatterEndEventSentFlag = true;
         }
         return;
      }

      else if (theEvent instanceof TerminateEvent) {
         // Terminate the queue.
         Debug.print(" JDBC Formatter Terminating ..............");
         // The flag is set before the queue is cleared, so the worker skips anything it takes from
         // now on and further events are ignored.
         theTerminateEventReceivedFlag = true;
         theInTerminateFlag = true;
         // Pending records are discarded. The single end marker put next lets the one worker leave
         // its loop.
         theQueue.clear(); // Clear the queue.

         element = new QueueElement(null);
         theQueue.put(element);

         TraceMessage message = new TraceMessage(getClass(), "event",
               "TerminateReceived", thePropertyFileName, null);

         // Thread.join takes milliseconds, so each worker is waited on for at most DEFAULT_TIMEOUT
         // ms. If the end event was already sent, the workers had already been joined.
         if (!theFormatterEndEventSentFlag) {
            for ( /* intentionally empty */ Enumeration tenum =
                    theThreads.elements(); tenum.hasMoreElements(); ) {
               Thread worker = (Thread) tenum.nextElement();
               try {
                  worker.join(MassLoadEnv.DEFAULT_TIMEOUT);
               }
               catch (InterruptedException ignored) {
               }

            }
         }
         Debug.print(" JDBC Formatter Terminating DONE ..............");
      }
      else {
         // Don't know how we can get here; we're not listening for this event!
         String theKeyName = "UnknownEventType";
         Object[] theInsertList = {theEvent.getClass().getName()};
         ErrorMessage error = new ErrorMessage(this.getClass(),
                                               "event",theKeyName,thePropertyFileName, theInsertList);
      }
   }

   /**
    * Only the first call takes effect; later calls are ignored because the thread list already
    * exists. It must run before any event arrives, since event() uses the queue, thread list and
    * environment created here. The connection and delete flag captured here are what the worker
    * receives.
    */
   public void setDirector(MassLoadDirector theDir) {
      if (theThreads == null) {
         super.setDirector(theDir);
         theEnvironment = theDir.getEnvironment();
         theConnection = theEnvironment.getConnection();
         theDeleteFlag = theEnvironment.getDeleteFlag();
         theThreads = new Array();
         theQueue = new MassLoadEventQueue();
      }
   }

   // Register the events in which the formatter is interested.
   protected void addInterestedEvents() throws Exception {
      // add the events in which this formatter is interested
      Class c; // temp
      c = TerminateEvent.class;
      super.addInterestedEvent(c);
      c = PassRecordEvent.class;
      super.addInterestedEvent(c);
      c = EndValidateEvent.class;
      super.addInterestedEvent(c);
   }
   
   // Register the events that the formatter generates.
   protected void addGeneratedEvents() throws Exception {
      // add the events this formatter throws
      Class c; // temp
      c = JDBCFormattedRecordEvent.class;
      super.addGeneratedEvent(c);
      c = EndFormatEvent.class;
      super.addGeneratedEvent(c);
      c = FormatFailEvent.class;
      super.addGeneratedEvent(c);
      c = ErrorEvent.class;
      super.addGeneratedEvent(c);
   }
   
   /**
    * These accessors are synchronized because the flags are written on the event thread and read
    * by the worker.
    */
   public synchronized void
                setTerminateEventReceivedFlag(boolean theTerminateEventReceivedFlag) {
      this.theTerminateEventReceivedFlag = theTerminateEventReceivedFlag;
   }

   public synchronized boolean getTerminateEventReceivedFlag() {
      return(theTerminateEventReceivedFlag);
   }

   /**
    * The worker sets this when a column fails to format and clears it after skipping that record,
    * so it covers one record at a time.
    */
   public synchronized void setFormatterFailedFlag(boolean theFlag) {
      theFormatterFailedFlag = theFlag;
   }

   public synchronized boolean getFormatterFailedFlag() {
      return theFormatterFailedFlag;
   }

   // Worker thread class
   private static class FormatWorker extends Thread {

      // the formatter that owns this worker
      private final JDBCFormatter outer;

      private MassLoadEventQueue theEventQueue;   // internal queue

      private DbConnection theConnection;
      private boolean theDeleteFlag = false;
      private NumberFormat theNumberFormat = null;
      
      private String thePropertyFileName =
            "com.ibm.wca.MassLoader.Formatter.FormatterProperty";
      private ResourceBundle theMessageBundle = null;
      
      // this record is used to hold the select portion of the original record.
      private Record theSelectRecord = null;
      private JDBCFormatter theJDBCFormatter = null;
      
      private boolean theFirstTimeStampFlag = false;
      
      private boolean theEnableNULLCheck = false;
      private String theNULLLiteralString = null;

      private Record theCurrentRecord = null;
      /**
       * Constructor
       * @param  qu  the event queue to process
       */
      public FormatWorker(JDBCFormatter jdbcFmt,
                          JDBCFormatter theJFormatter,
                          MassLoadEventQueue qu,
                          DbConnection conn,
                          boolean deleteFlag) {
         outer = jdbcFmt;
         theJDBCFormatter = theJFormatter;
         theEventQueue = qu;
         theConnection = conn;
         theDeleteFlag = deleteFlag;
         setEnableNULLCheck();
      }

      /**
       * This method is called when the thread is started.
       */
      public void run() {
         QueueElement qu = null;
         PassRecordEvent currentEvent = null;
      
         do {
            qu = theEventQueue.get();
            // The worker stops on its end marker or as soon as the maximum error condition is
            // reported. Anything still queued then stays unprocessed.
            if (qu.isEndQueue() ||
                this.outer.getDirector().getMaxErrorCondition()) break;
            // End loop when exit from validate/or if max error condition
            // is reached.
            if (theJDBCFormatter.getTerminateEventReceivedFlag()) continue;
            
            if (this.outer.getFormatterFailedFlag()) {
               continue;
            }
            
            // Apart from end markers, the queue only ever holds PassRecordEvent elements, which
            // the sender wraps before queueing.
            currentEvent = (PassRecordEvent) qu.getValue();
            Array recordsVector = currentEvent.getRecords();

            // get the record from the first position in the array
            // We set the table descriptor object using the name
            // of the record's first position, since the DOV is
            // placed into the array as the first element.
            Record DOVrec = (Record) recordsVector.at(0);
            String sTabName = DOVrec.getName();
            Enumeration resultsElements = recordsVector.elements();
            TableDescriptor tDesc =
                  this.outer.getDirector().getTableDescriptor(sTabName.toUpperCase());

               // Errors raised while formatting any record of this event report this first record.
               theCurrentRecord = DOVrec;
            int nRecs = recordsVector.size();
            for (int i = 0; i < nRecs; i++) {
               Record rec = (Record) recordsVector.at(i);
               RecordAttributes recordAttrs = rec.getAttributes();
               
               // set up our values to be objects, then test for a non failure
               // condition from the above method to insure we can proceed.
               convertAttributeValues(recordAttrs, tDesc);
               // A failed column skips the whole record: no statements and no formatted-record
               // event are produced for it. The flag is then cleared so the next record is tried.
               if (!(this.outer.getFormatterFailedFlag())) {
                  
                  // initialize the string variables, then build the
                  // statements needed for this record.
                  String selectStmt = new String("");
                  String insertStmt = new String("");
                  String deleteStmt = new String("");
      
                  // In delete mode only the delete statement is built. Otherwise a select or
                  // update statement plus an insert is built. Statements not built stay empty
                  // strings.
                  if (!theDeleteFlag) {
                     // Both the SELECT and the UPDATE text go into selectStmt; doSelect for this
                     // record decides which.
                     if (tDesc.doSelect(rec)) {
                        // If we have a match (because one type of expression could be true),
                        // then we are going to do a select and update, versus
                        // just an update.
                        selectStmt = formatStatementForSelect(tDesc, recordAttrs);
                        TraceMessage message = new TraceMessage(getClass(),
                           "FormatWorker::run", "SelectStatementInfo", thePropertyFileName, 
                           new Object[] {selectStmt});
                     } else {
                        // This is the switch we'll use if we're updating
                        selectStmt = formatStatementForUpdate(tDesc, recordAttrs);
                        TraceMessage message = new TraceMessage(getClass(),
                           "FormatWorker::run", "UpdateStatementInfo", thePropertyFileName, 
                           new Object[] {selectStmt});
                     }
                     // The insert is built last because it doesn't set theSelectRecord, which
                     // therefore still holds the keys and values of the select or update just
                     // built.
                     insertStmt = formatStatementForInsert(tDesc, recordAttrs);
                     TraceMessage message2 = new TraceMessage(getClass(),
                        "FormatWorker::run", "InsertStatementInfo", thePropertyFileName,
                        new Object[] {insertStmt});
                  } else {
                     deleteStmt = formatStatementForDelete(tDesc, recordAttrs);
                     TraceMessage message2 = new TraceMessage(getClass(),
                        "FormatWorker::run", "DeleteStatementInfo", thePropertyFileName,
                        new Object[] {deleteStmt});
                  }
                  // Create an event object passing it the record, the select
                  // record and the statements.
                  MassLoaderEventHandler.notifyListners(
                     new JDBCFormattedRecordEvent(this, rec, theSelectRecord, 
                                                  insertStmt, selectStmt, deleteStmt));
               } else {
                  // a value failed to format; reset the flag for the next record.
                  this.outer.setFormatterFailedFlag(false);
               }
            }
         }
         while (true);
      }
      
      
      /**
       * Convert the values to objects.
       * @param  recordAttrs
       * @param  tDesc
       */
      public synchronized void
                   convertAttributeValues(RecordAttributes recordAttrs,
                                          TableDescriptor tDesc) {
         
         // Set up some attribute arrays to store the formatted columns & values.
         Array newAttrsList = new Array();
         Array newValsList = new Array();
         
         // Columns are taken in the table descriptor's enumeration order, not the record's.
         // Columns missing from the record, and values that convert to null, are left out of the
         // rebuilt attributes.
         Enumeration theColDescList = ((HashMap) tDesc).elements();
      
         // the first current-timestamp value of the record is marked as the
         // base timestamp.
         theFirstTimeStampFlag = true;
         int iCount = 0;
         // Conversion stops at the first column that fails, and the caller then skips the record.
         while (theColDescList.hasMoreElements() && (!(this.outer.getFormatterFailedFlag()))) {
            iCount++;
            ColumnDescriptor colDesc =
                  (ColumnDescriptor) theColDescList.nextElement();
            String colName = colDesc.getColumnName();
            String colVal = null;
            colVal = recordAttrs.getValue(colName);
            if (colVal != null) {
               Object columnObject = formatValueToObject(tDesc, colDesc, colVal);
               if (columnObject != null) {
                  // add the keyName in the correct position
                  newAttrsList.add(colName);
                  // add the value in the correct position
                  newValsList.add(columnObject);
               }
            }
         }
         
         // now set the attributes and values back into the attributes object
         try {
            // The string values are replaced by typed objects, which the statement builders read
            // back with getValueAsObject.
            recordAttrs.setKeyAndValues(newAttrsList, newValsList);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
   
      /**
       * Returns null when the value is empty for a non-character type or when formatting fails,
       * and the column is then omitted from every statement. A NULL literal instead gives an
       * object holding null, so the column stays in the statements.
       */
      public WCMDataObject formatValueToObject(TableDescriptor tDesc,
                                               ColumnDescriptor colDesc,
                                               String colVal) {
         WCMDataObject columnObject = null;

         // check for a NULL literal value record
         boolean nullFlag = isNullValue(colVal);
         
         // now switch on the type, and if/how to format the data.
         short colSQLType = colDesc.getColumnType();
         // The NULL literal is matched before the type switch, so it applies to every column type.
         if (nullFlag) {
            columnObject = new WCMDataObject(null, colSQLType);
         } else {
            try {
               switch (colDesc.getColumnType()) {
                  case java.sql.Types.LONGVARCHAR: {
                     columnObject =
                           new WCMDataObject(colVal,java.sql.Types.LONGVARCHAR);
                     break;
                  }
                  case java.sql.Types.VARCHAR: {
                     columnObject =
                           new WCMDataObject(colVal,java.sql.Types.VARCHAR);
                     break;
                  }
                  // For Oracle, CHAR values are padded with blanks to the
                  // column size.
                  case java.sql.Types.CHAR: {
                     // Only Oracle CHAR values are padded. A value longer than the column size
                     // passes unchanged.
                     if (theConnection.getDbVendorName().equals("Oracle")) {
                        colVal = padValueWithBlanks(colVal,
                                                    colDesc.getColumnSize());
                        columnObject =
                              new WCMDataObject(colVal,java.sql.Types.CHAR);
                     } else {
                        columnObject =
                              new WCMDataObject(colVal,java.sql.Types.CHAR);
                     }
                     break;
                  }
                  case java.sql.Types.BINARY: {
                     Debug.print("DataType: java.sql.Types.BINARY");
                     Debug.print("value: " + colVal);

                     // getBytes uses the platform default charset, so the stored bytes depend on
                     // the JVM's encoding.
                     columnObject = new WCMDataObject(colVal.getBytes(),
                           java.sql.Types.BINARY);
                     break;
                  }
                  case java.sql.Types.VARBINARY: {
                     Debug.print("DataType: java.sql.Types.VARBINARY");
                     Debug.print("value: " + colVal);

                     columnObject = new WCMDataObject(colVal.getBytes(),
                           java.sql.Types.VARBINARY);
                     break;
                  }
                  case MassLoadEnv.AS400_GRAPHIC_TYPE:
                  case MassLoadEnv.AS400_VARGRAPHIC_TYPE: {
                     // vendor-specific character types are passed as LONGVARCHAR
                     columnObject =
                           new WCMDataObject(colVal,java.sql.Types.LONGVARCHAR);
                     break;
                  }
                  default: {
                     // An empty string for any of these types produces no object and drops the
                     // column; the character types above keep empty strings.
                     if (!((colVal == null) ||
                         (colVal != null && colVal.length() <= 0))) {
                        switch (colDesc.getColumnType()) {
                           case java.sql.Types.BIT: {
                              // new Boolean(String) is true only for "true" in any case. Any other
                              // text, such as "1" or "yes", becomes false.
                              columnObject = new WCMDataObject(new Boolean(colVal));
                              break;
                           }
                           case java.sql.Types.DATE: {
                              // Date.valueOf needs yyyy-[m]m-[d]d after formatDate. Anything else
                              // throws IllegalArgumentException, which is reported as a
                              // FormattingError.
                              colVal = theConnection.formatDate(colVal);
                              columnObject =
                                    new WCMDataObject(Date.valueOf(colVal));
                              break;
                           }
                           case java.sql.Types.DECIMAL: {
                              // Handle scientific notation if we encounter it.
                              if (theConnection.getDbVendorName().equals("Oracle")) {
                                 columnObject =
                                       new WCMDataObject(formatScientificNumber(colVal));
                              } else {
                                 columnObject =
                                       new WCMDataObject(new BigDecimal(colVal));
                              }
                              break;
                           }
                           case java.sql.Types.DOUBLE: {
                              // DOUBLE, FLOAT and NUMERIC values all become Double through
                              // formatNumber, so a NUMERIC keeps only double precision.
                              columnObject =
                                    new WCMDataObject(formatNumber(colVal),
                                                      java.sql.Types.DOUBLE);
                              break;
                           }
                           case java.sql.Types.FLOAT: {
                              columnObject =
                                    new WCMDataObject(formatNumber(colVal),
                                                      java.sql.Types.FLOAT);
                              break;
                           }
                           case java.sql.Types.NUMERIC: {
                              columnObject =
                                    new WCMDataObject(formatNumber(colVal),
                                                      java.sql.Types.NUMERIC);
                              break;
                           }
                           case java.sql.Types.INTEGER: {
                              // Text outside the Java type's range, or with surrounding blanks,
                              // throws NumberFormatException and fails the record.
                              columnObject =
                                    new WCMDataObject(new Integer(colVal));
                              break;
                           }
                           case java.sql.Types.REAL: {
                              columnObject =
                                    new WCMDataObject(new Float(colVal));
                              break;
                           }
                           case java.sql.Types.SMALLINT: {
                              columnObject = new WCMDataObject(new Short(colVal));
                              break;
                           }
                           case java.sql.Types.TIMESTAMP: {
                              String timeVal = null;
                              // A value that isn't the current-timestamp string is first run
                              // through formatTimeStamp. If that returns null, the value is
                              // handled as a current-timestamp string and tied to the connection.
                              // Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss[.f...].
                              if (!theConnection.isCurrentTimestampString(colVal)) {
                                 timeVal = theConnection.formatTimeStamp(colVal.trim());
                              }
                              if (timeVal == null) {
                                 colVal = theConnection.formatCurrentTimestampString(
                                      colVal.trim());
                                 columnObject = new WCMTimeStampObject(colVal);
                                 ((WCMTimeStampObject) columnObject)
                                        .setDBConnection(theConnection);
                                 // Only the first current-timestamp column of a record is marked
                                 // as the base timestamp. The flag is set back to true at the
                                 // start of every record's conversion.
                                 if (theFirstTimeStampFlag) {
                                    ((WCMTimeStampObject) columnObject)
                                          .setBaseTimeStamp(true);
                                    theFirstTimeStampFlag = false;
                                 }
                              } else {
                                 columnObject =
                                       new WCMTimeStampObject(Timestamp.valueOf(timeVal));
                              }
                              break;
                           }
                           case java.sql.Types.TINYINT: {
                              // A byte holds -128 to 127, so "300" in a TINYINT column fails the
                              // record.
                              columnObject = new WCMDataObject(new Byte(colVal));
                              break;
                           }
                           case java.sql.Types.BIGINT:
                           case MassLoadEnv.AS400_BIGINT_TYPE: {
                              columnObject = new WCMDataObject(new Long(colVal));
                              break;
                           }
                           case java.sql.Types.CLOB: {
                              columnObject = new WCMDataObject(colVal,
                                    java.sql.Types.CLOB);
                              break;
                           }
                           // The object is still returned, but processFailure sets the failed
                           // flag, so the record is skipped.
                           default: {
                              // Unknown type: pass the value along and
                              // report a failure.
                              columnObject = new WCMDataObject(colVal,
                                    java.sql.Types.NULL);
                              Integer intval =
                                    new Integer(colDesc.getColumnType());
                              String keyName = "InvalidTypeFound";
                              Object[] theList = {tDesc.getName(),
                                                  colDesc.getColumnName(),
                                                  colVal,
                                                  intval};

                              ErrorMessage message =
                                    new ErrorMessage(this.getClass(),
                                                     "formatValueToObject",
                                                     keyName,
                                                     thePropertyFileName,
                                                     theList);
                              
                              processFailure(theCurrentRecord, keyName, theList);   
                              break;
                           }
                        }
                     }
                     break;
                  }
               }
            }
            catch(Exception exp) {
               String keyName = "FormattingError";
               Object[] theList = {tDesc.getName(),
                                   colDesc.getColumnName(),
                                   colVal,
                                   exp.getClass(),
                                   exp.getMessage()};

               ErrorMessage message =
                     new ErrorMessage(this.getClass(),
                                      "formatValueToObject",
                                      keyName,
                                      thePropertyFileName,
                                      theList);
               processFailure(theCurrentRecord, keyName, theList);
            }
         }    
         return columnObject;
      }
   
      /**
       * The failed flag is set before listeners are notified. The error names the first record of
       * the current event.
       */
      private void processFailure(Record theRec, String theKeyName, Object[] theList) {
         String theMsg = formatMessage(theKeyName, theList);
         this.outer.setFormatterFailedFlag(true);
         MassLoaderEventHandler.notifyListners(
               new ErrorEvent(this, theRec,
                              theKeyName, theMsg));
      }
      
      private String formatMessage(String key, Object[] insertList) {
         // The bundle is loaded on first use and kept. A missing key makes getString throw
         // MissingResourceException.
         if (theMessageBundle == null) {
            theMessageBundle = ResourceBundle.getBundle(thePropertyFileName);
         }
         MessageFormat form =
               new MessageFormat(theMessageBundle.getString(key));
         return form.format(insertList);
      }
   
      /**
       * Pads to the column size: "AB" with size 5 becomes "AB" followed by three blanks.
       */
      private String padValueWithBlanks(String colVal, int padLength) {
         String returnString = colVal;
         if (returnString != null) {
            int strLen = returnString.length();
            int padLen = (padLength - strLen);
            for (int i = 0; i < padLen; i++) {
               returnString += " ";
            }
         }
         return returnString;
      }
      
      /**
       * Builds the parameterized SELECT statement for the given attributes.
       */
      private synchronized String formatStatementForSelect(TableDescriptor tDesc, 
                                                           RecordAttributes DOVattrs) {
         // For schema S, table T and values in A and B this gives "SELECT * FROM S.T  WHERE A = ?
         // AND B = ?".
         String tempString = null;
         // we handle it as:
         //  SELECT * FROM schemaName.table WHERE value AND value AND value
         tempString = "SELECT * FROM " + tDesc.getSchemaName() + "." +
                      tDesc.getName() + " ";
         // now we use a separate method to generate the rest of what we need
         // and append it to the string we just built before we return it.
         String tempString2 = formatValuesForSelect(DOVattrs, tDesc);
         tempString = tempString + tempString2;
         
         return tempString;
      }
      
      private synchronized String formatStatementForUpdate(TableDescriptor tDesc,
                                                           RecordAttributes DOVattrs) {
         String tempString = null;
         // we handle it as:
         //  UPDATE schemaName.table SET value=?, value=? 
         //  WHERE primary/UI-key value = ?
         tempString = "UPDATE " + tDesc.getSchemaName() + "." + tDesc.getName() +
               " SET ";
         
         // now we use a separate method to generate the rest of what we need
         // and append it to the string we just built before we return it.
         String tempString2 = null;
         // Primary keys take precedence over UI keys for the WHERE clause.
         if (tDesc.hasPrimaryKeys()) {
            tempString2 = formatForUpdateUsingPrimaryKeys(DOVattrs, tDesc);
         } else if (tDesc.hasUIKeys()) {
            tempString2 = formatForUpdateUsingUIKeys(DOVattrs, tDesc);
         }
         tempString = tempString + tempString2;
         
         return tempString;
      }
   
      private synchronized String formatStatementForInsert(TableDescriptor tDesc,
                                       RecordAttributes attrs) {
         String tempString = null;
         // We're building our parameterized statement, so we add:
         // INSERT INTO schemaName.tableName
         tempString = "INSERT INTO " + tDesc.getSchemaName() + "." +
               tDesc.getName() + " ";
         // now we use a separate method to generate the rest of what we need
         // and append it to the string we just built before we return it.
         String tempString2 = formatValuesForInsert(attrs, tDesc);
         tempString = tempString + tempString2;
         return tempString;   
      }
   
      private synchronized String formatStatementForDelete(TableDescriptor tDesc,
                                       RecordAttributes attrs) {
         String tempString = null;
         // We're building our parameterized statement, so we add:
         // DELETE FROM schemaName.tableName
         tempString = "DELETE FROM " + tDesc.getSchemaName() + "." +
               tDesc.getName();
         // now we use a separate method to generate the rest of what we need
         // and append it to the string we just built before we return it.
         String tempString2 = null;
         
         // We need to know if we're using primary keys or UI keys, and handle
         // our formatting appropriately.
         if (tDesc.hasPrimaryKeys()) {
            // Same precedence as for updates; with neither key type, every column holding a value
            // goes into WHERE. With primary key A this gives "DELETE FROM S.T WHERE A = ?".
            tempString2 = formatForDeleteUsingPrimaryKeys(attrs, tDesc);
            tempString = tempString + tempString2;
         } else if (tDesc.hasUIKeys()) {
            tempString2 = formatForDeleteUsingUIKeys(attrs, tDesc);
            tempString = tempString + tempString2;
         } else {
            // we use the definition of those values for which we have attributes
            tempString2 = formatForDeleteUsingAllValues(attrs, tDesc);
            tempString = tempString + tempString2;
         }
         return tempString;   
      }
   
   
      private synchronized String formatValuesForSelect(RecordAttributes attrs,
                                   TableDescriptor tDesc) {
         String statement = null;
         // now build the string we will return.
         // the number of keys and values in the attributes and array will be
         // identical.
         int attrCount = attrs.getCount();
         String sW = " WHERE ";
         Array theKeyArray = new Array();
         Array theValArray = new Array();
         // build the list of 'value = ? AND value = ?'s
         Enumeration colDescs = ((HashMap) tDesc).elements();
         while (colDescs.hasMoreElements()) {
            ColumnDescriptor theDesc =
                  (ColumnDescriptor) colDescs.nextElement();
            String theColName = theDesc.getColumnName();
            Object attrObject = attrs.getValueAsObject(theColName);
            if (attrObject!=null) {
               // Placeholders are written in the same order as the key and value arrays, so the
               // saved select record can bind them by position.
               if (theKeyArray.size() != 0) {
                  sW += " AND ";
               }
               theKeyArray.add(theColName);
               theValArray.add(attrObject);
               sW += (theColName + " = ?");
            }
         }
         // put the keys and values into an object to insert into the Record
         // for later examination if needed.
         RecordAttributes theSelectAttrs = new RecordAttributes();
         try {
            theSelectAttrs.setKeyAndValues(theKeyArray,
                                           theValArray);
         } catch(Exception e) {
            // should never get here
            e.printStackTrace();
         }
         // build the original Record and store it
         theSelectRecord = new Record(tDesc.getName(),theSelectAttrs);
         statement = new String(sW);
         return statement;
      }
      
      /**
       * Columns follow the attribute order left by convertAttributeValues. For A and B this gives
       * "(A,B ) VALUES (?,? )".
       */
      private String formatValuesForInsert(RecordAttributes attrs,
                                          TableDescriptor tDesc) {
         String statement = null;
         // now build the string we will return.
         // the number of keys and values in the attributes and array will be
         // identical.
         int attrCount = attrs.getCount();
         String sAtts = "(";
         String sValues = " VALUES (";
         String sClosing = " )";
         for (int i=0; i < attrCount; i++) {
            if (i != 0) {
               sAtts += ",";
               sValues += ",";
            }
            sAtts += attrs.getName(i);
            sValues += "?";
         }
         statement = new String(sAtts + sClosing + sValues + sClosing);
         return statement;
      }
   
      private synchronized String formatForUpdateUsingPrimaryKeys(RecordAttributes attrs,
                               TableDescriptor tDesc) {
         String statement = null;
         String sW = " WHERE ";
         String sClause = "";
         
         Array theKeyArray = new Array();
         Array theValArray = new Array();
         Array theWhereKeys = new Array();
         Array theWhereVals = new Array();
         
         // The Update order needs to be "SET (values) WHERE Primary Keys"
         TraceMessage message = new TraceMessage(getClass(),
               "formatForUpdateUsingPrimaryKeys",
               "UpdateStringUsingPrimaryKeys", thePropertyFileName, 
               new Object[] {tDesc.getName()});

         // the number of keys and values in the attributes and array will be
         // identical.
         int attrCount = attrs.getCount();
         // build the list of 'value = ? AND value = ?'s
         Enumeration colDescs = ((HashMap) tDesc).elements();
         while (colDescs.hasMoreElements()) {
            ColumnDescriptor theDesc =
                  (ColumnDescriptor) colDescs.nextElement();
            String theColName = theDesc.getColumnName();
            Object attrObject = attrs.getValueAsObject(theColName);
            if (attrObject != null) {
               if (!theDesc.isPrimary()) {
                  if (theKeyArray.size() != 0) {
                     sClause += ",";
                  }
                  theKeyArray.add(theColName);
                  theValArray.add(attrObject);
                  sClause += (theColName + " = ? ");
               } else {
                  if (theWhereKeys.size() != 0) {
                     sW += " AND ";
                  }
                  theWhereKeys.add(theColName);
                  theWhereVals.add(attrObject);
                  sW += (theColName + " = ?");
               }
            }
         }
         
         // Where-clause keys are appended after the SET columns so the saved select record lists
         // values in the same order as the ? placeholders. For A (primary), B and C the text is "B
         // = ? ,C = ?  WHERE A = ?" and the record holds B, C, A.
         if (theWhereKeys.size() != 0) {
            // this block is used for keeping track of our 'set' values, then
            // we add the any where clause keys that we found to the key and
            // value list.
            for(int i = 0; i < theWhereKeys.size(); i++) {
               theKeyArray.add(theWhereKeys.at(i));
               theValArray.add(theWhereVals.at(i));
               
            }
         }
         // put the keys and values into an object to insert into the Record
         // for later examination if needed.
         RecordAttributes theSelectAttrs = new RecordAttributes();
         try {
            theSelectAttrs.setKeyAndValues(theKeyArray,
                                           theValArray);
         } catch(Exception e) {
               // should never get here
            e.printStackTrace();
         }
         // build the original Record and store it
         theSelectRecord = new Record(tDesc.getName(),theSelectAttrs);
         
         statement = new String(sClause + sW);
         
         return statement;
      }
      
      private synchronized String formatForUpdateUsingUIKeys(RecordAttributes attrs,
                               TableDescriptor tDesc) {
         String statement = null;
         String sW = " WHERE ";
         String sClause = "";
         
         Array theKeyArray = new Array();
         Array theValArray = new Array();
         Array theWhereKeys = new Array();
         Array theWhereVals = new Array();
         
         // The Update order needs to be "SET (values) WHERE Unique Keys"
         TraceMessage message = new TraceMessage(getClass(),
               "formatForUpdateUsingUIKeys",
               "UpdateStringUsingUIKeys", thePropertyFileName, 
               new Object[] {tDesc.getName()});

         // the number of keys and values in the attributes and array will be
         // identical.
         int attrCount = attrs.getCount();
         // build the list of 'value = ? AND value = ?'s
         Enumeration colDescs = ((HashMap) tDesc).elements();
         while (colDescs.hasMoreElements()) {
            ColumnDescriptor theDesc =
                  (ColumnDescriptor) colDescs.nextElement();
            String theColName = theDesc.getColumnName();
            Object attrObject = attrs.getValueAsObject(theColName);
            if (attrObject != null) {
               if (!theDesc.isUIKey()) {
                  if (theKeyArray.size() != 0) {
                     sClause += ",";
                  }
                  theKeyArray.add(theColName);
                  theValArray.add(attrObject);
                  sClause += (theColName + " = ? ");
               } else {
                  if (theWhereKeys.size() != 0) {
                     sW += " AND ";
                  }
                  theWhereKeys.add(theColName);
                  theWhereVals.add(attrObject);
                  sW += (theColName + " = ?");
               }
            }
         }
         
         // As with primary keys, the UI-key values go after the SET values so the saved record
         // matches the placeholder order.
         if (theWhereKeys.size() != 0) {
            // this block is used for keeping track of our 'set' values, then
            // we add the any where clause keys that we found to the key and
            // value list.
            for(int i = 0; i < theWhereKeys.size(); i++) {
               theKeyArray.add(theWhereKeys.at(i));
               theValArray.add(theWhereVals.at(i));
               
            }
         }
         // put the keys and values into an object to insert into the Record
         // for later examination if needed.
         RecordAttributes theSelectAttrs = new RecordAttributes();
         try {
            theSelectAttrs.setKeyAndValues(theKeyArray,
                                           theValArray);
         } catch(Exception e) {
                // should never get here
             e.printStackTrace();
         }
         // build the original Record and store it
         theSelectRecord = new Record(tDesc.getName(),theSelectAttrs);
         
         statement = new String(sClause + sW);
         
         return statement;
      }
      
   
      private synchronized String formatForDeleteUsingPrimaryKeys(RecordAttributes attrs,
                               TableDescriptor tDesc) {
         String statement = null;
         
         // We want to do this formatting based on the primary keys only.
         TraceMessage message = new TraceMessage(getClass(),
               "formatForDeleteUsingPrimaryKeys",
               "DeleteStringUsingPrimaryKeys", thePropertyFileName, 
               new Object[] {tDesc.getName()});
         String sW = " WHERE ";
         Array theKeyArray = new Array();
         Array theValArray = new Array();
         // the number of keys and values in the attributes and array will be
         // identical.
         int attrCount = attrs.getCount();
         // build the list of 'value = ? AND value = ?'s
         Enumeration colDescs = ((HashMap) tDesc).elements();
         while (colDescs.hasMoreElements()) {
            ColumnDescriptor theDesc =
                  (ColumnDescriptor) colDescs.nextElement();
            String theColName = theDesc.getColumnName();
            Object attrObject = attrs.getValueAsObject(theColName);
            if (attrObject != null) {
               if (theDesc.isPrimary()) {
                  if (theKeyArray.size() != 0) {
                     sW += " AND ";
                  }
                  theKeyArray.add(theColName);
                  theValArray.add(attrObject);
                  sW += (theColName + " = ?");
               }
            }
         }
         // put the keys and values into an object to insert into the Record
         // for later examination if needed.
         RecordAttributes theSelectAttrs = new RecordAttributes();
         try {
            theSelectAttrs.setKeyAndValues(theKeyArray,
                                           theValArray);
         } catch(Exception e) {
             // should never get here
            e.printStackTrace();
         }
         // build the original Record and store it
         theSelectRecord = new Record(tDesc.getName(),theSelectAttrs);
         statement = new String(sW);
         return statement;
      }
      
      private synchronized String formatForDeleteUsingUIKeys(RecordAttributes attrs,
                               TableDescriptor tDesc) {
         String statement = null;
         
         // We want to do this formatting based on the UI keys only.
         TraceMessage message = new TraceMessage(getClass(),
               "formatForDeleteUsingUIKeys",
               "DeleteStringUsingUIKeys", thePropertyFileName, 
               new Object[] {tDesc.getName()});
         String sW = " WHERE ";
         Array theKeyArray = new Array();
         Array theValArray = new Array();
         // the number of keys and values in the attributes and array will be
         // identical.
         int attrCount = attrs.getCount();
         // build the list of 'value = ? AND value = ?'s
         Enumeration colDescs = ((HashMap) tDesc).elements();
         while (colDescs.hasMoreElements()) {
            ColumnDescriptor theDesc =
                  (ColumnDescriptor) colDescs.nextElement();
            String theColName = theDesc.getColumnName();
            Object attrObject = attrs.getValueAsObject(theColName);
            if (attrObject != null) {
               if (theDesc.isUIKey()) {
                  if (theKeyArray.size() != 0) {
                     sW += " AND ";
                  }
                  theKeyArray.add(theColName);
                  theValArray.add(attrObject);
                  sW += (theColName + " = ?");
               }
            }
         }
         // put the keys and values into an object to insert into the Record
         // for later examination if needed.
         RecordAttributes theSelectAttrs = new RecordAttributes();
         try {
            theSelectAttrs.setKeyAndValues(theKeyArray,
                                           theValArray);
         } catch(Exception e) {
                // should never get here
             e.printStackTrace();
         }
         // build the original Record and store it
         theSelectRecord = new Record(tDesc.getName(),theSelectAttrs);
         statement = new String(sW);
         return statement;
      }
      
      private synchronized String formatForDeleteUsingAllValues(RecordAttributes attrs,
                               TableDescriptor tDesc) {
         String statement = null;
         
         // if we have no keys, in our keyList, then we're using everything, and
         // build the where clause based on the values we have in the attributes.
         String sW = " WHERE ";
         Array theKeyArray = new Array();
         Array theValArray = new Array();
         // the number of keys and values in the attributes and array will be
         // identical.
         int attrCount = attrs.getCount();
         // build the list of 'value = ? AND value = ?'s
         Enumeration colDescs = ((HashMap) tDesc).elements();
         while (colDescs.hasMoreElements()) {
            ColumnDescriptor theDesc =
                  (ColumnDescriptor) colDescs.nextElement();
            String theColName = theDesc.getColumnName();
            Object attrObject = attrs.getValueAsObject(theColName);
            if (attrObject!=null) {
               if (theKeyArray.size() != 0) {
                  sW += " AND ";
               }
               theKeyArray.add(theColName);
               theValArray.add(attrObject);
               sW += (theColName + " = ?");
            }
         }
         // put the keys and values into an object to insert into the Record
         // for later examination if needed.
         RecordAttributes theSelectAttrs = new RecordAttributes();
         try {
            theSelectAttrs.setKeyAndValues(theKeyArray,
                                           theValArray);
         } catch(Exception e) {
             // should never get here
            e.printStackTrace();
         }
         // build the original Record and store it
         theSelectRecord = new Record(tDesc.getName(),theSelectAttrs);
         statement = new String(sW);
         return statement;
      }   
      
   
   
      /**
       * The plus sign is removed first because the default number format has no '+' prefix and
       * can't parse one.
       */
      private Object formatNumber(String stringToFormat) throws Exception {
         // first check for a Plus sign on the beginning of the number,
         // and remove it.
         Object theNum = null;
         
         if (stringToFormat.startsWith("+")) {
            stringToFormat = stringToFormat.substring(1);
         }
         NumberFormat nFormat = getNumberFormat();
         // need to check for the e/E character which indicates a scientific
         // notation condition, handled by the Double.
         if (stringToFormat.toUpperCase().indexOf("E") > -1) {
            // Text containing E or e goes through the Double constructor, which reads '.' as the
            // decimal point whatever the locale. For example, "+1.5E3" gives 1500.0. Any other
            // text containing that letter also lands here and throws NumberFormatException.
            theNum = new Double(stringToFormat);
         } else {
            // parse follows the default locale and stops at the first character it can't use. In a
            // US locale "1,234.5" gives 1234.5 and "12abc" gives 12; in a German locale "1.234,5"
            // gives 1234.5.
            Number number = nFormat.parse(stringToFormat);
            theNum = new Double(number.doubleValue());
         }
         return theNum;
      }
   
      private Object formatScientificNumber(String stringToFormat) throws Exception {
         // need to check for the e/E character which indicates a scientific
         // notation condition, handled by the Double; otherwise a BigDecimal
         // is used.
         if (stringToFormat.startsWith("+")) {
            stringToFormat = stringToFormat.substring(1);
         }
         Number number = null;
         // Exponent text becomes a Double, so "2.5E-3" gives 0.0025. Other text keeps its exact
         // digits in a BigDecimal.
         if (stringToFormat.toUpperCase().indexOf("E") > -1) {
             number = new Double(stringToFormat);
         } else {
             number = new BigDecimal(stringToFormat);
         }
         return number;
      }
      
      private NumberFormat getNumberFormat() {
         // Cached per worker with the default locale at first use. NumberFormat isn't
         // synchronized, and only this worker's thread uses this instance.
         if (theNumberFormat == null) {
            theNumberFormat =
                  NumberFormat.getNumberInstance(Locale.getDefault());
         }
         return theNumberFormat;
      }
      
      /**
       * Determine whether this value is a NULL literal value.
       * @param value
       * @return true if it's a null literal value
       */
      private boolean isNullValue(String value) {
         boolean nullValue = false;
         if (isNULLCheckEnabled()) {
            // see if value is NULL string literal
            if (value.equals(getNULLStringLiteral())) {
               nullValue = true;
            }
         }
         return nullValue;   
      }
      
      /**
       * Reads whether checking for NULL literal values is enabled.
       */
      private void setEnableNULLCheck() {
         // retrieve the value by going back to the director
         MassLoadDirector dir = this.outer.getDirector();
         String tmpString = MassLoadDirector.getIDResourceString("EnableNULLCheck");
         if (tmpString != null) {
            // Only "true" in any case enables the check; a missing resource disables it.
            theEnableNULLCheck = (Boolean.valueOf(tmpString)).booleanValue();
         } else {
            theEnableNULLCheck = false; 
         }
         String messageKey = "";
         if (theEnableNULLCheck) {
            messageKey = "InfoNULLCheckEnabled";
         } else {
            messageKey = "InfoNULLCheckNotEnabled";
         }
         // set the message here once
         TraceMessage message = new TraceMessage(getClass(), "setEnableNULLCheck",
                                                 messageKey, thePropertyFileName);
      }
      
      /**
       * Return the string that denotes a NULL literal value.
       * @return the NULL literal string
       */
      private String getNULLStringLiteral() {
         // The literal is looked up once and cached. While the resource yields null it is looked
         // up again on every call.
         if (theNULLLiteralString == null) {
            // retrieve the value by going back to the director
            MassLoadDirector dir = this.outer.getDirector();
            theNULLLiteralString =
                  MassLoadDirector.getIDResourceString("NULLStringLiteral");
            // set the message here once
            TraceMessage message = new TraceMessage(getClass(),
                  "getNULLStringLiteral", "InfoNULLStringLiteral", thePropertyFileName);
         }
         return theNULLLiteralString;
      }
      
      private boolean isNULLCheckEnabled() {
         return theEnableNULLCheck;
      }
   
   
   }
}
