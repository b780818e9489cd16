/*
 * Turns batches of parsed records into formatted column-list and value strings for the database
 * loader, running the formatting on worker threads fed through an internal queue. event() is the
 * producer: it queues each PassRecordEvent, throttling the caller between the environment's high
 * and low marks, and reacts to EndValidateEvent and TerminateEvent by queuing one end marker per
 * worker and joining the threads. Each worker takes queue elements, formats the batch against the
 * table descriptor from the director, and publishes one FormattedRecordEvent per batch. The
 * terminate and failure flags are shared between event() and the workers through synchronized
 * accessors, and once either is set the workers discard the remaining queue elements. setDirector
 * must run before any record arrives, since event() reads the environment's marks and formatting
 * reads the connection and delimiters it caches.
 */
package com.ibm.wca.MassLoader.Formatter;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.ColumnDescriptor;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Director.TableDescriptor;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.EndValidateEvent;
import com.ibm.wca.MassLoader.Events.FormatFailEvent;
import com.ibm.wca.MassLoader.Events.FormattedRecordEvent;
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

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class DefaultFormatter extends Formatter {


  /**
   * Hand-off between event() and the worker threads; being static, every DefaultFormatter shares
   * it, and each constructor replaces it with a new queue.
   */
  private static MassLoadEventQueue theFormatterEventQ = null;

  private static String thePropertyFileName =
    "com.ibm.wca.MassLoader.Formatter.FormatterProperty";
  /**
   * Set by TerminateEvent; from then on event() returns at once for every later event, including a
   * second terminate.
   */
  private boolean theInTerminateFlag = false;
  private Array   theThreads = null;
  private DbConnection theConnection = null;
  private String theColumnDelimiter = null;
  private String theCharacterDelimiter = null;
  /**
   * Only one worker thread is started; the number of end markers queued and threads joined follows
   * this value.
   */
  private static final int theNumberOfWorkers = 1;
  /**
   * Set by a worker on an unknown event type, a missing table descriptor or a formatting
   * exception; afterwards workers skip the remaining batches and no further FormattedRecordEvent
   * is published.
   */
  private boolean theFormatterFailedFlag = false;
  private boolean theTerminateEventReceivedFlag = false;
  private MassLoadEnv theEnvironment;


  public DefaultFormatter() {

     // The queue must exist before the workers start, because their run() reads it through
     // getEventFromQ.
     theFormatterEventQ = new MassLoadEventQueue();
     addGeneratedEvents();
     addInterestedEvents();
     theThreads =new  Array();


     // Workers start here, before setDirector has cached the connection and delimiters, so they
     // must not format anything until records are queued after setup.
     int numberOfWorkers = getNumberOfWorkers();
     for (int i = 0; i < numberOfWorkers; i++) {
        Thread thread =new  FormatWorker(this);
        thread.start();
        theThreads.add(thread);
     }
  }


  /**
   * Caches the environment, connection and both delimiters; the delimiters come from resource
   * strings rather than the environment.
   */
  public void setDirector(MassLoadDirector theDirector)
  {
    super.setDirector(theDirector);
    theEnvironment = getDirector().getEnvironment();
    theConnection = theEnvironment.getConnection();
    theColumnDelimiter = MassLoadDirector.getIDResourceString("ColumnDelimiter");
    theCharacterDelimiter = MassLoadDirector.getIDResourceString("CharacterDelimiter");

  }

  public void event(MassLoaderEvent theEvent) {
    String theEventName            = null;

    theEventName = theEvent.getClass().getName();
    // After a terminate, every incoming event is dropped without tracing or queuing.
    if (theInTerminateFlag) return;
    TraceMessage theMessage = new TraceMessage(this.getClass(),
                                               "event",
                                               "FormatterReceivedEvent",
                                                thePropertyFileName,
                                                new Object[] {theEventName});
    if (theEvent instanceof PassRecordEvent) {
      QueueElement theElement = new QueueElement (theEvent);

      // Back-pressure on the caller: with high mark 100 and low mark 50, a put finding 100 queued
      // elements polls every 500 ms until at most 50 remain, then queues; interruptions while
      // sleeping are ignored and polling continues.
      if ( theFormatterEventQ.getQueueLength() >= theEnvironment.getHighMark() )
         // once the queue reaches the high mark, sleep until it drains to the low mark
         while (theFormatterEventQ.getQueueLength() > theEnvironment.getLowMark() )
             try {Thread.sleep(500);} catch (Exception e)
             {
             }
      theFormatterEventQ.put (theElement);
      return;
    }

    // handle end of queue
    else if (theEvent instanceof EndValidateEvent) {  // end validate event
       // An element wrapping null serves as the end marker; one is queued per worker so each
       // worker's loop leaves after the records queued before it.
       QueueElement theEndElement = new QueueElement (null);
       // send an end marker for each worker
       int n = getNumberOfWorkers();
       for (int i = 0; i < n; i++)
          theFormatterEventQ.put( theEndElement);
       // wait for the worker threads to complete their work
       boolean theInterrupted = true;
       // If a join is interrupted, the whole pass restarts from the first thread; joining an
       // already finished thread returns immediately.
       while (theInterrupted) {
         try {
           Enumeration e = theThreads.elements(); // wait for threads
           while (e.hasMoreElements()) {
             Thread theThread = (Thread) e.nextElement();
             theThread.join();
           }
           theInterrupted = false;
         } catch (InterruptedException e) {}
       } // wait for threads to end
       // A TerminateEvent handled while the joins were waiting sets the flag, and then no
       // EndFormatEvent is broadcast from this path.
       if (!theInTerminateFlag)
          MassLoaderEventHandler.notifyListners(new EndFormatEvent(this));
       return;
    } // end of the queue

    // handle a terminate event
    else if (theEvent instanceof TerminateEvent) {
      theInTerminateFlag = true;
      theTerminateEventReceivedFlag = true;
      // Removing the FormattedRecordEvent listeners stops any batch a worker is still finishing
      // from reaching the downstream stages.
      MassLoaderEventHandler.removeListenersForEvent(formattedRecordEventClass == null ? (formattedRecordEventClass = DefaultFormatter.loadClass("com.ibm.wca.MassLoader.Events.FormattedRecordEvent")) : formattedRecordEventClass);    // turn off all formatted records
      QueueElement theEndElement  = new QueueElement( null);
      // send an end marker for each worker
      int n = getNumberOfWorkers();
      for (int i = 0; i < n; i++)
          theFormatterEventQ.put( theEndElement);
       // wait for the worker threads to complete their work
      boolean theInterrupted = true;
      while (theInterrupted) {
         try {
           Enumeration e = theThreads.elements(); // wait for threads
           while (e.hasMoreElements()) {
             Thread theThread = (Thread) e.nextElement();
             // Bounded join, so a worker may still be running when the end event is sent; the
             // terminate flag keeps it from formatting further batches.
             theThread.join(MassLoadEnv.DEFAULT_TIMEOUT); // don't sit around forever waiting for them
           }
           theInterrupted = false;
         } catch (InterruptedException theException) {}
      } // wait for threads to end
      // The end event goes straight to the director instead of through the listener broadcast used
      // after EndValidateEvent.
      getDirector().event(new EndFormatEvent(this));
      return;
    }
  }

  // getEventFromQ() get an event from the internal queue
  protected synchronized QueueElement getEventFromQ()
  {
    return theFormatterEventQ.get();
  }

  /**
   * Add all the events that this class is interested in.
   * These events should be included in this routine because this Formatter
   * handles them.
   **/

  protected void addInterestedEvents() {
    // Each class object is loaded once and cached in the static fields at the end of the class.
    addInterestedEvent(passRecordEventClass == null ? (passRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.PassRecordEvent")) : passRecordEventClass);
    addInterestedEvent(endValidateEventClass == null ? (endValidateEventClass = loadClass("com.ibm.wca.MassLoader.Events.EndValidateEvent")) : endValidateEventClass);
    addInterestedEvent(terminateEventClass == null ? (terminateEventClass = loadClass("com.ibm.wca.MassLoader.Events.TerminateEvent")) : terminateEventClass);
  }

  /**
   * Add all the events that this class generates.
   * These events should be included in this routine because only this Formatter
   * generates them.
   **/
  protected void addGeneratedEvents() {
    addGeneratedEvent(formattedRecordEventClass == null ? (formattedRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.FormattedRecordEvent")) : formattedRecordEventClass);
    addGeneratedEvent(endFormatEventClass == null ? (endFormatEventClass = loadClass("com.ibm.wca.MassLoader.Events.EndFormatEvent")) : endFormatEventClass);
  }

  private DbConnection getConnection() {
    return theConnection;
  }

  private String getColumnDelimiter() {
    return theColumnDelimiter;
  }

  private String getCharacterDelimiter() {
    return theCharacterDelimiter;
  }

  private static int getNumberOfWorkers() {
    return theNumberOfWorkers;
  }

  /**
   * Synchronized because the flags are written by the event thread and by worker threads and read
   * by the workers before each batch.
   */
  public synchronized void setTerminateEventReceivedFlag(boolean TerminateEventReceivedFlag) {
    theTerminateEventReceivedFlag = TerminateEventReceivedFlag;
  }
  public synchronized boolean getTerminateEventReceivedFlag() {
    return theTerminateEventReceivedFlag;
  }

  public synchronized void setFormatterFailedFlag(boolean theFlag) {
    theFormatterFailedFlag = theFlag;
  }

  public synchronized boolean getFormatterFailedFlag() {
    return theFormatterFailedFlag;
  }


  /**
   * A static nested class holding its formatter explicitly, which lets it read the formatter's
   * private connection, delimiters and flags.
   */
  private static class FormatWorker extends Thread {
    private final DefaultFormatter theFormatter;
    public FormatWorker(DefaultFormatter theFormatter) {
      this.theFormatter = theFormatter;
    }

    public void run()
    {
     QueueElement theElement = null;
     MassLoaderEvent theEvent      = null;
     String theEventName = null;
     theElement =theFormatter.getEventFromQ();
     // Loops until an end-marker element; each element taken before that is formatted or, once
     // terminate or failure is flagged, discarded.
     while (!(theElement.isEndQueue())) {
       theEvent = theElement.getValue();
       theEventName = theEvent.getClass().getName();
       // after a terminate or a failure the remaining events are drained without work
       if (!(theFormatter.getTerminateEventReceivedFlag()) && !(theFormatter.getFormatterFailedFlag())) {
         // Only PassRecordEvent is expected on the queue; any other event marks the formatter
         // failed.
         if ((passRecordEventClass == null ? (passRecordEventClass = DefaultFormatter.loadClass("com.ibm.wca.MassLoader.Events.PassRecordEvent")) : passRecordEventClass).isInstance(theEvent)) {
             Array theRecords  = ((PassRecordEvent)theEvent).getRecords();
             formatRecords(theRecords);
         }
         else {
           String theEventClassName = theEvent.getClass().getName();
           theFormatter.setFormatterFailedFlag(true);
           ErrorMessage theMessage = new ErrorMessage(this.getClass(),
                                                      "run",
                                                      "UnknownEventType",
                                             thePropertyFileName,
                                             new Object[] {theEventClassName} );
           // The failure event names the worker thread as its source, not the formatter.
           MassLoaderEventHandler.notifyListners(new FormatFailEvent(this));
         }
       }
       theElement =theFormatter.getEventFromQ(); // get the next anything on the queue;
     } // end of while
     // exit the thread if we reach the end of queue
  }

  // handle formatting a list of records

  protected void formatRecords(Array theRecords)  {
    Record  theRecord   = null;
    String  theFormattedRecords = null;
    String  theFormattedValues = null;
    String  theTable    = null;
    Enumeration theRecordEnum = null;
    String theColumnName;
    String theColumnValue;
    String theFormattedValue;

    int theNumberOfColumns = 0;
    int theColumnCnt = 1;
    int theRecordCnt = 0;
    FormattedRecordEvent theFormattedRecordEvent = null;

    int thenumberRecords = theRecords.size();
    // An empty batch publishes nothing.
    if (thenumberRecords <= 0) return;
    else
    {
       theRecord    = (Record)theRecords.at(0);
       String theTableName = theRecord.getName();
       // The upper-case name is only used for the descriptor lookup; the qualified name keeps the
       // record's original case.
       theTable      = theTableName.toUpperCase();
       TableDescriptor theDescriptor =
              theFormatter.getDirector().getTableDescriptor(theTable);
       if ( theDescriptor == null ) {
         theFormatter.setFormatterFailedFlag(true);
         // report the error and notify the listeners of the failure
         ErrorMessage theMessage = new ErrorMessage(this.getClass(),
                                                    "formatRecords",
                                                    "UnableToGetTableDescriptorError",
                                                    thePropertyFileName,
                                                    new Object[] {theTable});
         MassLoaderEventHandler.notifyListners(new FormatFailEvent(this));
         return;
       } // unable to get table descriptor
       else
       {
          String theSchemaName = theDescriptor.getSchemaName();
          String fullyQualifiedTableName = new String();
          // A schema of "S" and table "orders" give "S.orders"; a null or empty schema leaves the
          // bare table name.
          if ( theSchemaName != null && !(theSchemaName.equals("")) )
             fullyQualifiedTableName = theSchemaName + "." + theTableName;
          else
             fullyQualifiedTableName = theTableName;
          theFormattedRecordEvent = new FormattedRecordEvent(theFormatter, fullyQualifiedTableName);
          for ( theRecordCnt = 0; theRecordCnt < thenumberRecords; theRecordCnt ++ ) {

              // theRecord has String record Name with AttributeName / Attribute Value pairs
              theRecord            = (Record)theRecords.at(theRecordCnt);
              theFormattedRecords  = new String();
              theFormattedValues   = new String();
              RecordAttributes theAttributes = theRecord.getAttributes();
              // The table descriptor is used as a map whose elements are column descriptors, so
              // column order follows the map's enumeration and is the same for every record of the
              // batch.
              HashMap theColumns   = (HashMap) theDescriptor;
              theRecordEnum        = theColumns.elements();
              theNumberOfColumns   = theAttributes.getCount();
              // The counter drives the separators: any column after the first is preceded by a
              // comma in the names and by the column delimiter in the values.
              theColumnCnt         = 0;
              //loop through columns
              while (theRecordEnum.hasMoreElements()) {
                ColumnDescriptor theColumnDescriptor = (ColumnDescriptor)theRecordEnum.nextElement();
                theColumnName        = theColumnDescriptor.getColumnName();
                // Attribute keys are looked up in lower case; null means the record has no value
                // for this column.
                theColumnValue       = theAttributes.getValue(theColumnName.toLowerCase());
                // on DB2/iSeries, also list columns that have no value
                if (theFormatter.getDirector().getEnvironment().getConnection().getDbVendorName().equalsIgnoreCase("DB2/iSeries")) {
                  MassLoadEnv theEnvironment = theFormatter.getDirector().getEnvironment();
                  // On DB2/iSeries an absent column is still named and gets an empty value slot,
                  // unless a delete, CA delete or SQL flag is set. With columns A="1" and B absent
                  // and column delimiter d, names become "A,B" and values "1" + d, before the
                  // trailing delimiter is added below.
                  if (  ( (theColumnValue == null) && (!(theEnvironment.getCADeleteFlag())) ) && ( (!theEnvironment.getDeleteFlag()) && (!theEnvironment.getSqlFlag())) ) {
                    if (theColumnCnt != 0 )  {
                       theFormattedRecords = theFormattedRecords + ",";
                       theFormattedValues = theFormattedValues + theFormatter.getColumnDelimiter();
                    }
                    theFormattedRecords = theFormattedRecords + theColumnName;
                    theColumnCnt++;
                  } // end of putting null in empty column
                } // end of DB2/iSeries handling
                // handle a valid column
                if ( theColumnValue != null ) {
                  if (theColumnCnt != 0 )  {
                     theFormattedRecords = theFormattedRecords + ",";
                     theFormattedValues = theFormattedValues + theFormatter.getColumnDelimiter();
                  }
                  theFormattedRecords = theFormattedRecords + theColumnName;
                  theFormattedValue = formatValue(theDescriptor,theColumnDescriptor,theColumnValue);
                  theFormattedValues = theFormattedValues + theFormattedValue;
                  theColumnCnt++;
                  // AddOracleCastColumn
                  if (theFormatter.getConnection().getDbVendorName().equals("Oracle")) {
                      short ColumnType = theColumnDescriptor.getColumnType();
                      String theNullCast =  new String("");
                      if (ColumnType == Types.DATE) {
                          theNullCast = theNullCast + " Date(10) \"";
                          theNullCast = theNullCast + "YYYY-MM-DD";
                          theNullCast = theNullCast + "\" ";
                      }
                      if (ColumnType == Types.TIMESTAMP){
                          theNullCast = theNullCast + " Date(20) \"";
                          theNullCast = theNullCast + "YYYY-MM-DD HH24:MI:SS";
                          theNullCast = theNullCast + "\" ";
                      }
                      theFormattedRecords = theFormattedRecords + theNullCast;
                  }
                  // End of Add Oracle column
                } // end of column with valid value
              } // end of looping through the columns
              // trailing separator for DB2/iSeries
              if (theFormatter.getDirector().getEnvironment().getConnection().getDbVendorName().equalsIgnoreCase("DB2/iSeries")) {
                 // DB2/iSeries values end with one more column delimiter whenever any column was
                 // listed, so the example above ends as "1" + d + d.
                 if (theColumnCnt != 0 )
                    theFormattedValues = theFormattedValues + theFormatter.getColumnDelimiter();
              }
              theFormattedRecordEvent.addFormattedRecord(theFormattedRecords,theFormattedValues);
          } // end of looping through the records
          // put all of the formatted records in a formatted record event and notify the listeners
          if (!(theFormatter.getTerminateEventReceivedFlag()) && !(theFormatter.getFormatterFailedFlag()))
            MassLoaderEventHandler.notifyListners(theFormattedRecordEvent);
       } // end of valid table descriptor
    } // valid number of records in the list
    return;
 } // end format records

  // handle formatting of values
  protected String formatValue(TableDescriptor theTableDescriptor, ColumnDescriptor theColumnDescriptor, String theValue)  {

     String theResults  = null;
     String theTimeStampValue = null;
     String Current_Timestamp = "CURRENT TIMESTAMP";
     String OS390LoadWriter = "OS390LoadWriter";

     if (theColumnDescriptor == null) ; // do nothing
     else
     {
        theResults = new String();
        try {
           switch (theColumnDescriptor.getColumnType()) {
              // If char varchar quote the string
              case Types.VARCHAR:
              case Types.CHAR:
              case Types.LONGVARCHAR:
              case MassLoadEnv.AS400_GRAPHIC_TYPE:
              case MassLoadEnv.AS400_VARGRAPHIC_TYPE:
                 theResults = theFormatter.getCharacterDelimiter() + theValue + theFormatter.getCharacterDelimiter();
                 break;
              // if a date field
              case Types.DATE :
                 theResults =  theFormatter.getCharacterDelimiter() + theFormatter.getConnection().formatDate(theValue) + theFormatter.getCharacterDelimiter();
                 break;
              // if a timestamp
              case Types.TIMESTAMP:
                 // special handling for dynamic time stamps/values
                 theTimeStampValue = theValue.toUpperCase().trim();
                 int ZIndex;
                 String theWriterName =
               MassLoadDirector.getIDResourceString("WriterName");
                 ZIndex =  theWriterName.indexOf(OS390LoadWriter);


                 // For a writer whose name contains OS390LoadWriter, the literal CURRENT TIMESTAMP
                 // becomes the local time now, in the yyyy-MM-dd-HH.mm.ss pattern.
                 if ( (theTimeStampValue.equals(Current_Timestamp)) && ZIndex > -1)  {
                    Date todaysDate = new java.util.Date();
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
                    theTimeStampValue = s.format(todaysDate);
                }
                else {
                   // Any other timestamp is converted by the connection from the trimmed value in
                   // its original case.
                   theTimeStampValue = theFormatter.theConnection.formatTimeStamp(theValue.trim());
                }
                theResults = theFormatter.getCharacterDelimiter() + theTimeStampValue + theFormatter.getCharacterDelimiter();
                break;
              // everything else does not need delimiter
              default : theResults = theValue;
                 break;
          } // end of switch
       } catch (Exception theException) {
            // Any exception here, such as a null value reaching trim() or a null writer name,
            // flags the failure and broadcasts a FormatFailEvent. The method then returns the
            // empty string set before the switch, so the record's value slot is left empty.
            theFormatter.setFormatterFailedFlag(true);
            ErrorMessage theMessage = new ErrorMessage(this.getClass(),
                                                       "run",
                                                       "FormattingError",
                                                       thePropertyFileName,
                                                       new Object[] {theTableDescriptor.getName(),
                                                                     theColumnDescriptor.getColumnName(),
                                                                     theValue,
                                                                     theException.getClass(),
                                                                     theException.getMessage()});
            MassLoaderEventHandler.notifyListners(new FormatFailEvent(this));
            return theResults;
         }

      }
      return theResults;
    }

  } // end of formatting class definition


  /**
   * Class objects cached lazily by the ternaries above; the nested worker reads and fills the same
   * fields.
   */
  static Class formattedRecordEventClass;
  static Class passRecordEventClass;
  static Class endValidateEventClass;
  static Class terminateEventClass;
  static Class endFormatEventClass;
  /**
   * A missing class surfaces as NoClassDefFoundError rather than a checked ClassNotFoundException,
   * so callers need no throws clause.
   */
  static Class loadClass(String className) {
      try {
              return Class.forName(className);
      } catch(ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
