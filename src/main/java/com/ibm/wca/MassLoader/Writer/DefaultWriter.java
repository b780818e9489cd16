/*
 * Splits formatted records into one data file per table and column, then turns those files into a
 * native database load or update run. event() puts each formatted record on a queue; a worker
 * thread takes records off it and appends each value as one line to the file for its table and
 * column. On the first end-format event, event() puts one end marker per worker on the queue,
 * joins the workers, closes every file, and writes a command file. That file holds a connect
 * command and one load or update command per column file, and is then run through the connection's
 * native tool before an end-write event goes out. A terminate event drops queued records, stops
 * the workers and closes the files without loading, and the load-only setting makes setDirector
 * rewrite and run an existing command file instead.
 */
package com.ibm.wca.MassLoader.Writer;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.EndWriteEvent;
import com.ibm.wca.MassLoader.Events.FormattedRecordEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.WriterFailEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.UTF8Writer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The queue and the table map are shared between the event thread and the workers; every method
 * that touches the map or takes from the queue is synchronized on this instance.
 */
public class DefaultWriter extends Writer {
	
	/**
	 * Producer is event(), consumers are the WriteWorker threads; an element whose value is null
	 * marks the end for one worker.
	 */
	private MassLoadEventQueue theWriterEventQ = null;
	/**
	 * Set by the first end-format event, so a repeated one neither puts more end markers nor runs
	 * the load again.
	 */
	private boolean theEndFormatEvent = false;
	/**
	 * Once set, event() ignores every further event and loadTables does nothing unless the
	 * create-only flag is on.
	 */
	private boolean theInTerminateFlag = false;
	/**
	 * Table names in the order their first record was seen; loadTables writes the commands in this
	 * order rather than the map's enumeration order.
	 */
	private Array theTableInfoOrderedArray = new Array();
	/**
	 * Table name to its TableInfo, filled lazily by getTableInfo.
	 */
	private HashMap theTableInformationMap = new HashMap();
	private DbConnection theConnection = null;
	/**
	 * Opened by initializeLoadCommand, written by addLoadCommand, and closed either by
	 * invokeLoadCommand or, in create-only mode, by loadTables.
	 */
	private FileWriter theCommandFileWriter = null;
	
	private MassLoadEnv theEnvironment;
	
	/**
	 * Read from the director's resource strings in setDirector and passed into every load or
	 * update command.
	 */
	private String theColumnDelimiter = null;
	
	private String theCharacterDelimiter = null;
	
	/**
	 * Started in the constructor and joined on end-format or terminate; the number of end markers
	 * put on the queue must equal this count or a join never returns.
	 */
	private Array theWorkers = new Array();
	private final static int theNumberOfWorkers = 1;
	
	/**
	 * Name of the command file inside the output directory; validateLoadCmdAndMlds also finds the
	 * command file in the load directory by this suffix.
	 */
	private static String CMDFILE = "MassLoaderCommand.cmd";
	private static String LOGFILE = "MassLoaderCommand.log";
	private static String MLD = ".mld";
	private static String CMD = ".cmd";
	private static String LOG = ".log";
	/**
	 * Filled by the static block below; LINESEP ends every written value and every command line.
	 */
	private static String FILESEP;
	private static String LINESEP;
	
	static {
		FILESEP = System.getProperty("file.separator");
		LINESEP = System.getProperty("line.separator");
	}
	
	/**
	 * Location of the file containing the messages
	 */
	private static String thePropertyFileName =
		"com.ibm.wca.MassLoader.Writer.WriterProperty";

	/**
	 * Per-table state: one writer and one file for each column of the table, with the column name
	 * as key in both maps.
	 */
	private class TableInfo {
		private String theTableName = null;
		//<columnName, UTF8Writer>
		private HashMap theOutputWriters = new HashMap();
		//[columnName, physicalfilename]
		private HashMap theFileIndexMap = new HashMap();

		public TableInfo(String tableName) {
			theTableName = tableName;
		}

		public String getTableName() {
			return theTableName;
		}

		/**
		 * On the first request for a column a new file named output directory, table name, next
		 * index and ".mld" is made; for table CUST with columns A then B that gives CUST1.mld and
		 * CUST2.mld. Later requests for the same column return the cached writer. It is only
		 * called from the synchronized outer getOutputWriter.
		 */
		protected UTF8Writer getOutputWriter(String columnName) throws Exception {
			UTF8Writer theWriter = null;
			String hashWriterKey = columnName;
			java.io.File file = null;
			if (!theOutputWriters.find(hashWriterKey).atEnd()) {
				theWriter = (UTF8Writer) theOutputWriters.get(hashWriterKey);
			} else {
				String outputDirectory = getOutputDirectory();
				String fileName =
					outputDirectory
						+ FILESEP
						+ getTableName()
						+ getNextFileIndex()
						+ MLD;
				file = new java.io.File(fileName);
				// The directory is created only when the file is not there yet; mkdirs just
				// returns false if the directory already exists.
				if (!file.exists()) {
					java.io.File directory = new java.io.File(outputDirectory);
					directory.mkdirs();
				}
				theWriter = new UTF8Writer(new java.io.FileOutputStream(file));
				// The absolute path is what getFileName later hands to the load command, and the
				// size of this map drives getNextFileIndex, so it must grow by one for every new
				// writer.
				theFileIndexMap.put(hashWriterKey, file.getAbsolutePath());
				theOutputWriters.put(hashWriterKey, theWriter);
			}
			return theWriter;
		}

		/**
		 * The writers stay in the map after closing, because loadTable later enumerates its keys
		 * to build one command per column file.
		 */
		protected void closeOutputWriters() throws Exception {
			Enumeration outputWriters = theOutputWriters.elements();

			while (outputWriters.hasMoreElements()) {
				UTF8Writer utf8Writer = (UTF8Writer)outputWriters.nextElement();
				utf8Writer.flush();
				utf8Writer.close();
				utf8Writer = null;
			}
		}

		/**
		 * For each column with a file it builds the array {file, column delimiter, character
		 * delimiter, table, column} and asks the connection for a load command when loading or
		 * only creating the command file, otherwise an update command. Each command is appended to
		 * the command file, so initializeLoadCommand must have opened it first.
		 */
		protected void loadTable() throws Exception {
			DbConnection connection = getConnection();
			boolean loadFlag = getDirector().getEnvironment().getLoadFlag();
			boolean createOnlyFlag = getDirector().getEnvironment().getCreateOnlyFlag();
			// new String on a null delimiter throws, so setDirector must have filled both
			// delimiters before this runs.
			String columnDelimiter =
				new String(getColumnDelimiter());
			String characterDelimiter =
				new String(getCharacterDelimiter());
			
			String tableName = null;
			String columnName = null;
			String fileName = null;

			Enumeration keys = theOutputWriters.keys();
			while (keys.hasMoreElements()) {
				tableName = getTableName();
				columnName = (String) keys.nextElement();
				fileName = getFileName(columnName);
				String info[] = { fileName, columnDelimiter, characterDelimiter, tableName, columnName };
				String cmd;
				// when loading or only creating the command file, use the load command instead of the update command
				if(loadFlag||createOnlyFlag)
				{
					cmd = connection.formatLoadCommand(info);
				}
				else
				{
					cmd = connection.formatUpdateCommand(info);
				}
				addLoadCommand(cmd);
				new TraceMessage(getClass(), "loadTable", "LoadTableCommandInfo", thePropertyFileName, new Object[] {cmd} );
			}
		}

		/**
		 * Index is the number of files made so far for this table plus one, so the first file gets
		 * 1, the second 2.
		 */
		protected int getNextFileIndex() {
			int nextFileIndex = theFileIndexMap.size();
			nextFileIndex++;
			return nextFileIndex;
		}

		/**
		 * Returns null for a column that never received a value.
		 */
		protected String getFileName(String columnName) {
			return (String) theFileIndexMap.get(columnName);
		}
	}

	//--- inner class ------------------------------------
	private static class WriteWorker extends java.lang.Thread {

		/**
		 * Back reference used to take queue elements and to get column writers; both calls lock
		 * the outer writer.
		 */
		private final DefaultWriter outerWriter;
		
		public WriteWorker(DefaultWriter writer) {
			super();
			outerWriter = writer;
		}
		
		/**
		 * Takes elements until an end marker arrives. A failure while writing one record is logged
		 * and reported with a WriterFailEvent, but the loop goes on with the next element.
		 */
		public void run () {
			QueueElement qe;
			MassLoaderEvent me = null;
			FormattedRecordEvent e = null;
			while ( true ) {
				qe = outerWriter.getEventFromQ();
				// Leaving the loop ends the thread, which lets the join in event() return.
				if ( qe.isEndQueue() ) {
 					break;
 				}

				me = qe.getValue();
				
				// The event class is looked up once and cached in the static field; any other
				// event type is only logged as unknown.
				if ((formattedRecordEventClass == null ? (formattedRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.FormattedRecordEvent")) : formattedRecordEventClass).isInstance(me)) {
					e = (FormattedRecordEvent)me;
					// Write the event to files.
					try {
						writeRecords(e);
					} catch (java.lang.Exception ex) {
						ex.printStackTrace();
						new ErrorMessage(getClass(), "run", "Exception", thePropertyFileName, new Object[] {ex.getMessage()});
						MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
					}
				} else {
					String classname = me.getClass().getName();

					new ErrorMessage(getClass(),
						"run",
						"UnknownEventType",
						thePropertyFileName,
							new Object[] {classname});
				}
			}
		}
		
		/**
		 * Column names and values are matched by position, e.g. columns [ID, NAME] with values
		 * ["7", "Ann"] append the line "7" to the ID file and "Ann" to the NAME file. A size
		 * mismatch sends a failure event and writes nothing for the record.
		 */
		protected void writeRecords(FormattedRecordEvent e)
			throws Exception {

			UTF8Writer writer;
			String tableName = e.getTableName();

			Array formattedColumnNames = e.getFormattedColumns();
			Array formattedValues = e.getFormattedValues();

			String columnName = null;
			int iColumnCount = formattedColumnNames.size();
			int iColumnValueCount = formattedValues.size();
			
			if(iColumnCount != iColumnValueCount)
			{
				MassLoaderEventHandler.notifyListners(
				new WriterFailEvent(this));
				return;
			}
			
			if (iColumnCount > 0) {
				for (int i = 0; i < iColumnCount; i++) {
					columnName = (String) formattedColumnNames.at(i);
					writer = outerWriter.getOutputWriter(tableName, columnName);
					// A null writer for one column sends a failure event but the remaining columns
					// are still written.
					if(writer != null){
						writer.write((String) formattedValues.at(i));
						writer.write(LINESEP);
					}else{
						MassLoaderEventHandler.notifyListners(
						new WriterFailEvent(this));
					}
				}
			}
		}
    }

	
    /**
     * Workers start right away and only need the queue until a record comes in; setDirector must
     * still run before events arrive, since event() reads the high and low marks from the
     * environment.
     */
    public DefaultWriter() {
        theWriterEventQ = new MassLoadEventQueue();
        addGeneratedEvents();
        addInterestedEvents();
        int numberOfWorkers = getNumberOfWorkers();
        for ( int i = 0; i < numberOfWorkers; i++ ) {
            Thread writeW = new WriteWorker(this);
            writeW.start();
            theWorkers.add(writeW);
        }
    }

    /**
     * Set the back pointer to the Director and read the settings from its
     * environment.
     */
    public void setDirector(MassLoadDirector director)
    {
	    // The environment, connection and delimiters are cached here for later use by event(),
	    // loadTable and the command methods.
	    super.setDirector(director);
		theEnvironment = getDirector().getEnvironment();
	    theConnection = theEnvironment.getConnection();
        theColumnDelimiter = MassLoadDirector.getIDResourceString("ColumnDelimiter");
		theCharacterDelimiter = MassLoadDirector.getIDResourceString("CharacterDelimiter");
		
		//if -loadonly is used here will be the action taken 
		if (theEnvironment.getLoadOnlyFlag()){
			loadTablesOnly();
		}    

    }
    
    /**
     * Back pressure: once the queue holds at least the high mark, the caller polls every 500 ms
     * until the length drops to the low mark or below. With marks 1000 and 200, a record arriving
     * at length 1000 waits until the workers have brought the queue down to 200, and only then is
     * it queued.
     */
    public void event (MassLoaderEvent me) {
    QueueElement qe = null;
  	// Check to see if the event is of a type needed.
    // If so, put it in the queue. If the queue got >= HighMark
    // then wait until Queue size <= LowMark.
	
	
    	if (!theInTerminateFlag){
    		if ((formattedRecordEventClass == null ? (formattedRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.FormattedRecordEvent")) : formattedRecordEventClass).isInstance(me)) {
    			qe = new QueueElement(me);
    			if (theWriterEventQ.getQueueLength() >= theEnvironment.getHighMark()) {
    				while (theWriterEventQ.getQueueLength() > theEnvironment.getLowMark()) {
    					try {
    						Thread.sleep(500);
    					} catch (Exception e) {}
    				}
    			}
    			theWriterEventQ.put(qe);
    			
    		} else {
    			
    			// The end-format path runs once: it stops the workers, then builds and runs the
    			// load.
    			if ((endFormatEventClass == null ? (endFormatEventClass = loadClass("com.ibm.wca.MassLoader.Events.EndFormatEvent")) : endFormatEventClass).isInstance(me)) {
    				if (!theEndFormatEvent) {
    					theEndFormatEvent = true;
    					// A single end marker with a null value is shared and put once for each
    					// worker.
    					qe = new QueueElement(null);
    					//The number of end format queues need to be equal
    					//to the number of worker threads being used.
    					int numberOfWorkers = getNumberOfWorkers();
    					for (int i = 0; i < numberOfWorkers; i++) {
    						theWriterEventQ.put(qe);
    					}

    					// An interruption leaves the enumeration where it was, so the retry joins
    					// only the workers not yet joined.
    					boolean joined = false;
    					Enumeration enumeration = theWorkers.elements();
    					while (!joined) {
    						try {
    							while (enumeration.hasMoreElements()) {
    								Thread workT = (Thread) enumeration.nextElement();
    								workT.join();
    							}
    							joined = true;
    						} catch ( InterruptedException e ) {
    						}
    					}

    					// Files are closed only after all workers have finished, so the loader
    					// reads complete files; the worker list is then emptied.
    					closeOutputWriters();
    					theWorkers.clear();
    					//This method will create one or more LoadTable commands and add them to the command file
    					loadTables();
    					// Listeners hear the end of writing only after loadTables has run or
    					// failed.
    					MassLoaderEventHandler.notifyListners(
    						new EndWriteEvent(this));
    				}
    			}else {
    				// Terminate drops work instead of loading it.
    				if ((terminateEventClass == null ? (terminateEventClass = loadClass("com.ibm.wca.MassLoader.Events.TerminateEvent")) : terminateEventClass).isInstance(me)){
    					theInTerminateFlag = true;
    					// Queued records are discarded first, so the end markers put next are the
    					// only elements the workers still see.
    					theWriterEventQ.clear();
    					qe = new QueueElement(null);
    					//The number of end format queues need to be equal
    					//to the number of worker threads being used.
    					int numberOfWorkers = getNumberOfWorkers();
    					for (int i = 0; i < numberOfWorkers; i++) {
    						theWriterEventQ.put(qe);
    					}
    
    					boolean joined = false;
    					Enumeration enumeration = theWorkers.elements();
    					while (!joined) {
    						try {
    							while (enumeration.hasMoreElements()) {
    								Thread workT = (Thread) enumeration.nextElement();
    								workT.join();
    							}
    							joined = true;
    						} catch (InterruptedException e) {
    						}
    					}
    					// The files are closed, but no command file is written and nothing is
    					// loaded; the end-write event goes straight to the director instead of
    					// through the listeners.
    					closeOutputWriters();
    					getDirector().event(new EndWriteEvent(this));
    
    				}
    			}//else TerminateEvent
    		}//else EndFormatEvent
    	}	//end Main if	
	} 
	
    /**
     * Get an event off the event queue.
     * @return QueueElement containing the event from the queue.
     */
    protected synchronized QueueElement getEventFromQ () {
        // The instance lock serialises queue access with getOutputWriter, getTableInfo and the
        // other synchronized methods.
        return theWriterEventQ.get();
    }
    
    protected synchronized UTF8Writer getOutputWriter(String tableName, String columnName)
    	throws Exception {
        TableInfo tableInfo = getTableInfo(tableName);
        return tableInfo.getOutputWriter(columnName);
    }

    /**
     * A table seen for the first time is added both to the map and to the ordered array, so the
     * two always hold the same names.
     */
    protected synchronized TableInfo getTableInfo(String tableName) {
        TableInfo tableInfo = null;
        Object key = tableName;
        
		if (theTableInformationMap.find(key).atEnd()) {
			//add the key
			theTableInfoOrderedArray.add(key);
		    tableInfo = new TableInfo(tableName);       
            theTableInformationMap.put(key, tableInfo);
		} 
		return (TableInfo) theTableInformationMap.get(key);
    }

    /**
     * An exception stops the loop at the first failing table; it is printed and not passed on.
     */
    protected synchronized void closeOutputWriters() {
        try {
			Enumeration outputTables = theTableInformationMap.elements();
			while (outputTables.hasMoreElements()) {
				TableInfo tableInfo = (TableInfo) outputTables.nextElement();
				tableInfo.closeOutputWriters();
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Skipped after terminate unless create-only is set. The command file is opened lazily before
     * the first table, so with no tables no connect command is written and nothing is run. Without
     * create-only the file is run; with it, the file is only flushed and closed. Any exception is
     * logged and reported as a WriterFailEvent.
     */
    protected synchronized void loadTables() {
    	boolean createOnlyFlag = getDirector().getEnvironment().getCreateOnlyFlag();
    	
    	if(!theInTerminateFlag || createOnlyFlag )
    	{
			try {
				boolean loadCommandStatus = false;
				int commandLength = theTableInfoOrderedArray.size();

				if (commandLength > 0) {
					for (int i = 0; i < commandLength; i++) {
						if (!loadCommandStatus) {
							initializeLoadCommand();
							loadCommandStatus = true;
						}
						String tableName = (String) theTableInfoOrderedArray.at(i);
						TableInfo tableInfo = (TableInfo) theTableInformationMap.get(tableName);
						//This will add the load data commands to the command file.
						tableInfo.loadTable();
					}
				} 
			
				if (loadCommandStatus && !createOnlyFlag) {
					invokeLoadCommand();
				} else if(createOnlyFlag) {
					getCommandFileWriter().flush();
					getCommandFileWriter().close();
				}
			} catch (Exception e) {
				new ErrorMessage(getClass(), "loadTables", "LoadFailed", thePropertyFileName, new Object[] {e.getMessage()});
				MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
			}
    	} //EndIf
    }

	/**
	 * When the connection cannot natively load (load flag on) or update (load flag off), a failure
	 * event is sent, yet the command file is still created and the connect command written.
	 */
	protected void initializeLoadCommand() throws Exception {
		boolean loadFlag = getDirector().getEnvironment().getLoadFlag();
		boolean canLoad = getConnection().hasNativeLoad();
		boolean canUpdate = getConnection().hasNativeUpdate();
		//Fail if the connection can not natively load or update as required
		if(loadFlag && !canLoad )
		{
			MassLoaderEventHandler.notifyListners(
			new WriterFailEvent(this));	
		}else if(!loadFlag && !canUpdate) {
			MassLoaderEventHandler.notifyListners(
			new WriterFailEvent(this));	
		}
		

		
		//Load the command file
		String outputDirectory = getOutputDirectory();
		String commandFileName =
			outputDirectory + FILESEP + this.CMDFILE;

		java.io.File file = new java.io.File(commandFileName);
		if (!file.exists()) {
			java.io.File directory = new java.io.File(outputDirectory);
			directory.mkdirs();
		}
		
        // FileWriter replaces any command file already in the output directory.
        setCommandFileWriter(new FileWriter(file));

		DbConnection conn = getConnection();
		String dataSource = getDirector().getEnvironment().getDataSource();
		String userId = getDirector().getEnvironment().getUserId();
		String userPwd = getDirector().getEnvironment().getUserPwd();
		
		// Order expected by getDBConnectCommand: data source, user id, password; the connect
		// command becomes the first line of the command file.
		String [] dbInfo = {dataSource, userId, userPwd};
		String connectCmd = conn.getDBConnectCommand(dbInfo);
		addLoadCommand(connectCmd);
	}
	
	/**
	 * Each command is written followed by the platform line separator, so one command takes
	 * exactly one line.
	 */
	protected void addLoadCommand(String cmd) throws Exception {
		OutputStreamWriter fw = getCommandFileWriter();
		fw.write(cmd, 0, cmd.length());
		fw.write(LINESEP, 0, LINESEP.length());
	}
	
	/**
	 * The command file is closed before running so the tool sees its full contents; the tool
	 * command comes from getLoadDBCommand with {log file, command file}. The outcome is judged by
	 * the connection's checkConsistency, not by the exit value of the process.
	 */
	protected void invokeLoadCommand() throws Exception
        {
		
		//Need to close the FileWriter 
		getCommandFileWriter().flush();
		getCommandFileWriter().close();
	
		//Get the full path file names for the command and log files
		String outputDirectory = getOutputDirectory();
		String commandFileName =
			outputDirectory + FILESEP + this.CMDFILE;
		String logFileName = outputDirectory  + FILESEP + this.LOGFILE;
			
		String[] loadInfo =  { logFileName, commandFileName };
		//Format the DBMS native load or update command
		String loadCommand = getConnection().getLoadDBCommand(loadInfo);

		new TraceMessage(getClass(), "invokeLoadCommand", "LoadCommandInfo", thePropertyFileName, new Object[] {loadCommand});
		 
		Process process = null;
		BufferedReader reader = null;
        BufferedReader errorReader = null;
		try {
            // The command is split on whitespace into arguments, so no single argument can contain
            // a space. Because stderr is merged into stdout, the error reader ends at once and all
            // output comes through the first reader.
            process = new ProcessBuilder(loadCommand.trim().split("\\s+")).redirectErrorStream(true).start();
            
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            
            String line = null;
            
            while( (line = readLine(errorReader)) != null) {
            	System.out.println(line);
            }
            errorReader.close();
            
            
            line = null;
            
            while((line = readLine(reader)) != null) {
            	System.out.println(line);
            }
            reader.close();
            // Waits for the process after all of its output has been printed to standard output.
            process.waitFor();
		} catch (IOException e) {
			new ErrorMessage(getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] {e.getMessage()});
			throw e;
		}catch (SecurityException e) {
			new ErrorMessage(getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] {e.getMessage()});
			throw e;
		}catch (Exception e) {
			new ErrorMessage(getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] {e.getMessage()});
			throw e;
		}
		new TraceMessage(getClass(), "invokeLoadCommand", "CheckingForConsistency", thePropertyFileName);
		boolean loadFlag = getDirector().getEnvironment().getLoadFlag();
		getConnection().checkConsistency(loadFlag);
	}
	
	/**
	 * Runs the native load with the command and log files of the load directory.
	 */
	private void invokeLoadCmdOnly() throws Exception {
	
		// Same run as invokeLoadCommand, but it uses the load directory and leaves the command
		// file as it is on disk; consistency is always checked as a load.
		String loadDirectory = getDirector().getEnvironment().getLoadDirectory();
		String commandFileName = loadDirectory + FILESEP + this.CMDFILE;
		String logFileName = loadDirectory  + FILESEP + this.LOGFILE;
			
		String [] loadInfo = {logFileName, commandFileName};
			
		//Method takes a string array with the name of the log and command files.
		//getLoadDBCommand will generate the Native Load comamnd.
		String loadCommand = getConnection().getLoadDBCommand(loadInfo);
		new TraceMessage(getClass(), "invokeLoadCommand", "LoadCommandInfo", thePropertyFileName, new Object[] {loadCommand});
		
		Process process = null;
		BufferedReader reader = null;
        BufferedReader errorReader = null;
		try {
            process = new ProcessBuilder(loadCommand.trim().split("\\s+")).redirectErrorStream(true).start();
            
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            
            String line = null;
            
            while( (line = readLine(errorReader)) != null) {
            	System.out.println(line);
            }
            errorReader.close();
            
            
            line = null;
            
            while((line = readLine(reader)) != null) {
            	System.out.println(line);
            }
            reader.close();
            process.waitFor();
		} catch (IOException e) {
			new ErrorMessage(getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] {e.getMessage()});
			throw e;
		}catch (SecurityException e) {
			new ErrorMessage(getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] {e.getMessage()});
			throw e;
		}catch (Exception e) {
			new ErrorMessage(getClass(), "invokeLoadCommand", "Exception", thePropertyFileName, new Object[] {e.getMessage()});
			throw e;
		}
		new TraceMessage(getClass(), "invokeLoadCommand", "CheckingForConsistency", thePropertyFileName);
		getConnection().checkConsistency(true);
	}

    /**
     * An IOException is printed and null returned, which ends the caller's read loop as end of
     * stream would.
     */
    private static String readLine(BufferedReader in) {
            String line = null;
            try {
                    line = in.readLine();
            } catch (IOException e) {
                    e.printStackTrace();
            }
            
            return line;
    }

    protected void setCommandFileWriter (FileWriter writer) {
        theCommandFileWriter = writer; 
    }
	
	protected FileWriter getCommandFileWriter () { 
		return theCommandFileWriter; 
	}
	
	/**
	 * Fixed relative directory, resolved against the working directory; validateLoadCmdAndMlds
	 * depends on this exact name appearing in the insert lines.
	 */
	protected synchronized String getOutputDirectory() throws Exception {
		return "MassLoadOutputFiles";
	}
    
    /**
     * Registers the three event types that event() handles.
     */
    protected void addInterestedEvents() {
    	addInterestedEvent(formattedRecordEventClass == null ? (formattedRecordEventClass = loadClass("com.ibm.wca.MassLoader.Events.FormattedRecordEvent")) : formattedRecordEventClass);
    	addInterestedEvent(endFormatEventClass == null ? (endFormatEventClass = loadClass("com.ibm.wca.MassLoader.Events.EndFormatEvent")) : endFormatEventClass);
		addInterestedEvent(terminateEventClass == null ? (terminateEventClass = loadClass("com.ibm.wca.MassLoader.Events.TerminateEvent")) : terminateEventClass);
    }
    
    /**
     * Registers the two event types this writer sends.
     */
    protected void addGeneratedEvents() {
    	addGeneratedEvent(endWriteEventClass == null ? (endWriteEventClass = loadClass("com.ibm.wca.MassLoader.Events.EndWriteEvent")) : endWriteEventClass);
		addGeneratedEvent(writerFailEventClass == null ? (writerFailEventClass = loadClass("com.ibm.wca.MassLoader.Events.WriterFailEvent")) : writerFailEventClass);
    }   
    
    private DbConnection getConnection() {
    	return theConnection;
    }
    
	private String getColumnDelimiter() { return theColumnDelimiter; }
	
	private String getCharacterDelimiter() { return theCharacterDelimiter; }
	
	/**
	 * Always 1, which is why one end marker per worker means a single marker.
	 */
	private final static int getNumberOfWorkers (){
		
		return DefaultWriter.theNumberOfWorkers;
	}

	/**
	 * Rewrites the command file found in the load directory for this
	 * environment and runs the native load with it.
	 */
	protected void loadTablesOnly(){				
		// A failure here is only logged and printed; no failure event is sent.
		try {			
			 validateLoadCmdAndMlds();
			 invokeLoadCmdOnly();
		} catch(Exception e) {
			new ErrorMessage(getClass(), "loadTablesOnly", "LoadFailed", thePropertyFileName, new Object[] {e.getMessage()});
			
			Debug.print("Error loading tables with the loadonly option: "  + e.getMessage());
		}
	}
	
	/*
	 * Checks that the load directory holds the command file and at least one
	 * mld file, then rewrites the connect and insert commands of the command
	 * file for the current data source, user, schema and load directory.
	 */
	private void validateLoadCmdAndMlds() throws Exception{

		// Needs the load directory to exist and to hold a file ending in the command file name
		// plus at least one ".mld" file, or it throws with a message from the environment.
		MassLoadEnv env = getDirector().getEnvironment();

		String loadDirectory = env.getLoadDirectory(); 
		java.io.File dir = new java.io.File(loadDirectory);
		
		String cmdFile = null;
		boolean cmdFileExists = false;
		
		// list() returns null when the path is not a readable directory.
		String [] outputFiles = dir.list();		
		if(outputFiles == null)
			throw new Exception(env.getMessage("ErrorMldDoNotExists" , new Object[]{loadDirectory}));
		int filesLength = 0;
		int outputLength = outputFiles.length;
		
		for(int i = 0; i < outputLength; i++) {			
			// Matched by suffix; if several names match, the last one listed wins.
			if(outputFiles[i].endsWith(CMDFILE)) {
				cmdFileExists = true;
				cmdFile = loadDirectory + FILESEP + outputFiles[i];				
			} else if(outputFiles[i].endsWith(MLD)){
				filesLength++;
			}
		}
		
		if(cmdFileExists == false)
			throw new Exception(env.getMessage("ErrorFileDoesNotExists" , 
												new Object[]{cmdFile}));
		
		if(filesLength == 0)
			throw new Exception(env.getMessage("ErrorMldDoNotExists" , 
												new Object[]{loadDirectory}));
		
		StringBuffer sbLoad = new StringBuffer();
		
		BufferedReader br = null;
		String aString =null;
		
		String schemaName = env.getSchemaName();

		try{
			br = new BufferedReader(new FileReader(cmdFile));
			while((aString = br.readLine()) != null) {
				
				// Assumes the line starts with "connect to " (11 characters) and ends in one
				// closing character, e.g. "connect to DB1 user u using p;" yields "DB1 user u
				// using p", which is replaced with the current data source, user and password.
				if(aString.indexOf("connect to") > -1){
					String substring = aString.substring(11, aString.length() - 1);
					String whereToGo = env.getDataSource()+" user "+env.getUserId()+" using "+env.getUserPwd();
					
					String newCommandString = env.replaceSubstring(aString, substring, whereToGo);
					sbLoad.append(newCommandString).append(LINESEP);
					
				}else if(aString.indexOf("insert into") > -1) {
					// We support the ability to change the output schema name if the user tells us to.
					String insertString;
					// The schema is swapped only when both a configured schema and one found in
					// the line exist.
					String oldName = extractSchema(aString);
					if(schemaName != null && oldName != null){
						insertString = env.replaceSubstring(aString, oldName, schemaName);
					}else{
						insertString = aString;
					}
					// Takes the text from five characters after "from", skipping "from ", through
					// the end of "MassLoadOutputFiles" (19 characters), e.g.
					// "/x/MassLoadOutputFiles" in "from /x/MassLoadOutputFiles/T1.mld", and
					// replaces it with the load directory.
					String substring =insertString.substring(insertString.indexOf("from")+5,insertString.indexOf("MassLoadOutputFiles")+19);
					String whereToGo = env.getLoadDirectory();			
					
					String newCommandString = env.replaceSubstring(insertString, substring, whereToGo);
					sbLoad.append(newCommandString).append(LINESEP);					
				}else {
					sbLoad.append(aString).append(LINESEP);
				}
			}
			br.close();
		} catch(java.io.IOException ioe){
			
		}
		
		// The command file in the load directory is overwritten in place with the rewritten lines.
		MassLoadEnv.writeFile(cmdFile, sbLoad.toString());		
	}
	
	/**
	 * Returns the text before the first dot of the token after "insert into", e.g. "SCH" for
	 * "insert into SCH.T1 ...". It returns null when that token has no dot or when the tokens run
	 * out, since the NoSuchElementException is caught.
	 */
	private String extractSchema(String aString){
		String schemaName = null;
		
		StringTokenizer strToke = new StringTokenizer(aString);
				
		try{
			while(strToke.hasMoreTokens()){
				String nextToke = strToke.nextToken();
				
				if(nextToke.equalsIgnoreCase("insert"))
				{
					nextToke = strToke.nextToken();
					if(nextToke.equalsIgnoreCase("into"))
					{
						nextToke = strToke.nextToken();			
						if(nextToke != null && nextToke.indexOf(".") > -1){			
							schemaName = nextToke.substring(0, nextToke.indexOf("."));
							break;
						}
					}
				}
			}
		}catch(NoSuchElementException nsee){	}
		
				
		return schemaName;
	}
	
	  /**
	   * A missing event class becomes a NoClassDefFoundError, so it fails at first use and is not
	   * reported through the event system.
	   */
	  static Class loadClass(String s)
	    {
	        try
	        {
	            return Class.forName(s);
	        }
	        catch(ClassNotFoundException e)
	        {
	            throw new NoClassDefFoundError(e.getMessage());
	        }
	    }

	    // Class objects of the event types, looked up lazily through loadClass
	    static Class formattedRecordEventClass;

	    static Class endFormatEventClass;

	    static Class terminateEventClass;
	    
	    static Class endWriteEventClass;
	    
	    static Class writerFailEventClass;
}
