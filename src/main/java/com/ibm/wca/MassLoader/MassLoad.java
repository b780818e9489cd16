/*
 * Command-line entry point for the mass loader: the constructor starts a file logger, parses
 * arguments into static settings, opens a DbConnection, and hands everything to a MassLoadDirector
 * wrapped in a MassLoadEnv. Exactly one operation mode must be selected. The loadable-only mode
 * only initializes and loads tables and then exits the JVM. Every other mode initializes the
 * framework and runs execute(), waiting for the PA sync logger to finish when that is enabled. The
 * outcome is published through the static theGoodRunFlag, and problems are reported as
 * resource-keyed ErrorMessage objects drawn from the MassLoaderProperty bundle.
 */
package com.ibm.wca.MassLoader;

import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.InfoMessage;
import com.ibm.wca.MassLoader.Logging.Logger;
import com.ibm.wca.MassLoader.Logging.PASyncEntityLogger;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wcm.common.Debug;

import java.util.ResourceBundle;

/**
 * Parsed options live in static fields so that the static loadDbConnection can read the customizer
 * file name and operation method stored during parsing.
 */
public class MassLoad
{
  // Input variables
  private static String theOperationMethod = null;
  private static boolean theLoadOnlyFlag = false;
  private static boolean theCreateOnlyFlag = false;
  private static boolean theLoadFlag = false;
  private static boolean theImportFlag = false;
  private static boolean theSqlFlag = false;
  private static boolean theDeleteFlag = false;
  /**
   * Public so callers can read whether the run succeeded; any argument, connection or execution
   * failure clears it, and on the normal path director.execute() sets it.
   */
  public static boolean theGoodRunFlag = true;
  private static boolean theCADeleteFlag = false;
  private static String DEFAULTMODE = "load";
  private static String theDirectory = null;
  private static String theInfile = null;
  private static String theDataSource = null;
  private static String theUserId = null;
  private static String thePassword = null;
  private static DbConnection theConnection = null;
  private static int theCommitCount = 0;
  /**
   * Both counts stay zero unless they are given on the command line, and they are passed to
   * MassLoadEnv unchanged.
   */
  private static int theErrorMaximumCount = 0;

  private ResourceBundle theMassLoadResource = null;
  /**
   * Row policy code chosen by the NoPrimary option; it is 0 when the option is absent.
   */
  private static int theMissingPrimary = 0;
  private static String theNewSystemURI = null;
  private static String theSchemaName = null;
  private static String theCustomizerFileName = null;
  /**
   * Base name of the resource bundle. It supplies the recognised option spellings and is also
   * passed to every message object as its message source.
   */
  private static String thePropertyFile = "com.ibm.wca.MassLoader.MassLoaderProperty";

  /**
   * These are lazily filled caches for the Class objects given to the message constructors; each
   * use site calls loadClass the first time it needs one.
   */
  static Class massLoadClass = null;
  static Class recordMessageClass = null;

  // Main

  public static void main (String argv[]) throws Exception
  {
    // All the work happens in the constructor, and the instance is dropped straight afterwards.
    MassLoad massLoad = new MassLoad (argv);
    massLoad = null;
  }

  MassLoad ( String argv[] ) throws Exception
  {
    // Initialize variables as they are static

    theLoadOnlyFlag = false;
    theCreateOnlyFlag = false;
    theLoadFlag = false;
    theImportFlag = false;
    theSqlFlag = false;
    theDeleteFlag = false;
    theCADeleteFlag = false;
    theGoodRunFlag = true;
    // The logger is started here and closed then joined both before the loadable-only exit and at
    // the end of the constructor, so messages queued during the run are written out.
    Logger logToFile = new Logger();
    logToFile.start();

    // Get properties

    theMassLoadResource = ResourceBundle.getBundle(thePropertyFile );

    new TraceMessage (
       massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
       "main",
       "BuildVersion",
       thePropertyFile
      );

    // Declare variables

    PASyncEntityLogger logToPA = null;

    // The outer try catches argument-validation and connection-opening failures, which happen
    // before there is a connection to release; the inner try handles failures once a connection is
    // open.
    if (argv.length != 0 ) {
      try {
        validateAndStoreArguments ( argv );
        // The connection is opened before the director exists, and the same object is shared by
        // the environment and the PA sync logger.
        theConnection =
          loadDbConnection
          (theDataSource, theUserId, thePassword);

        try {
          MassLoadDirector director =
            new MassLoadDirector
            (new MassLoadEnv (theInfile, theDataSource,
              theUserId, thePassword,
              theLoadFlag, theSqlFlag,
              theCADeleteFlag, theDeleteFlag,
              theConnection, theCommitCount, theErrorMaximumCount,
              theMissingPrimary, theNewSystemURI,
              theSchemaName, theCustomizerFileName, theCreateOnlyFlag, theLoadOnlyFlag,
              theDirectory));

          // Loadable-only mode skips framework initialization and leaves through terminate(),
          // which exits the JVM. The logger is therefore closed and joined here, since the code
          // after this block is not reached.
          if (theLoadOnlyFlag) {
            director.initializeAndLoadTables ();
            theConnection.destroy (theConnection);
            logToFile.close();
            logToFile.join();
            terminate();
          }
          else
          {
            director.initializeFramework();

            // The PA handler is registered before execute() so that record messages emitted during
            // the run reach it.
            if (director.isPASyncEnabled()) {
              logToPA = new PASyncEntityLogger(theConnection);
              logToFile.addHandler( logToPA, recordMessageClass == null ? (recordMessageClass = loadClass("com.ibm.wca.MassLoader.Logging.RecordMessage")) : recordMessageClass);
            }

            theGoodRunFlag = director.execute();

            // wait for PA process to terminate before letting the JVM die
            if (director.isPASyncEnabled()) {
              // This polls once per second with no upper bound on the wait.
              while (!logToPA.isDone()) {
                 Thread.sleep(1000);
              }
            }

            // Explicitly destroy DbConnection object
            theConnection.destroy (theConnection);
            theConnection = null;
          }
        }
        catch (Exception e) {
          // Any exception from building or running the director lands here, and the connection is
          // released before the error is logged.
          theGoodRunFlag = false;
          if (theConnection != null)
          {
            theConnection.destroy (theConnection);
            theConnection = null;
          }
          Debug.print ("--------------Exception: " + e.getMessage());
          ErrorMessage error = new ErrorMessage (
            massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
            "main",
            "ExceptionReceived",
            thePropertyFile,
            new Object[] { e.getMessage() }
          );
        }
      } catch (Exception ex) {
        theGoodRunFlag = false;
        // Reached when validateAndStoreArguments throws InvalidArguments or loadDbConnection
        // fails; the message is printed to stderr as well as logged.
        String outerMsg = ex.getMessage();
        System.err.println(outerMsg);
        ErrorMessage error = new ErrorMessage (
          massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
          "main",
          "ExceptionReceived",
          thePropertyFile,
          new Object[] { outerMsg }
        );
      }
    }
    else
    {
      // With no arguments the run fails, and only the NoArguments and Usage messages are logged;
      // the database is never touched.
      theGoodRunFlag = false;
      new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        "main",
        "NoArguments",
        thePropertyFile
      );
      new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        "main",
        "Usage",
        thePropertyFile
      );
    }

    // Reached on every path except the loadable-only exit.
    logToFile.close();
    logToFile.join();
  }

  /**
   * Stores each option in the static settings and logs it, then checks the required combinations
   * and throws Exception("InvalidArguments") if any check failed. Problems are collected in error
   * so that later checks still run and report after a bad option.
   */
  public void validateAndStoreArguments ( String argv[] ) throws Exception
  {
    int j = 0;

    // Options are matched by hash code. Each recognised spelling comes from the bundle and is
    // trimmed, while argv entries are compared untrimmed, so a bundle value with surrounding
    // spaces still matches an argument typed without them.
    int iInputfile = theMassLoadResource.getString("Inputfile").trim().hashCode();
    int iDatabase = theMassLoadResource.getString("Database").trim().hashCode();
    int iDatabaseUser = theMassLoadResource.getString("DatabaseUser").trim().hashCode();
    int iDatabasePassword = theMassLoadResource.getString("DatabasePassword").trim().hashCode();
    int iCommitCount = theMassLoadResource.getString("CommitCount").trim().hashCode();
    int iMaximumError = theMassLoadResource.getString("MaximumError").trim().hashCode();
    int iOperationMethod = theMassLoadResource.getString("OperationMethod").trim().hashCode();
    int iLoadOnly = theMassLoadResource.getString("LoadOnly").trim().hashCode();
    int iImportOnly = theMassLoadResource.getString("ImportOnly").trim().hashCode();
    int iLoadAndImport = theMassLoadResource.getString("LoadAndImport").trim().hashCode();
    int iCADelete = theMassLoadResource.getString("CADelete").trim().hashCode();
    int iDeleteOnly = theMassLoadResource.getString("DeleteOnly").trim().hashCode();
    int iNoPrimary = theMassLoadResource.getString("NoPrimary").trim().hashCode();
    int iMakeError = theMassLoadResource.getString("MakeError").trim().hashCode();
    int iMakeInsert = theMassLoadResource.getString("MakeInsert").trim().hashCode();
    int iMakeSkip = theMassLoadResource.getString("MakeSkip").trim().hashCode();
    int iDeleteOperation = theMassLoadResource.getString("DeleteOperation").trim().hashCode();
    int iDTDOption = theMassLoadResource.getString("DTDOption").trim().hashCode();
    int iSchemaNameOption = theMassLoadResource.getString("SchemaNameOption").trim().hashCode();
    int iCustomizerOption = theMassLoadResource.getString("CustomizerOption").trim().hashCode();
    int iCreateOnly = theMassLoadResource.getString("CreateOnly").trim().hashCode();
    int iLoadableOnly = theMassLoadResource.getString("LoadableOnly").trim().hashCode();
    int iLoadDirectory = theMassLoadResource.getString("LoadDirectory").trim().hashCode();

    // current option and its value
    String SOption = null;
    String SValue = null;

    String sMethodName = "validateAndStoreArguments";
    String outputMsg = null;
    boolean error = false;
    try
    {
      while (j < argv.length)
      {
        // Each option that takes a value consumes the next argv entry through ++j. A missing value
        // throws ArrayIndexOutOfBoundsException, which the catch below handles, and parsing stops
        // there.
        SOption = argv[j];
        SValue = null;
        int iOption = SOption.hashCode();
        outputMsg = "\n  \t \t" + SOption + ": ";
        if (iOption == iInputfile )
        {
          SValue = argv[++j];
          theInfile = argv[j];
          outputMsg += argv[j];
        }
        else if (iOption == iDatabase)
        {
          SValue = argv[++j];
          theDataSource = argv[j];
          outputMsg += argv[j];
        }
        else if (iOption == iDatabaseUser)
        {
          SValue = argv[++j];
          theUserId = argv[j];
          outputMsg += argv[j];
        }
        else if (iOption == iDatabasePassword)
        {
          // The password is masked in both the logged value and the console echo.
          SValue = "*********";
          thePassword = argv[++j];
          outputMsg += SValue;
        }
        else if (iOption == iCommitCount)
        {
          // A non-numeric count throws NumberFormatException, which is handled by the catch below
          // in the same way as a missing value.
          Integer commitCount = new Integer(argv[++j]);
          SValue = commitCount.toString();
          theCommitCount = commitCount.intValue();
          outputMsg += argv[j];
        }
        else if (iOption == iMaximumError)
        {
          Integer maximumError = new Integer(argv[++j]);
          SValue = maximumError.toString();
          theErrorMaximumCount = maximumError.intValue();
          outputMsg += argv[j];
        }
        else if (iOption == iOperationMethod)
        {
          // A method value that is not recognised sets no flag, so validateMethodArgs later counts
          // zero modes and the run fails with Usage.
          int iMethod = argv[++j].hashCode();
          SValue = argv[j];
          theOperationMethod = SValue;
          outputMsg += argv[j];
          if (iMethod == iLoadOnly)
            theLoadFlag = true;
          else if (iMethod == iImportOnly)
            theImportFlag = true;
          else if (iMethod == iLoadAndImport)
            theSqlFlag = true;
          else if (iMethod == iCADelete)
            theCADeleteFlag = true;
          else if (iMethod == iDeleteOnly)
            theDeleteFlag = true;
          else if (iMethod == iLoadableOnly){
            theLoadOnlyFlag = true;
            theOperationMethod = DEFAULTMODE;   // force load mode
          }
          else if (iMethod == iCreateOnly){
            theCreateOnlyFlag = true;
            theOperationMethod = DEFAULTMODE;   // force load mode
          }
        }
        else if (iOption == iNoPrimary)
        {
          SValue = argv[++j];
          // Any value other than the three recognised ones falls back to 0.
          int iPrimary = argv[j].hashCode();
          outputMsg += argv[j];
          // 0 = skip row, 1 = insert row, 2 = error
          if (iPrimary == iMakeSkip)
            theMissingPrimary = 0;
          else if (iPrimary == iMakeInsert)
            theMissingPrimary = 1;
          else if (iPrimary == iMakeError)
            theMissingPrimary = 2;
          else
            theMissingPrimary = 0;
        }
        else if (iOption == iDeleteOperation)
        {
          // This option takes no value. Combined with a different method mode, it makes two modes
          // active, which validateMethodArgs rejects.
          theDeleteFlag = true;
        }
        else if (iOption == iDTDOption)
        {
          SValue = argv[++j];
          theNewSystemURI = argv[j];
          outputMsg += argv[j];
        }
        else if (iOption == iSchemaNameOption)
        {
          SValue = argv[++j];
          theSchemaName = argv[j].trim();
          outputMsg += argv[j];
        }
        else if (iOption == iCustomizerOption)
        {
          SValue = argv[++j];
          theCustomizerFileName = argv[j].trim();
          outputMsg += argv[j];
        }
        else if (iOption == iLoadDirectory)
        {
          SValue = argv[++j];
          theDirectory = argv[j].trim();
          outputMsg += argv[j];
        }
        else
        {
          // An unknown option is logged but parsing carries on with the next entry; SValue stays
          // null here.
          ErrorMessage error1 = new ErrorMessage (
            massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
            sMethodName,
            "InvalidArguments",
            thePropertyFile,
            new Object[] {SOption, SValue}
          );
          ErrorMessage errorUsage = new ErrorMessage (
            massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
            sMethodName,
            "Usage",
            thePropertyFile
          );
          // Appends the unrecognised option itself, since no value was consumed.
          outputMsg += argv[j];
          error = true;
        }
        new InfoMessage (
          massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
          sMethodName,
          "ArgAndValue",
          thePropertyFile,
          new Object[] { SOption, SValue }
        );
        new TraceMessage (
          massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
          sMethodName,
          "ArgAndValue",
          thePropertyFile,
          new Object[] { SOption, SValue }
        );
        // Moves past the option, or past its value when ++j has already consumed it.
        j++;
        System.out.println(outputMsg);
      }
    }
    catch (Exception e)
    {
      // Logs the option being processed when parsing stopped; SValue is still null if its value
      // was missing or not a number.
      ErrorMessage argError = new ErrorMessage
        (massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass, sMethodName, "ArgAndValue", thePropertyFile,
         new Object[] {SOption, SValue}
      );
      error = true;
    }
    // An input file is required unless loadable-only mode is chosen, and that mode requires a
    // directory instead.
    if ((theInfile == null) && (! theLoadOnlyFlag))
    {
      ErrorMessage errorUsage = new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        sMethodName,
        "Usage",
        thePropertyFile
      );
      ErrorMessage error1 = new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        sMethodName,
        "InputFileRequired",
        thePropertyFile
      );
      error = true;
    }
    if ( (theLoadOnlyFlag) && ( theDirectory == null ) )
    {
      ErrorMessage errorUsage = new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        sMethodName,
        "Usage",
        thePropertyFile
      );
      ErrorMessage error1 = new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        sMethodName,
        "InputDirectoryRequired",
        thePropertyFile
      );
      error = true;
    }
    // Data source, user and password are required in every mode.
    if ((theDataSource == null) || (theUserId == null) || (thePassword == null))
    {
      ErrorMessage error1 = new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        sMethodName,
        "InvalidUserInfo",
        thePropertyFile
      );
      error = true;
    }
    if (validateMethodArgs () == false)
    {
      ErrorMessage errorUsage = new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        sMethodName,
        "Usage",
        thePropertyFile
      );
      error = true;
    }
    // The exception message is the only detail the caller receives; the specifics have already
    // been logged above.
    if (error)
      throw new Exception ("InvalidArguments");
  }

  /**
   * Exits with status 0 whatever the value of theGoodRunFlag.
   */
  private void terminate() {
    System.exit(0);
  }

  /**
   * Counts the seven mode flags and accepts only exactly one. For example, a method value
   * selecting load-only together with the DeleteOperation option sets theLoadFlag and
   * theDeleteFlag, giving a count of 2, so the flags are traced and false is returned.
   */
  private boolean validateMethodArgs () {
    int nMethods =
    (theLoadFlag?1:0) + (theImportFlag?1:0) + (theSqlFlag?1:0) + (theCreateOnlyFlag?1:0) + (theLoadOnlyFlag?1:0) + (theCADeleteFlag?1:0) +
    (theDeleteFlag?1:0);

    boolean state = false;
    if (nMethods == 1)
      state = true;
    else {
      new TraceMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        "validateMethodArgs",
        "InvalidMethod",
        thePropertyFile,
        new Object[] {

                new Boolean(theLoadFlag),
                new Boolean(theImportFlag),
                new Boolean(theSqlFlag),
                new Boolean(theCADeleteFlag),
                new Boolean(theCreateOnlyFlag),
                new Boolean(theLoadOnlyFlag),
                new Boolean(theDeleteFlag) }
      );
    }
    return state;
  }

  /**
   * Instantiates the implementation class by name through reflection, so the class must be on the
   * classpath with an accessible no-argument constructor. Class loading and instantiation
   * exceptions propagate to the constructor's outer catch.
   */
  static DbConnection loadDbConnection
  (String url, String username, String password) throws Exception
{
    DbConnection dbConnect = null;

    dbConnect = (DbConnection)Class.forName("com.ibm.wca.dbconnect.DbConnectionImpl").newInstance();

    // set the customizer resource before connecting
    dbConnect.setCustomizerResource (theCustomizerFileName);
    dbConnect.connect(url, username, password);

    if (dbConnect != null) {
      // The mode is applied after connect, and only when a method argument was given; otherwise
      // setOperationMode is never called.
      if ( theOperationMethod != null )
        dbConnect.setOperationMode ( theOperationMethod );
      return dbConnect;
    }
    else
    {
      ErrorMessage error1 = new ErrorMessage (
        massLoadClass == null ? (massLoadClass = loadClass("com.ibm.wca.MassLoader.MassLoad")) : massLoadClass,
        "main",
        "ExceptionReceived",
        thePropertyFile,
        new Object[] { "UnableToCreateDbConnection" }
      );
      throw new Exception("UnableToCreateDbConnection");
    }
}

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the call sites in
   * ternary expressions need no checked-exception handling. Such an Error is not caught by the
   * constructor's catch (Exception) blocks.
   */
  static Class loadClass(String className) {

    try {
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
