/*
 * Collects formatted records into per-table data files and then runs a database load command on
 * each. Records arrive through event, which queues them with throttling; a single JobThread drains
 * the queue in checkQ, and writeRecords asks getTableInfo for the LoadJob of each table and column
 * list and appends the value to that job's lazily opened .mld file. On the first EndFormatEvent
 * the caller queues an end marker, waits for the worker, and loadTables writes a .cmd control file
 * per LoadJob and runs the command the DbConnection builds, in the order the jobs were created.
 * With the load-only flag, setDirector instead rewrites the .cmd files already in the load
 * directory and runs them.
 */
package com.ibm.wca.MassLoader.Writer;

import COM.objectspace.jgl.Array;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.EndWriteEvent;
import com.ibm.wca.MassLoader.Events.FormattedRecordEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Events.WriterFailEvent;
import com.ibm.wca.MassLoader.Formatter.DefaultFormatter;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wcm.common.UTF8Writer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The event queue, the LoadJob map and loadCommands are used by both the calling thread and the
 * worker; the synchronized methods all lock this writer object.
 */
public class OracleLoadWriter extends Writer
{

  protected static String CMDFILE = "MassLoaderCommand.cmd";
  protected static String LOGFILE = "MassLoaderCommand.log";
  protected static String MLD = ".mld";
  protected static String CMD = ".cmd";
  protected static String LOG = ".log";
  /**
   * Platform values; LINESEP ends each data record, each control file and each rewritten control
   * line.
   */
  protected static String FILESEP = System.getProperty("file.separator");
  protected static String LINESEP = System.getProperty("line.separator");
  private MassLoadEnv theEnvironment;                           // MassLoadEnv
  private MassLoadEventQueue theWriterEventQ = new MassLoadEventQueue();         // event queue
  private boolean theEndFormatEvent = false;              // first time endformatevent sent down, set to true; then do not expect 
  // more formatted record events
  private boolean theInTerminateFlag = false;              // if terminateevent sent down, set to true;
  /**
   * Full paths of the .cmd files found in the load directory in load-only mode; invokeLoadCmdOnly
   * runs them in this order.
   */
  private java.util.Vector theControlFiles = new java.util.Vector();
  private java.util.Hashtable theTableInformationHash = new java.util.Hashtable();    // [key = table name + column format, value = LoadJob]
  /**
   * Tables that already got a REPLACE command; every later LoadJob for the same table gets APPEND,
   * so the first load replaces the table's rows and the rest add to them.
   */
  private java.util.Hashtable tableList = new java.util.Hashtable();
  private DbConnection theConnection = null;                          // connection
  private FileWriter theCommandFileWriter = null;
  private String theColumnDelimiter = null;
  private String theCharacterDelimiter = null;
  private Array theWorkers = new Array();                        // threads to write to output files
  private static final int theNumberOfWorkers = 1;                        // number of worker threads
  // properties for this class should be stored in this propertyfilename
  private static String thePropertyFileName = "com.ibm.wca.MassLoader.Writer.WriterProperty";
  /**
   * Keys of theTableInformationHash in creation order; loadTables walks this list so load commands
   * run in the order table and column pairs were first seen.
   */
  private Array loadCommands = new Array();
  /**
   * Class objects cached on first use through classForName.
   */
  static Class formattedRecordEventClass;
  static Class endFormatEventClass;
  static Class terminateEventClass;
  static Class endWriteEventClass;
  static Class writerFailEventClass;

  /**
   * Feeds three batches of sample records, each under its own column list so each maps to its own
   * LoadJob key, then ends formatting, which drives the whole write, control-file and load path.
   * setDirector must have run first, because event reads the queue marks from the environment.
   */
  public void tester()
  {
    FormattedRecordEvent frecevent = new FormattedRecordEvent("test", "TEST");
    frecevent.addFormattedRecord("EMPNO,ENAME,JOB,MGR", "9001;Name 1;job 1;1001");
    frecevent.addFormattedRecord("EMPNO,ENAME,JOB,MGR", "9002;Name 2;job 2;1002");
    frecevent.addFormattedRecord("EMPNO,ENAME,JOB,MGR", "9003;Name 3;\"job 3\";1003");
    event(frecevent);

    FormattedRecordEvent frecevent2 = new FormattedRecordEvent("test2", "TEST");
    frecevent2.addFormattedRecord("EMPNO,ENAME,MGR", "9004;\"Name 4\";1004");
    frecevent2.addFormattedRecord("EMPNO,ENAME,MGR", "9005;\"Name 5\";1005");
    frecevent2.addFormattedRecord("EMPNO,ENAME,MGR", "9006;\"Name 6\";1006");
    event(frecevent2);

    FormattedRecordEvent frecevent3 = new FormattedRecordEvent("test3", "TEST");
    frecevent3.addFormattedRecord("EMPNO,ENAME,HIREDATE", "9007;\"Name 7\";\"12-DEC-2000\"");
    frecevent3.addFormattedRecord("EMPNO,ENAME,HIREDATE", "9908;\"Name 8\";\"12-DEC-2000\"");
    frecevent3.addFormattedRecord("EMPNO,ENAME,HIREDATE", "9909;\"Name 9\";\"12-DEC-2000 1.50.23 PM\"");

    event(frecevent3);


    EndFormatEvent efe = new EndFormatEvent(new DefaultFormatter());
    event(efe);
  }
  
  /**
   * Starts the single worker at construction, before setDirector supplies the environment; the
   * thread is kept in theWorkers so end of formatting and termination can join it.
   */
  public OracleLoadWriter()
  {
    theWriterEventQ = new MassLoadEventQueue();
    addGeneratedEvents();
    addInterestedEvents();
    Thread theJobThread = new JobThread(this);
    theJobThread.start();
    theWorkers.add(theJobThread);
  }

  /**
   * Caches the environment, connection and delimiter strings that LoadJob uses later; in load-only
   * mode the existing control files are run right here instead of waiting for records.
   */
  public void setDirector(MassLoadDirector theDirector)
  {
    super.setDirector(theDirector);
    theEnvironment = getDirector().getEnvironment();
    theConnection = theEnvironment.getConnection();
    theColumnDelimiter = getDirector().getIDResourceString("ColumnDelimiter");
    theCharacterDelimiter = getDirector().getIDResourceString("CharacterDelimiter");
    if (theEnvironment.getLoadOnlyFlag()) loadTablesOnly();
  }

  /**
   * Dispatches on event type; once a TerminateEvent has been handled, every later event is
   * ignored.
   */
  public void event(MassLoaderEvent theEvent)
  {
    if (!theInTerminateFlag)
    {
      if (theEvent instanceof FormattedRecordEvent)
      {
        QueueElement aQueueElement = new QueueElement(theEvent);

        // throttle: once the queue reaches the high mark, wait until it drains to the low mark
        int iQsize = theWriterEventQ.getQueueLength();
        // Example: with high mark 1000 and low mark 200, a call that finds 1000 queued sleeps in
        // 500 ms steps until the worker has brought the queue down to 200 or fewer, then queues
        // its record.
        int iHiMark = theEnvironment.getHighMark();
        if (iQsize >= iHiMark)
        {
          int iLowMark = theEnvironment.getLowMark();
          while (iQsize > iLowMark)
          {
            try
            {
              Thread.sleep(500);
            } catch (Exception e){};
            iQsize = theWriterEventQ.getQueueLength();
          }
        }


        theWriterEventQ.put(aQueueElement);
      }
      else if (theEvent instanceof EndFormatEvent)
      {
        // Only the first EndFormatEvent acts; repeats are dropped so the tables are loaded once.
        if (!theEndFormatEvent)
        {
          theEndFormatEvent = true;
          boolean theEndWriterFlag = false;
          // A QueueElement holding null is put here as the end marker that checkQ tests with
          // isEndQueue; one goes in per worker, behind the records already queued, so each worker
          // writes those first.
          QueueElement aQueueElement = new QueueElement(null);
          int NumThreads = getNumberOfWorkers();
          for (int theKount = 0; theKount < NumThreads; theKount++)
            theWriterEventQ.put(aQueueElement);
          // If a join is interrupted the whole pass is repeated; joining a thread that has already
          // finished returns at once.
          while (!theEndWriterFlag)
          {
            try
            {
              Enumeration allWorkers = theWorkers.elements();
              while (allWorkers.hasMoreElements())
              { // wait for end of all threads
                Thread currentThread = (Thread)allWorkers.nextElement();
                currentThread.join();
              }
              theEndWriterFlag = true;
            }
            catch (InterruptedException e){};
          }
          // Cleared so a later termination finds no finished threads to join.
          theWorkers.clear();
          // Runs only after the worker has ended, so every data file holds all its records before
          // its load command is built and run.
          loadTables();       // issue table load commands
          // send off event
          EndWriteEvent anEndwriterEvent = new EndWriteEvent(this);
          // The end is broadcast to all listeners here, whereas the terminate path sends it
          // straight to the director.
          MassLoaderEventHandler.notifyListners(anEndwriterEvent);
        }
      }
      else if (theEvent instanceof TerminateEvent)
      {
        boolean theEndWriterFlag = false;
        // Set first so records arriving during shutdown are refused.
        theInTerminateFlag = true;
        // Pending records are discarded, so the worker meets the end marker right after the record
        // it may be writing now.
        theWriterEventQ.clear();                          // drain all
        QueueElement aQueueElement = new QueueElement(null);
        int NumThreads = getNumberOfWorkers();
        for (int theKount = 0; theKount < NumThreads; theKount++)
          theWriterEventQ.put(aQueueElement);

        while (!theEndWriterFlag)
        {
          try
          {
            Enumeration allWorkers = theWorkers.elements();
            while (allWorkers.hasMoreElements())
            {
              Thread currentThread = (Thread)allWorkers.nextElement();
              // Each join waits at most DEFAULT_TIMEOUT milliseconds, and the loop ends even if a
              // thread is still alive, so a stuck worker cannot hold up termination indefinitely.
              currentThread.join(MassLoadEnv.DEFAULT_TIMEOUT);
            }
            theEndWriterFlag = true;
          }
          catch (InterruptedException e){};
        }
        // send EndWriteEvent
        EndWriteEvent anEndwriterEvent = new EndWriteEvent(this);
        getDirector().event(anEndwriterEvent);
      }
    }
  }

  /**
   * Shares the writer's lock with writeRecords and getTableInfo.
   */
  protected synchronized QueueElement getEventFromQ()
  {
    return theWriterEventQ.get();
  }

  /**
   * Returns the LoadJob for a table and column list, creating it on first sight. The key is the
   * plain concatenation, e.g. table TEST with columns EMPNO,ENAME gives TESTEMPNO,ENAME. A new
   * job's index is the map size before adding plus one, so jobs are numbered 1, 2, 3 in creation
   * order, and that number goes into the control and log file names.
   */
  protected synchronized LoadJob getTableInfo(String theTableName, String theColumnFormat)
  {
    String theKey = theTableName + theColumnFormat;
    LoadJob theLoadJob = null;
    if (!theTableInformationHash.containsKey(theKey))
    {
      theLoadJob = new LoadJob(theTableName, theColumnFormat);
      theLoadJob.theIndex = theTableInformationHash.size() + 1;
      theTableInformationHash.put(theKey, theLoadJob);
      // Load commands are executed in this sequence.
      loadCommands.add(theKey);
    }
    else theLoadJob = (LoadJob)theTableInformationHash.get(theKey);
    return theLoadJob;
  }

  // loadTables will loop through all tables and write out the sqlloadController file and start the sqlloader
  protected synchronized void loadTables()
  {
    boolean initializationDone = false;
    LoadJob theLoadJob;
    // In create-only mode control files are written and data files closed but no loader runs;
    // outside that mode a terminated run loads nothing.
    boolean createOnlyFlag = getDirector().getEnvironment().getCreateOnlyFlag();
    // if in terminate, dont load tables
    if (theInTerminateFlag && !createOnlyFlag) return;
    try
    {
      // Walks jobs in creation order; the native-support check runs once, before the first job,
      // and only when at least one job exists.
      for (int i = 0; i < loadCommands.size(); i++)
      {
        if (initializationDone == false)
        {
          initializeLoadCommand();
          initializationDone = true;
        }
        if (initializationDone)
        {
          theLoadJob =
             (LoadJob) theTableInformationHash.get(loadCommands.at(i));
             // Writes this job's control file; whether it says REPLACE or APPEND depends on
             // whether an earlier job in this loop already covered the same table.
             theLoadJob.loadTable();
             if (!createOnlyFlag)
               theLoadJob.invokeLoadCommand();
             else
               theLoadJob.closeOutputWriter();
          }
        }
      } catch (Exception e)
      {
        // Any failure stops the remaining jobs and is reported to listeners as a WriterFailEvent.
        System.out.println("Error: " + e);
        MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
      }
     }
     
  
  

  /**
   * Notifies listeners of a failure if the connection lacks the native
   * load or update support the current mode needs.
   */
  protected void initializeLoadCommand() throws Exception
  {
    boolean loadFlag = this.getDirector().getEnvironment().getLoadFlag();
    boolean hasNativeLoad = this.getConnection().hasNativeLoad();
    boolean hasNativeUpdate = this.getConnection().hasNativeUpdate();

    // Load mode needs native load and update mode needs native update; a missing one only notifies
    // listeners, and loadTables still goes on with its jobs.
    if ((loadFlag && !hasNativeLoad) ||
        (!loadFlag && !hasNativeUpdate))
    {
      MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
    }
  }
  
  /**
   * Fixes up and runs control files left in the load directory by an earlier run instead of
   * writing new ones; any failure is only printed through Debug.
   */
  protected void loadTablesOnly()
  {
    try
    {
      validateLoadCmdAndMlds();
      invokeLoadCmdOnly();
    }
    catch (Exception e)
    {
      com.ibm.wcm.common.Debug.print("Error loading tables with the loadonly option: " + e.getMessage());
    }
  }

  /**
   * Scans the load directory, rewrites the INFILE lines of each .cmd file in place so they point
   * at that directory, and records each .cmd path for invokeLoadCmdOnly. Throws if the directory
   * holds no .cmd file or no .mld file; .mld files are only detected, never read.
   */
  private void validateLoadCmdAndMlds() throws Exception
  {
    MassLoadEnv ee = this.getDirector().getEnvironment();
    String strLoadDir = ee.getLoadDirectory();
    StringBuffer newData = new StringBuffer();
    String[] filenames = null;

    boolean isMldsFound = false;
    boolean isCmdFound = false;
    String cmdFullPath = null;
    BufferedReader reader = null;
    String theLine;
    //First get the list of files
    filenames = new File(strLoadDir).list();
    //Traverse the files of the load directory and check that '.mld' and '.cmd' files are present.
    //Each '.cmd' file is remembered for the later invocation of the load command, and its
    //INFILE lines are rewritten to point to the load directory (and schema, if one is given).
    String theFileName;
    // When null, schema prefixes in the control files are left as written.
    String schemaName = ee.getSchemaName();

    for (int i = 0; i < filenames.length; i++)
    {
      theFileName = filenames[i];
      if (theFileName.endsWith(CMD))
      {
        isCmdFound = true;
        cmdFullPath = strLoadDir + FILESEP + theFileName;
        com.ibm.wcm.common.Debug.print("the cmdFullpath is = " + cmdFullPath);
        theControlFiles.addElement(cmdFullPath);
        try
        {
          reader = new BufferedReader(new FileReader(cmdFullPath));
          while ((theLine = reader.readLine()) != null)
          {
            if (theLine.indexOf("INFILE") > -1)
            {
              String dataLine = null;
              // The schema is taken only from an INTO TABLE phrase on this same INFILE line.
              String chkSchema = this.extractSchema(theLine);
              if (schemaName != null && chkSchema != null)
              {
                dataLine = MassLoadEnv.replaceSubstring(theLine, chkSchema, schemaName);
              }
              else
                dataLine = theLine;
              // Cuts from eight characters past the start of INFILE, the six letters and the two
              // after them, through the end of the output directory name. For a line such as
              // INFILE '/old/MassLoadOutputFiles/T1.mld' with load directory /new, the cut is
              // /old/MassLoadOutputFiles and the line becomes INFILE '/new/T1.mld'.
              String strTemp = dataLine.substring(dataLine.indexOf("INFILE") + 8, dataLine.indexOf("MassLoadOutputFiles") + ("MassLoadOutputFiles".length()));
              dataLine = MassLoadEnv.replaceSubstring(dataLine, strTemp, ee.getLoadDirectory());
              newData.append(dataLine).append(LINESEP);
            }
            else
              newData.append(theLine).append(LINESEP);
          }
          reader.close();
          com.ibm.wcm.common.Debug.print("data to write = " + newData.toString());
          // The control file is overwritten with the rewritten text.
          MassLoadEnv.writeFile(cmdFullPath, newData.toString());
        }
        catch (IOException ex)
        {
          // A read or write failure on one file is printed and the scan moves on to the next file.
          ex.printStackTrace();
        }
        // Reset so each file is rewritten with its own lines only.
        newData.delete(0, newData.length());
        reader = null;
        cmdFullPath = null;
      }
      else if (theFileName.endsWith(MLD))
      {
        isMldsFound = true;
      }
    }
    if (!isCmdFound)
    {
      Object[] staticData = { strLoadDir + FILESEP };
      throw (new Exception(ee.getMessage("ErrorCmdDoesNotExists", staticData)));
    }

    if (!isMldsFound)
    {
      throw (new Exception(ee.getMessage("ErrorMldDoNotExists", new Object[]
                              {
                                 strLoadDir
                              })));
    }
  }

  /**
   * Returns the schema prefix of the table named after INTO TABLE, matching both keywords without
   * regard to case; e.g. INTO TABLE WCA.ORDERS gives WCA. Returns null when the name has no dot or
   * the tokens run out before a name, which the caught NoSuchElementException covers.
   */
  private String extractSchema(String str)
  {
    String nxt = null;
    String tblName = null;
    String tableSchema = null;
    StringTokenizer tokens = new StringTokenizer(str);
    String val;
    try
    {
      while (tokens.hasMoreTokens())
      {
        val = tokens.nextToken();
        if (val.equalsIgnoreCase("into"))
        {
          nxt = tokens.nextToken();
          if (nxt.equalsIgnoreCase("table"))
          {
            tblName = tokens.nextToken();
            if (tblName != null && tblName.indexOf(".") > -1)
            {
              tableSchema = tblName.substring(0, tblName.indexOf("."));
              break;
            }
          }
        }
      }
    }
    catch (java.util.NoSuchElementException ex)
    {}
    return tableSchema;
  }

  /**
   * Runs each recorded control file, logging to the same path plus .log, e.g. /load/a.cmd logs to
   * /load/a.cmd.log. The connect string is user/password, with @ and the data source appended only
   * when one is set. The first failure is logged and rethrown, so later control files are not run.
   */
  private void invokeLoadCmdOnly() throws Exception
  {
    MassLoadEnv ee = this.getDirector().getEnvironment();
    String strLoadDir = ee.getLoadDirectory();
    String userId = ee.getUserId();
    String userPwd = ee.getUserPwd();
    String dataSource = ee.getDataSource();
    String tnValue = userId + "/" + userPwd;
    if (dataSource == null)
      dataSource = "";
    if (dataSource.length() > 0)
      tnValue = tnValue + "@" + dataSource;

    String ctrlFile = null, logFile = null;

    for (int k = 0; k < theControlFiles.size(); k++)
    {
      ctrlFile = (String)theControlFiles.elementAt(k);
      logFile = ctrlFile + LOG;
      String[] loadArgs = new String[3];
      loadArgs[0] = logFile;
      loadArgs[1] = ctrlFile;
      loadArgs[2] = tnValue;
      String theStringCommand = this.getConnection().getLoadDBCommand(loadArgs);
      // the command carries the password; mask it before logging
      String loggedCommand = theStringCommand;
      // Every occurrence of the password is masked in the logged copy only; the command that runs
      // keeps it.
      if (loggedCommand != null && userPwd != null && userPwd.length() > 0)
        loggedCommand = loggedCommand.replace(userPwd, "****");
      com.ibm.wcm.common.Debug.print("the ctrlFile is = " + ctrlFile);
      com.ibm.wcm.common.Debug.print("the load Cmd is = " + loggedCommand);

      new TraceMessage(this.getClass(),
          "invokeLoadCommand",
          "LoadCommandInfo",
          this.thePropertyFileName,
          new Object[] { loggedCommand });

        try
        {
          Runtime aRunTime = Runtime.getRuntime();
          // The command is split on whitespace into program and arguments. With
          // redirectErrorStream set, error output arrives on the standard output stream and the
          // separate error stream is empty, so reading it first ends at once without blocking.
          Process aProcess = new ProcessBuilder(theStringCommand.trim().split("\\s+")).redirectErrorStream(true).start();
          BufferedReader bfr = new BufferedReader(new InputStreamReader(aProcess.getInputStream()));
          BufferedReader err = new BufferedReader(new InputStreamReader(aProcess.getErrorStream()));
          String theString = null;
          while ((theString = readLine(err)) != null)
            System.out.println(theString);
          err.close();
          while ((theString = readLine(bfr)) != null)
            System.out.println(theString);
          bfr.close();
          // Waits for the loader to finish before the next control file starts.
          aProcess.waitFor();
        }
        catch (IOException e)
        {
          new ErrorMessage(this.getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] { e.getMessage() });
          throw e;
        }
        catch (SecurityException e)
        {
          new ErrorMessage(this.getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] { e.getMessage() });
          throw e;
        }
        catch (Exception e)
        {
          new ErrorMessage(this.getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] { e.getMessage() });
          throw e;
        }
      }
  }

  /**
   * Returns null on a read error as well as at end of stream, so the callers' read loops stop
   * either way.
   */
  private static String readLine(BufferedReader bfr)
  {
    String theString = null;
    try
    {
      theString = bfr.readLine();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return theString;
  }
  
  
  /**
   * A relative path, resolved against the process working directory; validateLoadCmdAndMlds looks
   * for this same name inside INFILE lines.
   */
  protected synchronized String getOutputDirectory() throws Exception
  {
    return "MassLoadOutputFiles";
  }

  /**
   * Each Class is looked up once and cached in its static field; a missing class surfaces as
   * NoClassDefFoundError from classForName.
   */
  protected void addInterestedEvents()
  {
    addInterestedEvent((formattedRecordEventClass == null) ? (formattedRecordEventClass = classForName("com.ibm.wca.MassLoader.Events.FormattedRecordEvent")) : formattedRecordEventClass);
    addInterestedEvent((endFormatEventClass == null) ? (endFormatEventClass = classForName("com.ibm.wca.MassLoader.Events.EndFormatEvent")) : endFormatEventClass);
    addInterestedEvent((terminateEventClass == null) ? (terminateEventClass = classForName("com.ibm.wca.MassLoader.Events.TerminateEvent")) : terminateEventClass);
  }

  protected void addGeneratedEvents()
  {
    addGeneratedEvent((endWriteEventClass == null) ? (endWriteEventClass = classForName("com.ibm.wca.MassLoader.Events.EndWriteEvent")) : endWriteEventClass);
    addGeneratedEvent((writerFailEventClass == null) ? (writerFailEventClass = classForName("com.ibm.wca.MassLoader.Events.WriterFailEvent")) : writerFailEventClass);
  }

  private DbConnection getConnection()
  {
    return theConnection;
  }

  private String getColumnDelimiter()
  {
    return theColumnDelimiter;
  }

  private String getCharacterDelimiter()
  {
    return theCharacterDelimiter;
  }

  /**
   * Fixed at one, matching the single JobThread the constructor starts; event queues this many end
   * markers.
   */
  private static final int getNumberOfWorkers()
  {
    return 1;
  }

  /**
   * Worker thread body; keeps its writer and runs checkQ until the end marker arrives.
   */
  private static class JobThread extends Thread
  {
    private final OracleLoadWriter owner;

    private JobThread(OracleLoadWriter owner)
    {
      this.owner = owner;
    }

    public void run()
    {
      owner.checkQ();
    }

  }
  /**
   *
   * Processes formattedRecordEvents from the queue;
   * stops when the end-of-queue element is encountered
   */
  public void checkQ()
  {

    QueueElement aQueueElement                 = null;
    MassLoaderEvent thisEvent                  = null;
    FormattedRecordEvent theFormattedRecEvent  = null;
    while (true)
    {
      aQueueElement = this.getEventFromQ();

      if (aQueueElement.isEndQueue())
        break;
     
      thisEvent = aQueueElement.getValue();
      // Records are written one event at a time; a write failure is logged and reported as a
      // WriterFailEvent, and the loop goes on with the next event.
      if (((formattedRecordEventClass == null) ? (formattedRecordEventClass = classForName("com.ibm.wca.MassLoader.Events.FormattedRecordEvent")) : formattedRecordEventClass).isInstance(thisEvent))
      {
        theFormattedRecEvent = (FormattedRecordEvent)thisEvent;
        try
        {
          this.writeRecords(theFormattedRecEvent);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          new ErrorMessage(this.getClass(), "run", "Exception", thePropertyFileName, new Object[] { e.getMessage() });
          MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
        }
      }
      else
      {
        String eventType = thisEvent.getClass().getName();
        // Any other event type is logged as unknown and skipped.
        ErrorMessage theErrorMessage = new ErrorMessage(this.getClass(), "run", "UnknownEventType", thePropertyFileName, new Object[] { eventType });
      }
    }
  }

  /**
   * Pairs column list i with value i of the event; both arrays must be the same length, or the
   * whole event is dropped with a WriterFailEvent. Each value, followed by LINESEP, goes into the
   * data file of the LoadJob for its table and column list, so one event can feed several files.
   */
  protected synchronized void writeRecords(FormattedRecordEvent theEvent) throws Exception
  {
    String theTableName = theEvent.getTableName();
    Array theColumns = theEvent.getFormattedColumns();
    Array theValues  = theEvent.getFormattedValues();

    int theSize = theColumns.size();

    if (theSize != theValues.size())
    {
      WriterFailEvent theFailureEvent = new WriterFailEvent(this);
      MassLoaderEventHandler.notifyListners(theFailureEvent);
      return;
    }

    if (theSize > 0)
    {
      LoadJob theLoadJob = null;
      for (int i = 0; i < theSize; i++)
      {
        theLoadJob = getTableInfo(theTableName, (String)theColumns.at(i));
        UTF8Writer theOutputWriter = theLoadJob.getOutputWriter();
        // Without a writer the value is skipped and a failure reported, but the event's later
        // values are still tried.
        if (theOutputWriter == null)
        {
          WriterFailEvent theFailureEvent = new WriterFailEvent(this);
          MassLoaderEventHandler.notifyListners(theFailureEvent);
        }
        else
        {
          theOutputWriter.write((String)theValues.at(i));
          theOutputWriter.write(LINESEP);
        }
      }
    }
  }
  /**
   * Collects all information about a specific table
   */
  private class LoadJob
  {
    /**
     * Set by getOutputWriter to the quoted canonical data file path; null until the writer is
     * first opened.
     */
    private String tableFileName = null;
    private String controlFileName = null;
    private String logFileName = null;
    private String theTableName = null;

    private String colFormat = null;
    UTF8Writer theOutputWriter = null;

    /**
     * Creation number from getTableInfo, used in the control and log file names.
     */
    int theIndex = 0;

    public LoadJob(String aTableName, String aColFormat)
    {
      theTableName = aTableName;
      colFormat = aColFormat;
    }

    /**
     * Names follow MassLoaderCommand plus table plus index, e.g. table TEST with index 2 gives
     * MassLoadOutputFiles/MassLoaderCommandTEST2.cmd, with the .log name beside it. The directory
     * is created when needed, and an existing control file is overwritten in the platform default
     * encoding.
     */
    private void createLoadCommand(String aCommand) throws Exception 
    {
      String strDir = getOutputDirectory();
      controlFileName = strDir + FILESEP + "MassLoaderCommand" + theTableName + theIndex + CMD;
      logFileName = strDir + FILESEP + "MassLoaderCommand" + theTableName + theIndex + LOG;
      File theFileName = new File(controlFileName);
      if (!theFileName.exists()) (new File(strDir)).mkdirs();
      OutputStreamWriter theStream = new FileWriter(theFileName);
      theStream.write(aCommand, 0, aCommand.length());
      theStream.write(LINESEP, 0, LINESEP.length());
      theStream.flush();
      theStream.close();
    }

    public String getTableName()
    {
      return theTableName;
    }

    public String getTableFileName()
    {
      return tableFileName;
    }

    public String getColumnFormat()
    {
      return colFormat;
    }

    /**
     * Builds the load (or update) command for this table and writes it to its control file.
     */
    protected void loadTable() throws Exception
    {
      com.ibm.wca.MassLoader.DbConnection connection = getConnection();
      MassLoadEnv theEnv = getDirector().getEnvironment();
      boolean isLoadMode = theEnv.getLoadFlag();
      boolean isCreateOnly = theEnv.getCreateOnlyFlag();
      // The data file path already carries single quotes, added by getOutputWriter.
      String ctrlFile = ((getTableFileName()));
      String[] loadArgs = new String[6];
      String theStringCommand = null;
      // Each delimiter is wrapped in single quotes, e.g. ; becomes ';'.
      String colDelimiter = '\'' + new String(getColumnDelimiter()) + '\'';
      String charDelimiter = '\'' + new String(getCharacterDelimiter()) + '\'';
      String replaceOptions = "APPEND";
      // tableList is shared by all jobs, so only the first job for a table, in loadTables order,
      // gets REPLACE.
      if (!tableList.containsKey(theTableName))
      {
        tableList.put(theTableName, "theTableName");
        replaceOptions = "REPLACE";
      }
      loadArgs[0] = ctrlFile;
      loadArgs[1] = colDelimiter;
      loadArgs[2] = charDelimiter;
      loadArgs[3] = theTableName;
      loadArgs[4] = colFormat;
      loadArgs[5] = replaceOptions;

      // The update command is used only when neither load nor create-only is set; create-only
      // still writes a load command.
      if (!isLoadMode && !isCreateOnly)
      {
        theStringCommand = connection.formatUpdateCommand(loadArgs);
      }
      else
      {
        theStringCommand = connection.formatLoadCommand(loadArgs);
      }
      createLoadCommand(theStringCommand);
    }

    /**
     * Flushes and closes the data file and drops the writer, so a later getOutputWriter call would
     * open the file again from empty.
     */
    protected void closeOutputWriter() throws Exception
    {
      try
      {
        theOutputWriter.flush();
        theOutputWriter.close();
        theOutputWriter = null;
      }
      catch (Exception e)
      {
        throw e;
      }
    }


    /**
     * Builds the loader command line from the log file, control file and connect string, then runs
     * it and waits for it.
     */
    protected void invokeLoadCommand() throws Exception
    {
      MassLoadEnv theEnv = getDirector().getEnvironment();
      boolean isLoadMode = theEnv.getLoadFlag();
      boolean hasNativeLoad = getConnection().hasNativeLoad();
      boolean hasNativeUpdate = getConnection().hasNativeUpdate();
      String userId = theEnv.getUserId();
      String userPwd = theEnv.getUserPwd();
      String dataSource = theEnv.getDataSource();
      if (dataSource == null)
        dataSource = "";
      String tnValue = userId + "/" + userPwd;
      if (dataSource.length() > 0)
        tnValue = tnValue + "@" + dataSource;
      String[] loadArgs = new String[3];
      loadArgs[0] = logFileName;
      loadArgs[1] = controlFileName;
      loadArgs[2] = tnValue;
      String theStringCommand = getConnection().getLoadDBCommand(loadArgs);

      // The data file is closed before the loader starts so all buffered records are on disk when
      // it reads them.
      closeOutputWriter();

      try
      {
        Runtime aRunTime = Runtime.getRuntime();
        // Splitting and stream handling match invokeLoadCmdOnly: output is echoed to standard
        // output and the call waits for the process to end.
        Process aProcess = new ProcessBuilder(theStringCommand.trim().split("\\s+")).redirectErrorStream(true).start();
        BufferedReader bfr = new BufferedReader(new InputStreamReader(aProcess.getInputStream()));
        BufferedReader err = new BufferedReader(new InputStreamReader(aProcess.getErrorStream()));
        String theString = null;
        while ((theString = readLine(err)) != null)
          System.out.println(theString);
        err.close();
        while ((theString = readLine(bfr)) != null)
          System.out.println(theString);
        bfr.close();
        aProcess.waitFor();
      }
      catch (IOException e)
      {
        throw e;
      }
      catch (SecurityException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw e;
      }
      getDirector().getEnvironment().getLoadFlag();
    }


    /**
     * Opens the data file once and reuses it. The file number is the job count at that moment;
     * writeRecords opens a new job's writer right after getTableInfo creates it, under the same
     * lock, so it equals theIndex, e.g. the first job for TEST writes
     * MassLoadOutputFiles/TEST1.mld.
     */
    protected UTF8Writer getOutputWriter() throws Exception
    {
      int bufferSizeBytes = 4096;

      if (theOutputWriter == null)
      {
        String strDir = getOutputDirectory();
        tableFileName = strDir + FILESEP + getTableName() + theTableInformationHash.size() + MLD;
        File theFileName = new File(tableFileName);
        tableFileName = theFileName.getCanonicalPath();
        // Quoted for the loader command; the stream itself is opened on the unquoted File.
        tableFileName = "'" + tableFileName + "'";
        if (!theFileName.exists()) (new File(strDir)).mkdirs();
        theOutputWriter = new UTF8Writer(new FileOutputStream(theFileName));
      }
      return theOutputWriter;
    }
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so the lookups that use it need no checked
   * exception handling.
   */
  static Class classForName(String theClassName)
  {
    try
    {
      return Class.forName(theClassName);
    }
    catch (ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
