/*
 * Buffers formatted database records and writes them as fixed-position text into one data file per
 * table, while appending matching load control statements to a shared control file named
 * cntlstmt.dat. The event method places each FormattedRecordEvent on theWriterEventQ and throttles
 * the caller against the environment's high and low marks. A WriteWorker thread takes elements
 * through getEventFromQ and passes each record to writeRecords. writeRecords keeps the current
 * table's state in the outer writer's fields, opening a new data file whenever the table name
 * changes. On EndFormatEvent or TerminateEvent, event queues one stop element per worker, joins
 * the workers, closes the writers and announces an EndWriteEvent. setDirector must run before any
 * event arrives, because event reads the queue marks from theEnvironment.
 */
package com.ibm.wca.MassLoader.Writer;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Director.ColumnDescriptor;
import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Director.TableDescriptor;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.EndWriteEvent;
import com.ibm.wca.MassLoader.Events.FormattedRecordEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Events.WriterFailEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.UTF8Writer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class OS390LoadWriter extends Writer {

	/**
	 * The MassLoadEnv
	 */
	private MassLoadEnv theEnvironment;
	
	/**
	 * The MassLoadEventQueue for this Writer
	 */
	private MassLoadEventQueue theWriterEventQ = null;
	
	/**
	 * Set by the first EndFormatEvent, so a repeated EndFormatEvent does not queue stop elements
	 * again or repeat the joins.
	 */
	private boolean theEndFormatEvent = false;
	
	/**
	 * Once set by a TerminateEvent, event returns at once for every later event, including further
	 * records.
	 */
	private boolean theInTerminateFlag = false;
	
	/**
	 * The ordered (in the order of arrival) Array of Information about 
	 * the TABLE we are writing to. The TableInfo class hold information
	 * like an HashMap oF the OutputWriters open for that table and general data
	 * 
	 */
	private Array theTableInfoOrderedArray = new Array();
	
	/**
	 * The HashMap containing the TableInfo for all the Tables being written to
	 */
	private HashMap theTableInformationMap = new HashMap();
	
	/**
	 * The connection to the DataBase
	 */
	private DbConnection theConnection = null;
	
	private FileWriter theCommandFileWriter =  null;
	
	/**
	 * Filled from the director's "ColumnDelimiter" resource in setDirector; the worker caches its
	 * own copy of the same resource.
	 */
	private String theColumnDelimiter = null;
	
	private String theCharacterDelimiter = null;
	
	/**
	 * Holds the started WriteWorker threads so that event can join them at shutdown; the
	 * EndFormatEvent path clears it after the joins.
	 */
	private Array theWorkers = new Array();
	
	/**
	 * There is only one worker, so the per-table state fields below are updated by a single
	 * thread; writeRecords does not synchronize on them.
	 */
	private final static int theNumberOfWorkers = 1;
	
	/**
	 * Bundle name that ErrorMessage uses to look up the "Exception" and "UnknownEventType"
	 * messages.
	 */
	private static String thePropertyFileName =
		"com.ibm.wca.MassLoader.Writer.WriterProperty";

	/**
	 * The "$null" text marks that no table has been seen yet; writeRecords opens the control file
	 * only while this value is still set.
	 */
	private String preTableName = "$null";  // previous Table name
	/**
	 * Upper-cased name of the table in the record being written, after any schema prefix has been
	 * removed.
	 */
	private String upTableName = null;  // Upper Case Table name
	/**
	 * Data file name derived from upTableName in writeRecords, for example
	 * "ORDERITE.MSHIST.mld390".
	 */
	private String loadTableName = null; 
	/**
	 * Number of records written for the current table; it is reset to 0 on each table change, and
	 * a value of 1 is what triggers writing the control statements.
	 */
	private int recNumInput = 0;
	/**
	 * Number of column/value pairs in the first record of the current table; it is reset to 0 when
	 * the table changes.
	 */
	private int preColSize = 0; 
	/**
	 * Writer for the current table's data file; it is closed and replaced each time the table name
	 * changes.
	 */
	private UTF8Writer bwData = null;
	private int cntlstmtOut = 0;
	/**
	 * Append-mode writer for cntlstmt.dat, opened once when the first table is seen and closed
	 * when the worker finishes.
	 */
	private UTF8Writer bwCntl = null;
	/**
	 * Incremented on every change of table, so a table that appears in two runs that are not
	 * adjacent is counted twice.
	 */
	private int numTableRead = 0;
	/**
	 * Incremented only when a table's control statements are actually written, meaning its name
	 * was not found in cntlstmt.dat.
	 */
	private int UniqueTableCt =0;
	private int numTableWritten = 0;
	/**
	 * UTF-8 byte length of the value most recently measured by FillWithBlanks or by the VARCHAR
	 * and CLOB cases.
	 */
	private int UTF8strlen = 0;
	/**
	 * Static and shared by every instance; it is set to 1 when the control file is first opened,
	 * and TableInfo.getOutputWriter uses the ".mld" extension only while it is still 0.
	 */
	private static int outFileNum = 0;  // Default is no output files were created
	/**
	 * Static running total of records over all tables; the previous table's count is added to it
	 * on each table switch and once more when the worker finishes.
	 */
	private static int TolrecNumInput = 0;
  

	/**
	 * The default constructor
	 */
	public OS390LoadWriter() {
		// Create the queue for holding formatted events
		theWriterEventQ = new MassLoadEventQueue();
	
		//Do the superclass initialisations
		addGeneratedEvents();
		// Both registrations run before any worker starts, so the event types are in place before
		// processing begins.
		addInterestedEvents();
		
		//Create Threads for handling the FormattedRecordEvents
		//Get the Number of Workers

		int workers = getNumberOfWorkers();
		// Each worker starts immediately and begins taking elements from theWriterEventQ, which is
		// why the queue is created at the top of the constructor.
		for (int i = 0 ; i < workers; i++) {
				//Create the WriteWorkers
			Thread worker = new WriteWorker(this);
			worker.start();
			theWorkers.add(worker);
		}
	}

	/**
	 * Sets the director of this Writer
	 * @param director  The MassLoadDirector to set
	 */
	public void setDirector(MassLoadDirector director) {
		// The superclass call comes first so that getDirector returns the new director for the
		// lookups that follow.
		super.setDirector(director);
		
		theEnvironment = getDirector().getEnvironment();
		
		//Get the connection from the MassLoadEnv
		theConnection = theEnvironment.getConnection();

		theColumnDelimiter = getDirector().getIDResourceString("ColumnDelimiter");
		theCharacterDelimiter = getDirector().getIDResourceString("CharacterDelimiter");
	}

	/**
	 * Entry point for all Events handled by this Writer
	 * 
	 * @param event The MassLoaderEvent to process
	 */
	public void event(MassLoaderEvent event) {
		// switch on event and process
		if(theInTerminateFlag){
			// After a terminate, all events are dropped, so no record can be queued once shutdown
			// has begun.
			return;
		}
		
		if(event instanceof FormattedRecordEvent) {
			//Formatted DB Record to be processed
			QueueElement e = new QueueElement(event);

			// Back-pressure: when the queue has reached the high mark, the calling thread sleeps
			// in 500 ms steps until the length is at or below the low mark, and only then queues
			// the record. For example, with a high mark of 1000 and a low mark of 200, a call that
			// finds 1000 queued elements waits until the worker has drained the queue to 200.
			if(theWriterEventQ.getQueueLength() >= theEnvironment.getHighMark()) {
				// Wait until queuelength is down
				while(theWriterEventQ.getQueueLength() > theEnvironment.getLowMark()) {
					//Sleep for a while
					try {
						Thread.sleep(500);
					}catch(Exception sleep) {
						//Do nothing	
					}
				}
			}
			
			//Put the Event on the theEventQ
			theWriterEventQ.put(e);
		}else if(event instanceof EndFormatEvent) {
			// The flag makes the end sequence run only once, however many EndFormatEvents arrive.
			if(!theEndFormatEvent) {
				theEndFormatEvent = true;
				
				//Send end message to all Workers
				QueueElement e = new QueueElement(null);
				// One null-valued element is queued per worker, so each worker receives its own
				// stop element behind all the records already queued.
				int workers = getNumberOfWorkers();
				for (int i=0 ; i < workers; i++) {
					//Send the Event and Hope for the Best
					theWriterEventQ.put(e);
				}
				
				//Wait for all of them to finish
				boolean notFinished = true;
				// The enumeration is created outside the retry loop, so after an
				// InterruptedException the joining continues from the enumeration's current
				// position and does not restart from the first worker.
				Enumeration workerEnum = theWorkers.elements();
				while(notFinished) {
					try {
						while(workerEnum.hasMoreElements()) {
							((WriteWorker)workerEnum.nextElement()).join();
						}
						//All workers have joined OK
						notFinished = false;
					}catch(InterruptedException e1) {
						//Was interrupted carry on and wait for joins		
					}
				}	

				//Close all the OutputWriters for all the Tables
				closeOutputWriters();
		
				//Clear the workers
				theWorkers.clear();
								
				//Send the EndLoaderEvent	
				MassLoaderEventHandler.notifyListners(
					new EndWriteEvent(this));
			}
		} else if(event instanceof TerminateEvent) {
			// The flag is set before the queue is cleared, so records that arrive during shutdown
			// are dropped instead of being queued again.
			theInTerminateFlag = true;
			//clear the event queue so that all pending
			//formatted events are discarded.
			
			theWriterEventQ.clear();
			
			// The pending records were just discarded, so the workers reach these stop elements
			// without writing any more data.
			QueueElement e = new QueueElement(null);
			int workers = getNumberOfWorkers();
			for (int i=0 ; i < workers; i++) {
				//Send the Event and Hope for the Best
				theWriterEventQ.put(e);
			}
			
			//Wait for all of them to finish
			boolean notFinished = true;
			Enumeration workerEnum = theWorkers.elements();
			while(notFinished) {
				try {
					// Joins here use MassLoadEnv.DEFAULT_TIMEOUT, so a worker that does not stop
					// cannot block termination indefinitely; after the timeout the loop moves on
					// to the next worker.
					while(workerEnum.hasMoreElements()) {
						((WriteWorker)workerEnum.nextElement()).join(MassLoadEnv.DEFAULT_TIMEOUT);
					}
					//All workers have joined OK
					notFinished = false;
				}catch(InterruptedException e1) {
					//Was interrupted carry on and wait for joins		
				}
			}	
			
				//Close all the OutputWriters for all the Tables
			closeOutputWriters();
	
				//Send the EndLoaderEvent	
			getDirector().event(
				new EndWriteEvent(this));		
		}
	}
	
	/**
	 * Synchronized so that each queue element is taken by exactly one caller.
	 */
	protected synchronized QueueElement getEventFromQ() {
		return theWriterEventQ.get();
	}
	
	/**
	 * Creates the TableInfo entry on demand, then returns or opens the writer for the given column
	 * label.
	 */
	protected synchronized UTF8Writer getOutputWriter(String tableName, String columnLabel) throws Exception{
		return getTableInfo(tableName).getOutputWriter(columnLabel);
	}
	
	/**
	 * The first request for a table name records it in the arrival-order array and creates its
	 * TableInfo; every later request returns that same instance.
	 */
	protected synchronized TableInfo getTableInfo(String tableName) {
		// The find(...).atEnd() result means that no entry for this key exists yet.
		if(theTableInformationMap.find(tableName).atEnd()) {
			theTableInfoOrderedArray.add(tableName);
			TableInfo theTable = new TableInfo(tableName);
			theTableInformationMap.put(tableName,theTable);
		}
		return (TableInfo)theTableInformationMap.get(tableName);
	}

	/**
	 * Closes the writers of each TableInfo in the map; an exception is printed and ends the loop,
	 * so any tables not yet reached stay open.
	 */
	protected synchronized void closeOutputWriters() {
		try{
			Enumeration elements = theTableInformationMap.elements();
			while(elements.hasMoreElements()) {
				((TableInfo)elements.nextElement()).closeOutputWriters();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null both at the end of input and after an IOException, so a caller cannot tell
	 * these two cases apart.
	 */
	private static String readLine(BufferedReader in) {
		String  aline = null;
		try {
			aline = in.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return aline;
	}
	
	protected void setCommandFileWriter(FileWriter theWriter) {
		theCommandFileWriter = theWriter;
	}
	
	protected FileWriter getCommandFileWriter() {
		return theCommandFileWriter;
	}
	
	/**
	 * This relative path is resolved against the process's working directory.
	 */
	protected synchronized String getOutputDirectory() 
		throws Exception
	{		
		return "MassLoadOutputFiles";
	}

	
	/**
	 * These are the only three event types that event reacts to.
	 */
	protected void addInterestedEvents() {
		addInterestedEvent(FormattedRecordEvent.class);
		addInterestedEvent(EndFormatEvent.class);
		addInterestedEvent(TerminateEvent.class);
	}

	protected void addGeneratedEvents() {
		addGeneratedEvent(EndWriteEvent.class);
		addGeneratedEvent(WriterFailEvent.class);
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
	private static final int getNumberOfWorkers() {
		return theNumberOfWorkers;
	}
	
	
	/**
	 * Per-table bookkeeping that maps each column label to its open writer and to that writer's
	 * absolute file path.
	 */
	private class TableInfo {
		private String theTableName = null;
		private HashMap theOutputWriters = new HashMap();
	 	/**
	 	 * Its size also drives getNextFileIndex, so each new file takes the next number in
	 	 * sequence.
	 	 */
	 	private HashMap theFileIndexMap = new HashMap();
		
		public TableInfo(String tableName) {
			theTableName = tableName;
		}

		public String getTableName() {
			return theTableName;
		}
		/**
		 * Returns the UTF8Writer for the ColumnLabel specified
		 * @param columnLabel
		 * 
		 */
		protected UTF8Writer getOutputWriter(String columnLabel)
			throws Exception
		{
			// Returns the cached writer when this label was seen before; otherwise it opens a new
			// file and records both the writer and the path under the label.
			UTF8Writer theWriter = null;
			String theColumnLabel = columnLabel;
			if(!theOutputWriters.find(theColumnLabel).atEnd()) {
				return (UTF8Writer)theOutputWriters.get(theColumnLabel);
			} else {
				// Open the file and put the writer in the map

				String theFileName = getOutputDirectory();
				String fileSeparator = null;
				String lineSeparator = null;
				String ext = null;
				// The ".mld" extension is chosen only while no control file has been opened in
				// this process.
				if(outFileNum == 0){
				   ext = ".mld";
				} else {
				   ext = null; 
				}
				fileSeparator = System.getProperty("file.separator");
				lineSeparator = System.getProperty("line.separator");
				
				// Builds the path from the directory, the table name and the file index; for
				// example, table "T" with two files already opened while outFileNum is 0 gives
				// "MassLoadOutputFiles" + separator + "T3.mld".
				theFileName += fileSeparator+getTableName()+getNextFileIndex()+ext;

				int bufferSize = 4096;
				// The directory is created only when the target file does not exist yet, and
				// mkdirs also creates any missing parent directories.
				File aFile = new File(theFileName);
				
				//Ensure output directory exists
				if(!aFile.exists()) {
					(new File(getOutputDirectory())).mkdirs();
				} 

				// The file is opened without append, so an existing file with the same name is
				// overwritten.
				theWriter = new UTF8Writer(new FileOutputStream(aFile));
				
				//Put the file name into the fileMap
				theFileIndexMap.put(theColumnLabel,aFile.getAbsolutePath());
				
				//Put the File Writer into the theOutputWriters Map
				theOutputWriters.put(theColumnLabel,theWriter);
			}
			return theWriter;
		}
		
		/**
		 * Loops once per entry in theOutputWriters; on each pass it flushes and closes the outer
		 * writer's current data and control files and sets both fields to null. The enumerated
		 * writer itself is not used.
		 */
		protected void closeOutputWriters() 
			throws Exception
		{
			int count = 0;
			Enumeration e = theOutputWriters.elements();
			while( e.hasMoreElements()) {
				count++;
				UTF8Writer theWriter = (UTF8Writer) e.nextElement();
				
				// close the data file
				bwData.flush();
				bwData.close();
				bwData = null;
								
				//close the control statement file
				bwCntl.flush();
				bwCntl.close();
				bwCntl = null;
			}
		}
		
		/**
		 * The index is the number of files already recorded plus one, so a table's first file is
		 * numbered 1.
		 */
		protected int getNextFileIndex() {
			int numFiles = theFileIndexMap.size();
			numFiles++;
			return numFiles;
		}
		
		/**
		 * Looks up the absolute path that getOutputWriter stored for the label.
		 */
		protected String getFileName(String colLabel) {
			return (String)(theFileIndexMap.get(colLabel));
		}
	}

	/**
	 * Static nested thread that reaches the owning OS390LoadWriter's private fields through
	 * theWriter.
	 */
	private static class WriteWorker extends Thread {
		
		/**
		 * Rebuilt at the start of each writeRecords call, so it always holds the name/value pairs
		 * of exactly one record.
		 */
		private Vector ValuePairs;
		
		/**
		 * The OS390LoadWriter this Worker belongs to
		 */		
		private OS390LoadWriter theWriter = null;
		
		/**
		 * Read from the director once, at construction time, and used for every record to split
		 * the value string.
		 */
		private String theColumnDelimiter = null;

		public WriteWorker(OS390LoadWriter w) {
			//Class initialisations
			theWriter = w;	

			//Cache the column delimiter
			theColumnDelimiter = w.getDirector().getIDResourceString("ColumnDelimiter");
		}
		
		private String getColumnDelimiter() {
			return theColumnDelimiter;
		}
				
		/**
		 * Execution method for the thread. Writes the formatted records
		 * to the load data and control statement files
		 */
		public void run() {
			// The loop ends at the first element whose isEndQueue is true, which is the stop
			// element queued by event.
			QueueElement e = null;
			//Loop while still have events to process
			while( !((e = theWriter.getEventFromQ()).isEndQueue())) {
				
				//Get next event
				MassLoaderEvent child = e.getValue();
	
				//Now process this MassLoaderEvent
				if(FormattedRecordEvent.class.isInstance(child)) {
					// Every other element is expected to hold a FormattedRecordEvent; any other
					// type is logged in the else branch and skipped.
					FormattedRecordEvent event = (FormattedRecordEvent)child;
					try {
						writeRecords(event);
					}catch(Exception ex) {
						//Eeek! What happened
						ex.printStackTrace();
						// A failing record is logged and a WriterFailEvent is broadcast, but the
						// loop goes on with the next element.
						new ErrorMessage(getClass(),"run","Exception", thePropertyFileName,new Object[]{ex.getMessage()});
						MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
					} 
				}else {
					String eventClassName = child.getClass().getName();
					new ErrorMessage(getClass(),"run","UnknownEventType", thePropertyFileName,new Object[]{eventClassName});
				}
			}
			// After the loop, the last table's counts are printed; its records have not yet been
			// added to the total, so that is done here before the totals are printed.
			Debug.print("== The Final Table "+ theWriter.preTableName +" Number Records input - "+theWriter.recNumInput);
			Debug.print("** Total number group of Tables Read "+theWriter.numTableRead);
			Debug.print("** Total number of unique Tables Read "+theWriter.UniqueTableCt);
			Debug.print("** Total number of Data Files Written "+theWriter.numTableWritten);
			TolrecNumInput = TolrecNumInput + theWriter.recNumInput;
			Debug.print("** Final Total number records input "+TolrecNumInput); 
			// Closes the control file and the final data file; any exception is printed and not
			// passed on.
			try{
				theWriter.bwCntl.close();
				Debug.print("  Close Control statement file");
				theWriter.bwData.close();
				Debug.print("  Close Data file "+ theWriter.preTableName);
			} catch(Exception ex){
				    ex.printStackTrace();
			} 	
  
		}

		/**
		 * Returns only the padding, not the padded value; the caller appends it. For example, "AB"
		 * with size 5 gives three blanks, and "é" (2 UTF-8 bytes) with size 3 gives one blank.
		 */
		String FillWithBlanks(String curCharValue, int curColSize) throws Exception{
			 String moreBlankchar = "";
			 // The length is stored on the outer writer as well, as the most recent UTF-8 length
			 // measured.
			 int UTFCurLen = UTF8Length(curCharValue);
			 theWriter.UTF8strlen = UTFCurLen;
				  
			 if(UTFCurLen < curColSize){
					int extraLen = curColSize - UTFCurLen;
			 		for(int i=0; i<extraLen; i++){
			 				moreBlankchar +=" ";
			 		}
			 		 return moreBlankchar;
			 }else if(UTFCurLen > curColSize){
			 		// When the value is too long, the returned message ends with the size, and
			 		// callers detect the overflow by checking endsWith on that size as text.
			 		moreBlankchar = "****ERROR: THE LENGTH OF THE DATA '"+curCharValue+"' CAN'T EXCEED "+curColSize;
			 		return moreBlankchar;
			 } else {
			   return moreBlankchar;
			 }
		}

		/**
		 * Counts the UTF-8 bytes of str one char at a time: 0x0001 to 0x007F adds 1, 0x0080 to
		 * 0x07FF adds 2, and above 0x07FF adds 3.
		 */
		int UTF8Length(String str) throws Exception{
			int utfcount = 0;
			int length = str.length();
			for(int i = 0; i < length; i++){
				// A char of 0 falls outside the first range and into the final else, so it counts
				// 2 bytes; each half of a surrogate pair counts 3.
				int c = str.charAt(i);
				if(c >=0x0001 && c <= 0x007F)
					utfcount++;
				else if(c > 0x07FF)
					utfcount += 3;
				else
					utfcount += 2;
			}
			return utfcount;
		}
				
		/**
		 * Writes one record to the current table's data file. For the first record of a table that
		 * is not yet listed in cntlstmt.dat, it also writes one control line per column, giving
		 * the column's byte position, its type and its null or default test.
		 */
		protected void writeRecords(FormattedRecordEvent recordEvent) 
			throws Exception
		{
			// Only the first element of each array is used: a comma-separated list of column names
			// and one delimited string of values.
			String tableName = recordEvent.getTableName();
			Array formattedColumns = recordEvent.getFormattedColumns(); 
			Array formattedValues = recordEvent.getFormattedValues();
			ValuePairs = new Vector();

			String command = null;
			// Record positions start at 1, and they are local to each call, so they are rebuilt
			// from 1 whenever control statements are written.
			int tlen = 1; // start position of the current column
			int posTn = 1; // end position of the current column
			int tlen1 = 1; // position of the null indicator
			String inColNam = "ROW_ID";
			// A relative name, so the control file is created in the process's working directory.
			String cntlStmtFileName = "cntlstmt.dat";
			int indx1 = 0;
			String tableName1 = "";
			
			// Removes everything up to and including the first dot when that dot is not the first
			// character; for example, "SCH.ORDERS" becomes "ORDERS".
			indx1 =  tableName.indexOf(".");
			if (indx1 >0){
				tableName1 = tableName.substring(indx1+1, tableName.length());
				tableName = tableName1;
			} 
			
			theWriter.upTableName =  tableName.toUpperCase();
			String upTableName = theWriter.upTableName;
			int TBNamelen = upTableName.length();
			
		  // Splits the upper-cased name into 8-character segments joined by dots and adds
		  // ".mld390"; for example, "ORDERITEMSHIST" (14 characters) becomes
		  // "ORDERITE.MSHIST.mld390". For names over 24 characters, the fourth segment holds all
		  // the remaining characters.
		  if (TBNamelen > 24){
				theWriter.loadTableName = upTableName.substring(0,8)+"."+upTableName.substring(8,16)+"."+upTableName.substring(16,24)+"."+upTableName.substring(24,TBNamelen)+".mld390";
		  } else if (TBNamelen > 16){
				theWriter.loadTableName = upTableName.substring(0,8)+"."+upTableName.substring(8,16)+"."+upTableName.substring(16,TBNamelen)+".mld390";
		  } else if (TBNamelen > 8){
				theWriter.loadTableName = upTableName.substring(0,8)+"."+upTableName.substring(8,TBNamelen)+".mld390";
		  } else {
				theWriter.loadTableName = upTableName+".mld390";
		  }
		   
			String lineSeparator = System.getProperty("line.separator");
			// The lookup uses the upper-cased, schema-stripped name; a missing descriptor
			// broadcasts a WriterFailEvent and ends the process.
			TableDescriptor curTableDescr = theWriter.getDirector().getTableDescriptor(upTableName);
			// Bad TableDescr returned  
			if (curTableDescr == null){
				Debug.print("****ERROR - tableDescriptor is null********************");
				MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
				System.exit(1);
			}
			String schema = null;
			// The schema goes into the "6" line of the control statements.
			schema = curTableDescr.getSchemaName();
			 
			// 1 when the table already has control statements in cntlstmt.dat
			int Table_NotFound = 0;
																		 
			// Everything in this block runs only when the record's table differs from the previous
			// record's table.
			if (!theWriter.preTableName.equals(upTableName)){ // Close the previous data file when the table changes
				theWriter.preColSize = 0;
				if (theWriter.preTableName == "$null"){
				   outFileNum = 1;
				   // The control file is opened in append mode, so lines from earlier runs are
				   // kept and are searched below.
				   theWriter.bwCntl = new UTF8Writer(new FileOutputStream(cntlStmtFileName,true));
				   if(theWriter.bwCntl == null){
				   	  Debug.print("****ERROR Control Stement file "+cntlStmtFileName +" can not be open***************************");	
				   	  MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
				   	  System.exit(1);
				   }
				   Debug.print("Create a new Control Statement file "+cntlStmtFileName);
				 }else { 
					Debug.print("      Closed Data File file "+theWriter.preTableName);				
					Debug.print("== Table "+ theWriter.preTableName+" Number Records input - "+theWriter.recNumInput);
				    TolrecNumInput = TolrecNumInput + theWriter.recNumInput;
					Debug.print("** Total number records input: "+TolrecNumInput);
					// The previous table's data file is closed before the new one is opened, and
					// its record count is added to the running total.
					theWriter.bwData.close();  
				 }
				 
					// Switching the current table resets the record count, so the next record
					// written counts as number 1 and triggers the control statements.
					theWriter.numTableRead++;
					theWriter.preTableName =  upTableName;
					theWriter.recNumInput = 0;
					tlen = 1;
					posTn = 1;
					// Data files are opened in append mode, so a rerun, or a table that comes back
					// later, adds to the existing file.
					theWriter.bwData = new UTF8Writer(new FileOutputStream(theWriter.loadTableName,true));
					if(theWriter.bwData == null){
						Debug.print("****ERROR Data file "+theWriter.loadTableName+" can not be open***************************");
						MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
						System.exit(1);
					}
			 		theWriter.numTableWritten++; 
					Debug.print("*********** Table - "+upTableName	+"**********");					
					Debug.print("Create a new DOS Data file "+theWriter.loadTableName);
  
				/**
				*  Look for the current Table within the existing cntlstmt.dat file
				*  to avoid writing its control statements twice
				*/					
				BufferedReader in1 = new BufferedReader(new FileReader(cntlStmtFileName));
				// Reads cntlstmt.dat as UTF-8 looking for a line "0" followed by the table name.
				// Lines are tagged by their first character: 0 is the table, 6 the schema, 1 and 2
				// the LOAD header, 3 the column clauses and 5 the last end position.
				BufferedReader InData = new BufferedReader(new InputStreamReader(new FileInputStream(cntlStmtFileName), "UTF8"));
				String aLine2 = null;
				boolean inF = false;				
				boolean loopFlg1 = true;
				String SqlTbNam = null;

				while (inF != true && loopFlg1) {
				// Reaching the end of the file sets inF and ends the search without a match.
				aLine2 = InData.readLine();
				if(aLine2 == null){
						 inF = true;
				} else {
				int lent22 = aLine2.length();
				char sttType = aLine2.charAt(0);
					   
				// The text after the tag character is compared with the table name only on "0"
				// lines.
				SqlTbNam = aLine2.substring(1,lent22);

				switch(sttType){
					case '0':
			  
					if (SqlTbNam.equals(theWriter.preTableName)) {
						Debug.print("***Table Name found - "+theWriter.preTableName);
						Table_NotFound = 1;
						loopFlg1 = false;
					}
					break;
					default:
				}// end case
				}
				}// end while
			   InData.close();
			
			   // loopFlg1 stays true only when no "0" line matched, and in that case the four
			   // header lines are written for this table.
			   if(loopFlg1 == true){
				Debug.print("***Write a new control statement if Table Name not found in cntlstmt.dat- "+theWriter.preTableName);
				theWriter.UniqueTableCt++;
				command = "0"+upTableName;
			        theWriter.bwCntl.write(command);
				theWriter.bwCntl.write(lineSeparator);
				command = "6"+schema;
			        theWriter.bwCntl.write(command);
				theWriter.bwCntl.write(lineSeparator);
				theWriter.bwCntl.write("1LOAD DATA ");
				theWriter.bwCntl.write(lineSeparator);
				theWriter.bwCntl.write("2 INTO TABLE ");
				theWriter.bwCntl.write(lineSeparator);
			   } 			
		}
		// Pair the column names with their values
		int colCt = formattedColumns.size();
		// These counts are the sizes of the two arrays, not the number of columns or values inside
		// the strings.
		int valCt = formattedValues.size();
		String curCol = "";
		String curValue = "";
		StringTokenizer list1, list2;

		curValue = (String)formattedValues.at(0);
		curCol = (String)formattedColumns.at(0);
		Debug.print("\nMy Values: " + curValue);
		Debug.print("My Columns: " + curCol);
		
		// Each comma-separated column name becomes a pair whose value starts out empty.
		list2 = new StringTokenizer(curCol, ",");

		while(list2.hasMoreTokens()) {
		    String tk2 = list2.nextToken();
		    ValuePair aValue = new ValuePair();
		    aValue.cName = tk2;
		    aValue.cValue = "";
		    ValuePairs.addElement(aValue);
		} 
		
		// Delimiters are returned as tokens, so that adjacent delimiters can be recognised as
		// empty values.
		list1 = new StringTokenizer(curValue, getColumnDelimiter(), true);
		Debug.print("There're "+list1.countTokens()+" value tokens");
		
		int valscnt = 0;
		boolean bb = false;
		
		// Traced with delimiter "|", columns a,b,c,d and values "|b||d": the leading "|" sets a to
		// "", "b" fills b, the next "|" only sets bb, and the second "|" sets c to ""; "d" then
		// fills d.
		while(list1.hasMoreTokens()) {
		    String tk1 = list1.nextToken();
		
		    if(tk1.equals(getColumnDelimiter()))
		    {
		    	// a leading delimiter means the first value is empty
		    	if (valscnt == 0 && !bb) {
		    		// A delimiter at the very start of the string stands for an empty first value.
		    		bb = true;
		    	} 
		    	// two delimiters in a row mean an empty value
		    	if (bb  == true) {
			    	ValuePair bValue = null;
			    	bValue = (ValuePair)ValuePairs.elementAt(valscnt);
			    	bValue.cValue = "";
			    	ValuePairs.setElementAt(bValue, valscnt);    	 
			    	valscnt++;
		    	}
				bb = true;
		     } else {
		      	bb = false;
		    	ValuePair aValue1 = (ValuePair)ValuePairs.elementAt(valscnt);
				aValue1.cValue = tk1;
				ValuePairs.setElementAt(aValue1, valscnt);
				valscnt++;
		     }
		}
		Debug.print("   ValuePairs:"+ValuePairs.size());
		  
		for (int i2 = 0; i2 < ValuePairs.size(); i2++) {
	        ValuePair aValue3 = (ValuePair)ValuePairs.elementAt(i2);
			Debug.print("   col: " + aValue3.cName + " value: " + aValue3.cValue);
	    } 
		// Write record 
		 if (colCt == valCt) {
		  // A record with an empty column array is neither written nor counted.
		  if (colCt > 0) {
		     theWriter.recNumInput++;
		     // The pair count is captured from the first record of each table.
		     if ( theWriter.recNumInput == 1){
			    theWriter.preColSize = ValuePairs.size();
		     }
		
	       		// Write data to data file & create control statements
	       		// Add fields names and position columns
				int colmnNo = 0;
				int truncSize = 0;
				int haveTrunc = 0; 
				int clobTrunc = 0;
				int curRcdLen = 0;
				int firstCol = 0;

				// Sum up the length of the data record
				Enumeration e0 = ((HashMap) curTableDescr).elements();
				// First pass over the descriptor: it adds up the record's byte length, one
				// indicator byte for each nullable or defaulted column plus a fixed width per
				// type. For example, a nullable INTEGER (1 + 10) and a VARCHAR of size 20 (20 + 2)
				// give 33.
				while(e0.hasMoreElements()) {
					ColumnDescriptor aCol = (ColumnDescriptor)e0.nextElement();
					String colName = aCol.getColumnName();
					short colType = aCol.getColumnType();
					boolean colisNullable = aCol.isNullable();
					int colSize = aCol.getColumnSize();
					String colDfault = aCol.getColumnDefault();
					// null indicator byte
					if (colisNullable || colDfault != null) {
						curRcdLen++;
					}
					// A CHAR or BINARY column named ROW_ID adds no width, which matches the write
					// pass, where that column is skipped.
					switch (colType) {
					case Types.BIGINT:
						curRcdLen += 19;
						break;
					case Types.BINARY:
					case Types.CHAR:
						if (colName.equals(inColNam)) {
							break;
						}
						curRcdLen += colSize;
						break;
					case Types.LONGVARCHAR:
						curRcdLen = curRcdLen + colSize + 2;
						haveTrunc = 1;
						break;
					case Types.NUMERIC:
						curRcdLen += 16;
						break;
					case Types.DECIMAL:
						curRcdLen = curRcdLen + colSize + 2;
						break;
					case Types.INTEGER:
						curRcdLen += 10;
						break;
					case Types.SMALLINT:
						curRcdLen += 5;
						break;
					case Types.FLOAT:
					case Types.DOUBLE:
						curRcdLen += 24;
						break;
					case Types.VARCHAR:
						curRcdLen = curRcdLen + colSize + 2;
						break;
					case Types.DATE:
						curRcdLen += 10;
						break;
					case Types.TIME:
						curRcdLen += 8;
						break;
					case Types.TIMESTAMP:
						curRcdLen += 26;
						break;
					case Types.CLOB:
						if (colSize > 4000) {
							Debug.print("*** ERROR clob size > 4000 bytes size "+colSize);
						}
						curRcdLen = curRcdLen + 4000 + 4;
						clobTrunc = 1;
						break;
					default:
						break;
					}
				}

				// truncSize is the excess over 32760 bytes; for example, a 33000-byte record gives
				// a truncSize of 240, which the VARCHAR, LONGVARCHAR and CLOB cases take out of
				// one column.
				if (curRcdLen > 32760) {
					truncSize = curRcdLen - 32760;
					Debug.print("***ERROR - Data will be truncated "+truncSize+" bytes.");
				} else {
					truncSize = 0;
				}
				Debug.print("truncSize "+truncSize);

				String value2 = "";
			   	// Second pass over the descriptor in the same order. Values are matched to columns
			   	// by position in ValuePairs, not looked up by name.
			   	Enumeration e1 = ((HashMap) curTableDescr).elements();
			    while(e1.hasMoreElements()) {
					colmnNo++;
	        	   	ColumnDescriptor aCol = (ColumnDescriptor)e1.nextElement();
					String colName = aCol.getColumnName();
					short colType1 = aCol.getColumnType();
					boolean colisNullable  = aCol.isNullable();
					int colSize = aCol.getColumnSize();
					int colScale = aCol.getColumnScale();
					String colDfault = aCol.getColumnDefault();
					String spcecols = "";
					// firstCol ensures that the opening "(" line is produced once, even when
					// colmnNo comes back to 1 after a mismatch on the first column.
					if (colmnNo == 1 && firstCol == 0){
						spcecols = "3   (";
						firstCol = 1;
					} else { 
						spcecols = "3    , ";
					}
					String curCharValue = "";
				             		
					// Take the column's value if it is the next one in the list - else leave it empty
					if ((colmnNo-1) >= ValuePairs.size()){
						curCharValue = "";
					} else {
						// The pair at the current position is used only when its name equals the
						// descriptor column's name.
						ValuePair aValue2 = (ValuePair)ValuePairs.elementAt(colmnNo-1);
						String tCol = aValue2.cName;
						if ( colName.equals(tCol)){
							curCharValue = aValue2.cValue;
						} else {
							// On a name mismatch the column gets an empty value and the same pair
							// is tried against the next column. For example, with pairs A,B and
							// descriptor columns A,X,B, X is written empty and B still gets its
							// own value.
							colmnNo--;  // the current ValKey Position is out of order
							curCharValue = "";
						}
					}

					// build data file with indicator on each column with possible null values
					if (!colName.equals(inColNam)) {
						// The indicator byte is "S" for an empty value and a blank otherwise; it
						// is written only for nullable or defaulted columns and never for ROW_ID,
						// so missing values and empty strings are treated the same.
						if (colisNullable == true) {
							if (curCharValue.equals("")) {
								value2 = "S";
							} else {
								value2 = " ";
							}
							theWriter.bwData.write(value2);
						} else if (colDfault != null) {
							if (curCharValue.equals("")) {
								value2 = "S";
							} else {
								value2 = " ";
							}
							theWriter.bwData.write(value2);
						}
					}

				// Each type writes the value padded to a fixed byte width; a value longer than its
				// width stops the process with System.exit(1). Only the first record of a table
				// not found in cntlstmt.dat adds a control line with POSITION(start:end).
				switch( colType1 )
				{
				// BIGINT is 19 bytes wide. For example, a nullable BIGINT at the start of a record
				// has its indicator at 1 and POSITION(2:20), and tlen then moves on to 21.
				case Types.BIGINT: {
					String curCharchar1 = FillWithBlanks(curCharValue, 19);
					if (curCharchar1.endsWith("19")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						// The end position is inclusive, so a 19-byte field starting at tlen ends
						// at tlen + 18.
						posTn = tlen + 18;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") DECIMAL EXTERNAL(19,0) ";
						// The null test depends on the column: nullable without a default gives
						// NULLIF, while nullable with a default, or a default alone, gives
						// DEFAULTIF, both applied to the indicator byte at tlen1.
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				case Types.BINARY:
				case Types.CHAR: {
					// The ROW_ID column gets no data bytes and no control line, and the first pass
					// added no width for it.
					if (colName.equals(inColNam)) {
						Debug.print("----- Skip ROW_ID column");
						break;
					}
					String curCharchar1 = FillWithBlanks(curCharValue, colSize);
					if (curCharchar1.endsWith(Integer.toString(colSize))) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						// CHAR and BINARY use the column size as their width; for example, CHAR(5)
						// starting at 2 gives POSITION(2:6).
						posTn = tlen + colSize - 1;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") CHAR("+colSize+") ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				case Types.LONGVARCHAR:
				case Types.VARCHAR: {
					// The excess comes off the first LONGVARCHAR column reached, or, when the
					// table has no LONGVARCHAR, off the first VARCHAR column reached; resetting
					// truncSize makes it happen only once.
					if (truncSize > 0) {
						if (haveTrunc == 1 && colType1 == Types.LONGVARCHAR) {
							Debug.print("WARNING truncate Column: "+colName+" colSize: "+colSize+" by "+truncSize+" bytes.");
							colSize = colSize - truncSize;
							haveTrunc = 0;
							truncSize = 0;
						}
						if (haveTrunc == 0 && colType1 == Types.VARCHAR) {
							Debug.print("WARNING truncate Column: "+colName+" colSize: "+colSize+" by "+truncSize+" bytes.");
							colSize = colSize - truncSize;
							haveTrunc = 0;
							truncSize = 0;
						}
					}
					// The length prefix counts UTF-8 bytes, not chars, to match the byte widths
					// used for padding.
					int iUTF8strlen = UTF8Length(curCharValue);
					theWriter.UTF8strlen = iUTF8strlen;

					// two byte length prefix; a low byte of 0x15 is bumped by one
					byte skipByte = (byte) (0x15 & 255);
					// If the low byte of the length equals 0x15, the length is raised by one
					// before it is written; for example, a 21-byte value gets the prefix bytes
					// 0x00 0x16.
					byte mLowByte = (byte) (iUTF8strlen & 255);
					if (mLowByte == skipByte) {
						iUTF8strlen = iUTF8strlen + 1; 
						mLowByte = (byte) (iUTF8strlen & 255);
					}
					// Writes the high byte and then the low byte; for example, a length of 300
					// gives 0x01 0x2C.
					theWriter.bwData.write((byte) ((iUTF8strlen & 0xFF00) >>> 8));
					theWriter.bwData.write(mLowByte);
					String curCharchar1 = FillWithBlanks(curCharValue, colSize);
					if (curCharchar1.endsWith(Integer.toString(colSize))) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						// The field spans the 2-byte prefix plus colSize; for example, a VARCHAR
						// of size 20 starting at 1 gives POSITION(1:22).
						posTn = tlen + colSize + 1;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") VARCHAR ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				// NUMERIC uses a fixed 16-byte width, with the column scale given in the control
				// line.
				case Types.NUMERIC: {
					String curCharchar1 = FillWithBlanks(curCharValue, 16);
					if (curCharchar1.endsWith("16")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + 15;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") DECIMAL EXTERNAL(16, "+colScale+") ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				case Types.DECIMAL: {
					// DECIMAL gets two bytes more than its size; for example, a size of 10 with
					// scale 2 gives a 12-byte field and DECIMAL EXTERNAL(12, 2).
					int intSize = colSize + 2;
					String intSizeStr = Integer.toString(intSize);
					String curCharchar1 = FillWithBlanks(curCharValue, intSize);
					if (curCharchar1.endsWith(intSizeStr)) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + intSize - 1;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") DECIMAL EXTERNAL("+intSize+", "+colScale+") ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				// INTEGER uses a fixed 10-byte width, so a field starting at tlen ends at tlen +
				// 9.
				case Types.INTEGER: {
					String curCharchar1 = FillWithBlanks(curCharValue, 10);
					if (curCharchar1.endsWith("10")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + 9;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") INT EXTERNAL(10) ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				// SMALLINT uses a fixed 5-byte width; the overflow check relies on the error text
				// ending with "5".
				case Types.SMALLINT: {
					String curCharchar1 = FillWithBlanks(curCharValue, 5);
					if (curCharchar1.endsWith("5")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + 4;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") INT EXTERNAL(5) ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				// FLOAT and DOUBLE share a 24-byte external width.
				case Types.FLOAT:
				case Types.DOUBLE: {
					String curCharchar1 = FillWithBlanks(curCharValue, 24);
					if (curCharchar1.endsWith("24")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + 23;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") FLOAT EXTERNAL(24) ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				// DATE is written into a 10-byte field.
				case Types.DATE: {
					String curCharchar1 = FillWithBlanks(curCharValue, 10);
					if (curCharchar1.endsWith("10")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + 9;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") DATE EXTERNAL ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				// TIME is written into an 8-byte field.
				case Types.TIME: {
					String curCharchar1 = FillWithBlanks(curCharValue, 8);
					if (curCharchar1.endsWith("8")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + 7;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") TIME EXTERNAL(8) ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				// TIMESTAMP is written into a 26-byte field.
				case Types.TIMESTAMP: {
					String curCharchar1 = FillWithBlanks(curCharValue, 26);
					if (curCharchar1.endsWith("26")) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						posTn = tlen + 25;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") TIMESTAMP EXTERNAL(26) ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				case Types.CLOB: {
					// A CLOB always uses a 4000-byte field, whatever the column's declared size,
					// reduced by truncSize when the record is over the limit; its control line
					// describes it as VARCHAR.
					int clobMaxSize = 4000;
					if (truncSize > 0 && clobTrunc == 1) {
						Debug.print("WARNING truncate Column: "+colName+" colSize: "+clobMaxSize+" by "+truncSize+" bytes.");
						clobMaxSize = clobMaxSize - truncSize;
						clobTrunc = 0;
						truncSize = 0;
					}
					int iUTF8strlen = UTF8Length(curCharValue);
					theWriter.UTF8strlen = iUTF8strlen;

					// two byte length prefix; a low byte of 0x15 is bumped by one
					byte skipByte = (byte) (0x15 & 255);
					byte mLowByte = (byte) (iUTF8strlen & 255);
					if (mLowByte == skipByte) {
						iUTF8strlen = iUTF8strlen + 1;
						mLowByte = (byte) (iUTF8strlen & 255);
					}
					theWriter.bwData.write((byte) ((iUTF8strlen & 0xFF00) >>> 8));
					theWriter.bwData.write(mLowByte);
					String curCharchar1 = FillWithBlanks(curCharValue, clobMaxSize);
					if (curCharchar1.endsWith(Integer.toString(clobMaxSize))) {
						Debug.print("\nTable:"+upTableName+" column:"+colName+"\n"+curCharchar1);
						System.exit(1);
					} else {
						value2 = curCharValue+curCharchar1;
					}
					theWriter.bwData.write(value2);
					if (theWriter.recNumInput == 1 && Table_NotFound == 0) {
						if (colisNullable == true || colDfault != null) {
							tlen1 = tlen;
							tlen = tlen1 + 1;
						}
						// As with VARCHAR, the span covers the 2-byte length prefix plus the field
						// width.
						posTn = tlen + clobMaxSize + 1;
						command = spcecols + "\""+colName+"\" POSITION(" + tlen + ":" + posTn + ") VARCHAR ";
						if (colisNullable == true) {
							if (colDfault == null) {
								command = command + "NULLIF("+tlen1+")=X'53'";
							} else {
								command = command + " DEFAULTIF("+tlen1+")=X'53'";
							}
						} else if (colDfault != null) {
							command = command + " DEFAULTIF("+tlen1+")=X'53'";
						}
						tlen = posTn + 1;
						theWriter.bwCntl.write(command);
						theWriter.bwCntl.write(lineSeparator);
					}
					break;
				}
				default:
					// Any column type not handled above broadcasts a WriterFailEvent and ends the
					// process.
					Debug.print("****ERROR - colType is not defined******** "+colType1+" colName "+colName);
					MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
					System.exit(1);
				}
			}
			// The control statements are finished with the closing ")" line and a "5" line that
			// carries the last end position; for example, a last column ending at 45 gives "545".
			if(colmnNo != 0 && theWriter.recNumInput == 1 && Table_NotFound ==0){
					theWriter.bwCntl.write("3     )");
					theWriter.bwCntl.write(lineSeparator);
					String cmdCol_1 = "5"+posTn;
					theWriter.bwCntl.write(cmdCol_1);
					theWriter.bwCntl.write(lineSeparator);
			}	 
		  }
		} else { 
			// When the two array sizes differ, nothing is written, the record is not counted, and
			// a WriterFailEvent is broadcast.
			MassLoaderEventHandler.notifyListners(new WriterFailEvent(this));
		}
	}
}
}
