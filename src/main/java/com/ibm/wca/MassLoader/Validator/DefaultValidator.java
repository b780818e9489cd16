/*
 * Validates parsed records against table metadata read over JDBC before they are passed on for
 * loading. On the event thread, each new table name gets a descriptor of its columns, primary keys
 * and unique-index columns, which is cached and registered with the director, and every record is
 * queued for a background ValidateWorker thread. A null-valued queue element tells the worker to
 * stop. The worker checks column count, column names, required columns and key presence by the
 * mode taken from the environment, and sends each passing record on in its own PassRecordEvent.
 * Every failure goes through processFailure, which raises a shared failed flag and emits an
 * ErrorEvent; once that flag or the terminate flag is set, the worker stops validating.
 * setDirector must run before records arrive, because it sets the environment and connections and
 * starts the worker.
 */
package com.ibm.wca.MassLoader.Validator;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;
import COM.objectspace.jgl.HashMapIterator;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.ColumnDescriptor;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Director.TableDescriptor;
import com.ibm.wca.MassLoader.Events.EndParseEvent;
import com.ibm.wca.MassLoader.Events.EndValidateEvent;
import com.ibm.wca.MassLoader.Events.ErrorEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.PassRecordEvent;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;
import com.ibm.wca.MassLoader.Events.RecordEvent;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Events.ValidatedRecordEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wcm.common.Debug;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Listens for record, end-of-parse and terminate events and works on two threads: the caller of
 * event() fills theQueue and the ValidateWorker empties it. The flags the worker reads are
 * therefore reached through synchronized accessors.
 */
public class DefaultValidator extends Validator
{
  // instance variable(s)
  private DbConnection theConnection;
  /**
   * Second connection, opened in setDirector from the environment's data source and credentials.
   * Metadata is read from it only when the vendor name is Oracle, and it is closed after the
   * worker is joined on end-of-parse or terminate.
   */
  private Connection theJDBCConnection = null;
  private MassLoadEnv theEnvironment;
  /**
   * Created and started in setDirector and null until then, so event() relies on setDirector
   * having run first.
   */
  private ValidateWorker theWorker = null;
  private boolean theTerminateFlag = false;
  /**
   * Hand-off between event() and the worker. Each element wraps a ValidatedRecordEvent, the
   * TerminateEvent or null, and a null value ends the worker's loop.
   */
  private MassLoadEventQueue theQueue = null;
  /**
   * Keyed by upper-cased table name, so metadata is queried once per table for the whole run.
   */
  private HashMap theDescriptors;
  private static String thePropertyFileName =
         "com.ibm.wca.MassLoader.Validator.ValidatorProperty";
  /**
   * Mode codes compared in validatePrimaryExists and validateUIExists. They hold the same numbers
   * as LOADMODE and JDBCMODE below, so a worker in JDBCMODE (2) passes the test for theImportMode
   * (2).
   */
  private final static int theLoadMode         = 1;
  private final static int theImportMode       = 2;
  private final static int theJDBCMode         = 3;
  private final static int theDeleteMode       = 4;

  /**
   * Worker modes, chosen once per run from the environment flags: load takes precedence over
   * delete, create-only and load-only, and JDBCMODE is the fallback.
   */
  private final static int LOADMODE            = 1;
  private final static int JDBCMODE            = 2;
  private final static int DELETEMODE          = 3;
  private final static int CREATEONLYMODE      = 4;
  private final static int LOADONLYMODE        = 5;

  /**
   * Results of validateModeCriteria for a table with no primary key: insert the record, fail
   * validation, or drop the record without error.
   */
  private final static int theMissingPrimaryActionInsert = 0;
  private final static int theMissingPrimaryActionError  = 1;
  private final static int theMissingPrimaryActionSkip   = 2;

  /**
   * Keeps EndValidateEvent to at most one send, and tells the terminate branch whether the worker
   * was already joined.
   */
  private boolean theValidatorEndEventSentFlag = false;

  /**
   * Once true, event() ignores every later event and the worker no longer inspects what it
   * dequeues.
   */
  private boolean theTerminateEventReceivedFlag = false;
  /**
   * Raised by processFailure on any validation error. After that the worker validates no further
   * records and sends no PassRecordEvent.
   */
  private boolean theValidatorFailedFlag = false;

  private ResourceBundle theMessageBundle = null;

  // end of instance variable(s)

  public DefaultValidator()
              throws Exception
  {
    super();
    // Event registration runs before the queue exists; an event class that cannot be found escapes
    // from loadClass as NoClassDefFoundError.
    addGeneratedEvents();
    addInterestedEvents();

    theDescriptors = new HashMap();
    theQueue = new MassLoadEventQueue();
  }
  public void event(MassLoaderEvent event)
  {
    if( !theTerminateEventReceivedFlag)
    {
      new TraceMessage(getClass(),
                        "event",
                        "ValidatorReceivedEvent",
                        thePropertyFileName,
                        new Object[] { event.getClass().getName() });
      // Records in the event are handled in order. The first exception ends the loop, so later
      // records of the same event are not queued.
      if (event instanceof RecordEvent) {
          Array theRecords = ((RecordEvent)event).getRecords();
          int theSize = theRecords.size();
          try {
            for ( int i = 0 ; i < theSize ; i++) {
              Record theRecord = null;
              theRecord = (Record)theRecords.at(i);
              // The upper-cased name serves as cache key, director key and metadata query name, so
              // the same table in different letter case shares one descriptor.
              String theName = theRecord.getName().toUpperCase();
              // Metadata is built only the first time a table name is seen; later records reuse
              // the cached descriptor.
              if( theDescriptors.find(theName).atEnd()) {
                TableDescriptor theTableDescriptor = null;
                TableDescriptor aDescriptor = new TableDescriptor(theName);
                DatabaseMetaData theDbMeta = null;
                // With the Oracle vendor name, metadata comes from the separate connection opened
                // in setDirector; other vendors use the shared DbConnection.
                if( theConnection.getDbVendorName().trim().
                    equalsIgnoreCase("Oracle")) {
                  theDbMeta = theJDBCConnection.getMetaData();
                }
                else {
                  theDbMeta = theConnection.getConnection().getMetaData();
                }
                ResultSet theResult = null;
                // Schema resolution order: the environment's schema name, then the SchemaName
                // resource string, then a catalog search by table name.
                String aSchema = theEnvironment.getSchemaName();
                String theSchema = null;
                if( aSchema != null) {
                  theSchema = aSchema;
                }
                else {
                  String cSchema = MassLoadDirector.getIDResourceString(
                                               "SchemaName");
                  if( cSchema != null) {
                    theSchema = cSchema;
                  }
                  else {
                    // Any failure during the search is ignored and leaves theSchema null.
                    // getColumns and the later queries then get a null schema, which JDBC treats
                    // as no schema filter.
                    try {
                      // Null catalog and schema arguments search every schema for tables matching
                      // theName.
                      theResult = theDbMeta.getTables(null, null, theName, null);
                      while (theResult.next()) {
                        // getTables treats the name as a pattern in which _ and % match other
                        // characters, so only rows whose name equals theName exactly are used.
                        if( theName.equals(theResult.getString("TABLE_NAME"))) {
                          if( theConnection.getDbVendorName().trim().
                             equalsIgnoreCase("Oracle")) {
                            String str = new String();
                            str = theResult.getString("TABLE_SCHEM");
                            // Rows in SYS or SYSTEM are passed over. A table ORDERS found in SYS
                            // and in APP therefore resolves to APP, and if only system schemas
                            // hold it the search leaves theSchema null.
                            if( (!str.equals("SYS")) && (!str.equals("SYSTEM"))) {
                              theSchema = str;
                              break;
                            }
                          }
                          else if( theConnection.getDbVendorName().trim().
                                   equalsIgnoreCase("DB2/iSeries")) {
                                   // For this vendor the connecting user name is taken as the
                                   // schema instead of the row's schema.
                                   theSchema = theDbMeta.getUserName().
                                               toUpperCase();
                                   break;
                          }
                          else {
                            // Other vendors take the schema of the first row whose name matches
                            // exactly.
                            theSchema = theResult.getString("TABLE_SCHEM");
                            break;
                          }
                        }
                      }
                      theResult.close();
                    }
                    catch(Exception se) {}
                  }
                }
                // Only a resolved schema is stored on the descriptor, and it is upper-cased.
                if( theSchema != null) aDescriptor.setSchemaName(theSchema.toUpperCase());
                // Adds one ColumnDescriptor per column row, stored under its key(). This count of
                // entries is what validateColumnCounts later compares against.
                theResult = theDbMeta.getColumns(null, theSchema, theName, null);
                while (theResult.next()) {
                  Integer theOrdinal = new Integer(
                                   theResult.getInt("ORDINAL_POSITION"));
                  String theColumnName = theResult.getString("COLUMN_NAME");
                  short theDataType = theResult.getShort("DATA_TYPE");
                  String theIsNullable = theResult.getString("IS_NULLABLE");
                  int theColumnSize = theResult.getInt("COLUMN_SIZE");
                  int theDecimalDigits = theResult.getInt("DECIMAL_DIGITS");
                  ColumnDescriptor theColumnDescriptor = null;
                  String theColumnDef = null;
                  // For Oracle the column default is not read, and an empty string is stored
                  // instead.
                  if( theConnection.getDbVendorName().trim().
                      equalsIgnoreCase("Oracle")) {
                      theColumnDef = new String("");
                  }
                  else {
                    theColumnDef = theResult.getString("COLUMN_DEF");
                  }
                  theColumnDescriptor = new ColumnDescriptor(
                                                 theOrdinal,
                                                 theColumnName,
                                                 theDataType,
                                                 theIsNullable,
                                                 theColumnSize,
                                                 theDecimalDigits,
                                                 theColumnDef);
                  new TraceMessage(getClass(),
                                   "event",
                                   "NewColumnDescriptor",
                                   thePropertyFileName,
                                   new Object[] {
                                   theSchema,
                                   theName,
                                   theColumnDescriptor.getColumnName()
                                   } );
                  aDescriptor.put(theColumnDescriptor.key(),
                                      theColumnDescriptor);
                }
                theResult.close();
                theTableDescriptor = null;
                // No column rows means the table was not found: the validator is marked failed and
                // an ErrorEvent sent. The empty descriptor is still cached and the record still
                // queued, and the worker then passes over it because the failed flag is set.
                if( aDescriptor.size() == 0) {
                  String theErrorMessageKey = "TableNotExist";
                  Object[] theMessagePattern = { theName };
                  setValidatorFailedFlag(true);
                  new ErrorMessage(getClass(),
                                   "event",
                                   theErrorMessageKey,
                                   thePropertyFileName,
                                   theMessagePattern);
                  processFailure(theRecord,
                                 theErrorMessageKey,
                                 theMessagePattern);
                }
                // Primary key columns are marked with their KEY_SEQ position within the key.
                theResult = theDbMeta.getPrimaryKeys(null, theSchema, theName);
                while (theResult.next()) {
                  String theColumnName = theResult.getString("COLUMN_NAME");
                  new TraceMessage(getClass(),
                                   "event",
                                   "InfoPrimaryKey",
                                   thePropertyFileName,
                                   new Object[] {
                                   theSchema,
                                   theName,
                                   theColumnName
                                   });
                  aDescriptor.markAsKey(theColumnName,
                                        theResult.getInt("KEY_SEQ"));
                }
                theResult.close();
                // unique=true limits rows to unique indexes, and approximate=true lets the driver
                // answer from cached statistics. Statistic rows carry no INDEX_NAME and are
                // skipped; every column of every unique index is marked as a UI key with sequence
                // 0.
                theResult = theDbMeta.getIndexInfo(null, theSchema, theName, true, true);
                while (theResult.next()) {
                  String theColumnName = null;
                  String theIndexName = null;
                  // Column and index names are read separately, so a failure reading one leaves
                  // only that value null and the row is still considered.
                  try {
                    theColumnName = theResult.getString("COLUMN_NAME");
                  }
                  catch(Exception s) {
                  }
                  try {
                    theIndexName = theResult.getString("INDEX_NAME");
                  }
                  catch(Exception s) {
                  }
                  if( theIndexName != null) {
                    new TraceMessage(getClass(),
                                     "event",
                                     "InfoUIKey",
                                     thePropertyFileName,
                                     new Object[] {
                                     theIndexName,
                                     theName,
                                     theColumnName
                                     } );
                    int theSequence = 0;
                    String theUIColumn = null;
                    try {
                      theUIColumn = theColumnName;
                    }
                    catch (Exception e) {
                    }
                    aDescriptor.markAsUIKey(theUIColumn, theSequence);
                  }
                }
                theResult.close();
                // Registered with the director before caching; the worker looks descriptors up
                // through the director, not through theDescriptors.
                getDirector().addTableDescriptor(aDescriptor);
                theDescriptors.put(theName , aDescriptor);
              }  // end of ---- if( theDescriptors.find(theName).atEnd())
              // Each record is queued alone, so the worker always sees a single-record event.
              ValidatedRecordEvent aRecordEvent = new ValidatedRecordEvent(this, theRecord);
              QueueElement aElement = new QueueElement(aRecordEvent);
              // throttle while the worker queue is above the high mark
              if( theQueue.getQueueLength() >= theEnvironment.getHighMark()) {
                // With high and low marks of 100 and 20, a queue of 100 makes this thread sleep in
                // 500 ms steps until 20 or fewer remain. The isAlive test ends the wait once the
                // worker has stopped, for example after its first failure, when nothing drains the
                // queue any more.
                while (theQueue.getQueueLength() > theEnvironment.getLowMark() &&
                       theWorker.isAlive()) {
                 try {
                   Thread.sleep(500);
                 }
                 catch(Exception e) {
                 }
                }
              }
              theQueue.put(aElement);
            } // end of ---- for()
            // Returning here skips the logging below, which runs only when a record threw.
            return;
          } // end of ---- try
          catch (Exception e) {
            // The exception is logged and printed, but no ErrorEvent is sent and the failed flag
            // is left unchanged.
            Object[] args = { e.getMessage() };
            new ErrorMessage(getClass(),
                             "event",
                             "ValidationError",
                             thePropertyFileName,
                             args);
            e.printStackTrace(System.out);
          }  // end of ---- try .. catch
      }   // end of ---- if (event instanceof RecordEvent)
      else if (event instanceof EndParseEvent) {
         // A null-valued element is the worker's stop marker. Joining waits until the worker has
         // handled everything queued before the extra connection is closed and EndValidateEvent is
         // sent.
         QueueElement endQueue = new QueueElement(null);
         theQueue.put(endQueue);
         try {
           theWorker.join();
           theJDBCConnection.close();
         }
         catch(Exception e) {
         }
         // EndValidateEvent goes out only if no terminate arrived and it was not sent before.
         if( (!theTerminateFlag) && (!theValidatorEndEventSentFlag) &&
             (!theTerminateEventReceivedFlag)) {
           MassLoaderEventHandler.notifyListners(
              new EndValidateEvent(this));
           theValidatorEndEventSentFlag = true;
         }
      }
      else if (event instanceof TerminateEvent) {
         Debug.print(" Default Validator Terminating ..............");
         // Setting this first makes event() drop anything that follows, and makes the worker stop
         // inspecting elements at once.
         theTerminateEventReceivedFlag = true;
         // Pending records are discarded. The worker passes over the TerminateEvent element
         // because the flag is set, and the null element after it ends the worker's loop.
         theQueue.clear();
         theTerminateFlag = true;
         QueueElement aElement = new QueueElement(event);
         theQueue.put(aElement);
         QueueElement releaseQueue = new QueueElement(null);
         theQueue.put(releaseQueue);
         // Skipped if end-of-parse already joined the worker and closed the connection. Otherwise
         // the wait is bounded by DEFAULT_TIMEOUT, and the connection is closed even if the worker
         // is still running.
         if( !theValidatorEndEventSentFlag) {
           try {
             theWorker.join(MassLoadEnv.DEFAULT_TIMEOUT);
             theJDBCConnection.close();
           }
           catch(Exception e) {
          }
         }
         Debug.print(" Default Validator Terminating DONE ..............");
      }
      else {
         // Any other event type is only logged.
         new ErrorMessage(getClass(),
                          "ValidateWorker::event",
                          "UnknownEvent",
                          thePropertyFileName,
                          new Object[] { event.getClass().getName() });
      }
    }   // end of ---- if( !theTerminateEventReceivedFlag)
  }  // end of ---- event()

  /**
   * Returns the cached descriptor, or null if there is none. Keys are upper-cased table names, so
   * the caller must pass the name in upper case to find it.
   */
  public TableDescriptor getDescriptor(String aName ) throws Exception {
    TableDescriptor theDescriptor = null;
    HashMapIterator it = theDescriptors.find(aName);
    if( !it.atEnd()) {
      theDescriptor = (TableDescriptor)it.value();
    }
    return theDescriptor;
  } // end of ---- getDescriptor()

  /**
   * Must be called before any event. It sets the environment and shared connection that event()
   * reads, opens the second connection and starts the worker, which then reads the director's
   * environment.
   */
  public void setDirector(MassLoadDirector aDirector)
  {
    super.setDirector(aDirector);
    theEnvironment = getDirector().getEnvironment();
    theConnection = theEnvironment.getConnection();
    String theDataSource = theEnvironment.getDataSource();
    String theUserId = theEnvironment.getUserId();
    String theUserPwd = theEnvironment.getUserPwd();
    
    try
    {
      // A failure here is only printed, which leaves theJDBCConnection null for the Oracle
      // metadata path.
      theJDBCConnection = theConnection.getNewConnection(theDataSource, 
        theUserId, theUserPwd);
    }
    catch(Exception e)
    { e.printStackTrace();
    }
    // The same validator is passed as both owner and descriptor source. The delete flag decides
    // whether the worker skips the required-column check.
    theWorker = new ValidateWorker(this, this, theQueue,
                                   aDirector.getEnvironment().getDeleteFlag());
    theWorker.start();
  }  // end of ---- setDirector()

  protected void addInterestedEvents() throws Exception
  {
    // Each event class is loaded once into a static field shared by all instances, and later
    // constructions reuse it.
    super.addInterestedEvent(terminateEventClass == null ?
                            (terminateEventClass = loadClass(
                            "com.ibm.wca.MassLoader.Events.TerminateEvent")
                            ) : terminateEventClass );

    super.addInterestedEvent(recordEventClass == null ?
                            (recordEventClass = loadClass(
                            "com.ibm.wca.MassLoader.Events.RecordEvent")
                            ) : recordEventClass );

    super.addInterestedEvent(endParseEventClass == null ?
                            (endParseEventClass = loadClass(
                            "com.ibm.wca.MassLoader.Events.EndParseEvent")
                            ) : endParseEventClass );
  }  // end of ---- addInterestedEvents()

  protected void addGeneratedEvents() throws Exception
  {
    // Declares the events this validator may emit: passed records, validation failures and the end
    // of validation.
    super.addGeneratedEvent(passRecordEventClass == null ?
                           (passRecordEventClass = loadClass(
                           "com.ibm.wca.MassLoader.Events.PassRecordEvent")
                           ) : passRecordEventClass );

    super.addGeneratedEvent(validateFailEventClass == null ?
                           (validateFailEventClass = loadClass(
                           "com.ibm.wca.MassLoader.Events.ValidateFailEvent")
                           ) : validateFailEventClass );

    super.addGeneratedEvent(endValidateEventClass == null ?
                           (endValidateEventClass = loadClass(
                           "com.ibm.wca.MassLoader.Events.EndValidateEvent")
                           ) : endValidateEventClass );
  } // end of ---- addGeneratedEvents()

  /**
   * Synchronized because the worker thread reads these flags while the event thread sets them.
   */
  public synchronized void setTerminateEventReceivedFlag(
                              boolean aFlag) {
    theTerminateEventReceivedFlag = aFlag;
  }

  public synchronized boolean getTerminateEventReceivedFlag() {
    return theTerminateEventReceivedFlag;
  }

  public synchronized void setValidatorFailedFlag(
                              boolean aFlag) {
    theValidatorFailedFlag = aFlag;
  }

  public synchronized boolean getValidatorFailedFlag() {
    return theValidatorFailedFlag;
  }

  /**
   * Every reported failure of the event thread and the worker ends here, so a single error raises
   * the failed flag and stops later records from being validated or passed on.
   */
  private void processFailure(Record aRecord, String aMessageId,
                              Object[] anOptions) {
    Debug.print("Processing failure.... ");
    String theMessage = formatMessage(aMessageId, anOptions);
    setValidatorFailedFlag(true);
    MassLoaderEventHandler.notifyListners(
      new ErrorEvent(this, aRecord, aMessageId, theMessage));
  }  // end of ---- processFailure()

  /**
   * Loads the bundle on first use and caches it. Each message id is looked up there and its
   * MessageFormat placeholders are filled from anOptions; an unknown id makes getString throw
   * MissingResourceException.
   */
  private String formatMessage(String aMessageId, Object[] anOptions) {
    if( theMessageBundle == null) {
      theMessageBundle = ResourceBundle.getBundle(thePropertyFileName);
    }
    MessageFormat theFormatter = new MessageFormat(
                theMessageBundle.getString(aMessageId));
    return theFormatter.format(anOptions);
  }       // end of ---- formatMessage()

  /**
   * Consumer thread: takes queued records one at a time, validates each against its table
   * descriptor and sends passing records on. It ends on a null element, on its first failed check,
   * or when the director reports the maximum error condition.
   */
  private static class ValidateWorker extends Thread
  {
    // instance variable(s)
    private Array theNotNullables = null;
    /**
     * Name lists are rebuilt for each record from the current descriptor. thePrimaries and
     * theUIKeys stay null when the table has no such columns, and a null thePrimaries is how run
     * detects a table without a primary key.
     */
    private Array thePrimaries = null;
    private Array theUIKeys = null;
    private DefaultValidator theValidator = null;
    private MassLoadEventQueue theQueue = null;
    private TableDescriptor theTableDescriptor = null;
    private boolean theDeleteFlag = false;
    private ResourceBundle theMessageBundle = null;
    /**
     * The record being validated; validateColumnCounts reports its failures against it.
     */
    private Record theCurrentRecord = null;
    /**
     * Supplies the director, the shared flags and failure reporting; theValidator is used only to
     * read the environment at start.
     */
    private DefaultValidator theOwner = null;
    // end of instance variable(s)
    public ValidateWorker(DefaultValidator aValidator,
                          DefaultValidator aDescriptor,
                          MassLoadEventQueue aQueue,
                          boolean aDeleteFlag)
    {
      theOwner = aValidator;
      theValidator = aDescriptor;
      theQueue = aQueue;
      theDeleteFlag = aDeleteFlag;
    }  // end of ---- ValidateWorker()
    public void run()
    {
      // The mode flags are read once at start, so later changes to the environment are not seen by
      // this run.
      MassLoadEnv theEnvironment =
               theValidator.getDirector().getEnvironment();
      boolean success = true;
      boolean skipRecord = false;
      int missingPrimaryAction = 0;
      int theMode;
      long theRecordNo = 0;
      Array theRecords = new Array();
      boolean loadFlag = theEnvironment.getLoadFlag();
      boolean deleteFlag = theEnvironment.getDeleteFlag();
      boolean CreateOnlyFlag = theEnvironment.getCreateOnlyFlag();
      boolean LoadOnlyFlag = theEnvironment.getLoadOnlyFlag();
      if( loadFlag) {
        theMode = LOADMODE;
      }
      else if( deleteFlag) {
        theMode = DELETEMODE;
      }
      else if( CreateOnlyFlag) {
        theMode = CREATEONLYMODE;
      }
      else if (LoadOnlyFlag) {
        theMode = LOADONLYMODE;
      }
      else  {
        theMode = JDBCMODE;
      }
      QueueElement theQueueElement = null;
      // get() is evaluated before the other tests, so one more element is taken even when success
      // is already false.
      while ( ((theQueueElement = theQueue.get()).getValue() != null ) && success &&
               !theOwner.getDirector().getMaxErrorCondition()) {
        // While terminating or after any failure, dequeued elements are not inspected. This also
        // lets the TerminateEvent element pass without being cast.
        if(!theOwner.getTerminateEventReceivedFlag() && !theOwner.getValidatorFailedFlag()) {
        Array theValues = ((ValidatedRecordEvent)theQueueElement.getValue()).getRecords();
        // Records are queued one per event, so any other size ends the worker thread at once.
        if( theValues.size() != 1) {
          return;
        }
        theRecordNo++;
        Record theRecord = null;
        theRecord = (Record)theValues.at(0);
        theCurrentRecord = theRecord;
        String theTableName = theRecord.getName();
        // Uses the upper-cased name that event() registered. If the lookup throws, the loop ends
        // before this record is validated.
        try {
          theTableDescriptor =
            theOwner.getDirector().getTableDescriptor(theTableName.toUpperCase());
        }
        catch (Exception e) {
          success = false;
          continue;
          }
        theNotNullables = new Array();
        // Walks every ColumnDescriptor of the table to collect the non-nullable, primary and
        // unique-index column names used by the checks below.
        for( Enumeration e = ((HashMap)theTableDescriptor).elements() ; e.hasMoreElements() ;){
          ColumnDescriptor theColumnDescriptor = (ColumnDescriptor)e.nextElement();

          if(!theColumnDescriptor.isNullable())
          {
            theNotNullables.add(theColumnDescriptor.getColumnName());
          }

          if(theColumnDescriptor.isPrimary())
          {
           if( thePrimaries == null)
              thePrimaries = new Array();
           thePrimaries.add(theColumnDescriptor.getColumnName());
          }

          if(theColumnDescriptor.isUIKey())
          {
           if(theUIKeys == null)
             theUIKeys = new Array();
           theUIKeys.add(theColumnDescriptor.getColumnName());
          }
        } // end of ---- for( Enumeration e

        Array theReloadedValues = null;
        theReloadedValues = ((ValidatedRecordEvent)theQueueElement.getValue()).getRecords();

        // 1) validate tot number of columns
        success = validateColumnCounts(theReloadedValues);

        // Checks run in order, each only if the previous one passed: column count, column names,
        // required columns, then key presence.
        if(success)
        {
          // common processing
          theRecordNo++;
          theRecord = (Record)theReloadedValues.at(0);
          RecordAttributes theAttributes = theRecord.getAttributes();

          // 2) validate column names
          success = validateColumnNames(theAttributes);

          if(success)
          {
            // 3) validate all required columns are present
            if(!theDeleteFlag)
                success = validateReqColumns(theRecord, theAttributes, theMode);
            else
                success = true;

            // With no primary key, the environment decides the record's fate; otherwise every
            // primary key column must have a value.
            if(success)
            {
              //4) Check for existance and validate criteria by mode
              if( thePrimaries == null)
              {
                new TraceMessage(getClass(),
                                 "event",
                                 "NoPrimaryKeys",
                                 thePropertyFileName,
                                 new Object[] { theRecord.getName() });
                // For example, with the sql flag set validateModeCriteria returns Insert, so only
                // unique-index columns are checked. With neither load nor sql flag and a skip
                // disposition, the record is dropped without error.
                int theOption = theMissingPrimaryActionError;
                theOption = validateModeCriteria(theEnvironment,
                                                 theRecord);
              if(theOption == theMissingPrimaryActionSkip)
              {
                skipRecord = true;
                new TraceMessage(getClass(),
                                 "event",
                                 "SkippingRecord",
                                 thePropertyFileName,
                                 new Object[] { theRecord.getName() });
              }
              else if(theOption == theMissingPrimaryActionError)
                success = false;
              if(success && theOption == theMissingPrimaryActionInsert)
              {
                new TraceMessage(getClass(),
                                 "event",
                                 "ValidatingUIKeys",
                                 thePropertyFileName,
                                 new Object[] { theRecord.getName() });
                success = validateUIExists(theRecord, theAttributes, theMode);
              }
            }
            else
              success = validatePrimaryExists(theRecord, theAttributes, theMode);
          }
        }
      }
      // A passing record is sent on alone in a PassRecordEvent, unless it was skipped or the
      // failed flag was raised meanwhile. A skipped record only resets skipRecord for the next
      // one.
      if(success)
      {
        if(!skipRecord)
        {
          theRecords.add(theRecord);
          if( !theOwner.getValidatorFailedFlag()) {
            MassLoaderEventHandler.notifyListners(
                new PassRecordEvent(this, theRecords));
          }
          theRecords.clear();
        }
        else
          skipRecord = false;
      }
      // Per-record state is cleared so the next record, possibly of another table, rebuilds its
      // key lists. Without this, thePrimaries would keep growing across records.
      theTableDescriptor = null;
      theNotNullables = null;
      thePrimaries = null;
      theUIKeys = null;
    }
  }  // end of ---- while
}     // end of ---- run()

   /**
    * Applies only in modes 1 and 2: each primary key column must have a non-null value, looked up
    * by upper-cased name, and the check stops at the first missing one. A complete key marks the
    * record as a probable update; other modes always pass.
    */
   private boolean validatePrimaryExists(Record aRecord,
                                         RecordAttributes theAttributes,
                                         int aMode)
   {
     boolean success = true;
     String theErrorMessageKey = null;
     Object[] theMessagePattern = null;
     if( aMode == theLoadMode || aMode == theImportMode) {
        Enumeration theElements = thePrimaries.elements();
        while (theElements.hasMoreElements() && success) {
          String thePrimary = (String)theElements.nextElement();
          if( theAttributes.getValue(thePrimary.toUpperCase()) == null) {
            theErrorMessageKey = "PrimaryRequired";
            theMessagePattern = new Object[] { thePrimary };
            new ErrorMessage(getClass(),
                             "ValidateWorker::run",
                             theErrorMessageKey,
                             thePropertyFileName,
                             theMessagePattern);
            success = false;
          }
        }
        if( success) {
          aRecord.setProbableUpdate();
        }
      }
      if(!success)
      {
        theOwner.setValidatorFailedFlag(true);
        processFailure(aRecord, theErrorMessageKey, theMessagePattern);
      }
      return success;
    }

   /**
    * The same check for unique-index columns, used when the table has no primary key. With no
    * unique index, or outside modes 1 and 2, the record passes unchanged.
    */
   private boolean validateUIExists(Record aRecord,
                                    RecordAttributes theAttributes,
                                    int aMode)
    {
    boolean success = true;
    String theErrorMessageKey = null;
    Object[] theMessagePattern = null;
    if( (aMode == theLoadMode || aMode == theImportMode) && theUIKeys != null) {
      Enumeration theElements = theUIKeys.elements();
      while (theElements.hasMoreElements() && success) {
        String theAttribute = (String)theElements.nextElement();
        if( theAttributes.getValue(theAttribute.toUpperCase()) == null) {
          theErrorMessageKey = "UniqueIndexRequired";
          theMessagePattern = new Object[] { theAttribute };
          new ErrorMessage(getClass(),
                           "ValidateWorker::run",
                           theErrorMessageKey,
                           thePropertyFileName,
                           theMessagePattern);
          success = false;
        }
      }
      if( success) {
        aRecord.setProbableUpdate();
      }
    }
    if( !success) {
      processFailure(aRecord, theErrorMessageKey,theMessagePattern);
    }
    return success;
  } // end of ---- validateUIExists

  /**
   * Delegates to the owner, so worker failures raise the same failed flag and ErrorEvent as
   * failures on the event thread.
   */
  private void processFailure(Record aRecord, String aMessageId,
                              Object[] anOptions) {
    theOwner.processFailure(aRecord, aMessageId, anOptions);
  }  // end of  processFailure

  /**
   * With the load flag or the sql flag set, the record is inserted without further checks.
   * Otherwise the environment's no-primary disposition picks skip, insert (marking the record as a
   * probable insert), or an error reported as TableNoKey.
   */
  private int validateModeCriteria(MassLoadEnv theEnvironment,
                                   Record theRecord)
  {
    boolean loadFlag = theEnvironment.getLoadFlag();
    boolean jdbcFlag = theEnvironment.getSqlFlag();
    int theAction = theMissingPrimaryActionInsert;
    if( !loadFlag ) {
      if( !jdbcFlag) {
        // the environment decides what to do when no
        // suitable primary key was found: insert, error or skip row
        if( theEnvironment.isNoPrimaryDispositionSkip()) {
          theAction = theMissingPrimaryActionSkip;
        }
        else if( theEnvironment.isNoPrimaryDispositionInsert()) {
          theRecord.setProbableInsert();
        }
        else {
          String theErrorMessageKey = "TableNoKey";
          Object[] theMessagePattern = { theTableDescriptor.getName() };
          new ErrorMessage(getClass(),
                           "ValidateWorker::run",
                           theErrorMessageKey,
                           thePropertyFileName,
                           theMessagePattern);
          processFailure(theRecord,
                         theErrorMessageKey,
                         theMessagePattern);
          theAction = theMissingPrimaryActionError;
        }
      }
    }
    return theAction;
   }  // end of ---- validateModeCriteria()

  /**
   * Every non-nullable column must have a value. A missing one fails the record only in mode 0 or
   * DELETEMODE; in any other mode it marks the record as a probable update and moves on to the
   * next column.
   */
  private boolean validateReqColumns(Record theRecord,
                                     RecordAttributes theAttributes,
                                     int theMode)
  {
          boolean success = true;
      Enumeration theElements = theNotNullables.elements();
      while (theElements.hasMoreElements() && success) {
        String theColumn = (String)theElements.nextElement();
        if (theAttributes.getValue(theColumn.toUpperCase()) == null) {
          if (theMode == 0 || theMode == DELETEMODE) {
            String theErrorMessageKey = "ColumnRequired";
            Object[] theMessagePattern = { theRecord.getName(), theColumn };
            new ErrorMessage(getClass(),

                             "ValidateWorker::run",
                             theErrorMessageKey,
                             thePropertyFileName,
                             theMessagePattern);
            processFailure(theRecord,theErrorMessageKey, theMessagePattern);
            success = false;
          }
          else
          {
              theRecord.setProbableUpdate();
              continue;
          }
        }
      }
      return success;
  } //end of ---- validateReqColumns()

  /**
   * Each attribute name, upper-cased, must be found by containsValue on the descriptor. The first
   * unknown name is logged as ColumnNotExist and ends the check; no ErrorEvent is sent here, and
   * the false result ends the caller's loop.
   */
  private boolean validateColumnNames(RecordAttributes theAttributes)
  {
         int size = theAttributes.getCount();
         boolean success = true;
         for (int i = 0; i < size; i++) {
        if (!theTableDescriptor.containsValue(
                theAttributes.getName(i).toUpperCase())) {
          String theErrorMessageKey = "ColumnNotExist";
          Object[] theMessagePattern =
        { theTableDescriptor.getName(), theAttributes.getName(i)};
          new ErrorMessage(getClass(),
                           "ValidateWorker::run",
                           theErrorMessageKey,
                           thePropertyFileName,
                           theMessagePattern);
          success = false;
          break;
                }
         }
      return success;
  } // end of ---- validateColumnNames( )

  /**
   * Fails if the event holds other than one record, or if the record has more attributes than the
   * table has columns, as with five values for a four-column table. Fewer attributes pass here and
   * are left to the required-column check.
   */
  private boolean validateColumnCounts(Array theReloadedValues) {
       boolean success = true;
       Object[] theMessagePattern = null;
       String theErrorMessageKey = null;
         if (theReloadedValues.size() != 1) {
        new ErrorMessage(getClass(),
                    "ValidateWorker::run",
                    "TooManyRecords",
                    thePropertyFileName,
                    new Object[] { theTableDescriptor.getName() });
            success = false;
         }
         else if (((HashMap)theTableDescriptor).size() <
            ((Record)theReloadedValues.at(0)).getAttributes().getCount()) {
          theErrorMessageKey = "TooManyColumns";
          theMessagePattern =
        new Object[] { theTableDescriptor.getName() };
          new ErrorMessage(getClass(),
                           "ValidateWorker::run",
                           theErrorMessageKey,
                           thePropertyFileName,
                           theMessagePattern);
          success = false;
         }
      if( !success) {
        processFailure(theCurrentRecord,theErrorMessageKey, theMessagePattern);
      }
      return success;
  }
}     // end of -- class-ValidateWorker
// ------------------------------------
// Support methods
// -----------------------------------

   static Class terminateEventClass;
   /**
    * Class objects filled in by addInterestedEvents and addGeneratedEvents on first use and shared
    * by all instances.
    */
   static Class recordEventClass;
   static Class endParseEventClass;
   static Class passRecordEventClass;
   static Class validateFailEventClass;
   static Class endValidateEventClass;
   /**
    * Resolves an event class by name and turns a missing class into NoClassDefFoundError, so
    * callers need not handle a checked exception.
    */
   static Class loadClass(String className){
     try{
        return Class.forName(className);
     }
     catch(ClassNotFoundException e)
     {
        throw new NoClassDefFoundError(e.getMessage());
     }
   }
}     // end of ---- DefaultValidator
