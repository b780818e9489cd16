package com.ibm.wca.MassLoader.Director;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.ErrorReporter.ErrorReporter;
import com.ibm.wca.MassLoader.Events.EndErrorReportEvent;
import com.ibm.wca.MassLoader.Events.EndFormatEvent;
import com.ibm.wca.MassLoader.Events.EndParseEvent;
import com.ibm.wca.MassLoader.Events.EndValidateEvent;
import com.ibm.wca.MassLoader.Events.EndWriteEvent;
import com.ibm.wca.MassLoader.Events.ErrorEvent;
import com.ibm.wca.MassLoader.Events.FailEvent;
import com.ibm.wca.MassLoader.Events.FormatFailEvent;
import com.ibm.wca.MassLoader.Events.MassLoadEventQueue;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.ParseFailEvent;
import com.ibm.wca.MassLoader.Events.QueueElement;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.Events.ValidateFailEvent;
import com.ibm.wca.MassLoader.Events.WriterFailEvent;
import com.ibm.wca.MassLoader.Formatter.Formatter;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wca.MassLoader.Parser.Parser;
import com.ibm.wca.MassLoader.Validator.Validator;
import com.ibm.wca.MassLoader.Writer.Writer;
import com.ibm.wcm.common.Debug;

import java.io.FileInputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Creates the parser, validator, formatter, writer and error reporter from class names in the ID
 * bundles, and drives a load. The parser runs on the caller's thread while a DirectorWorker takes
 * events from the queue and tracks stage ends and errors. The worker stops the load on a parse
 * failure or when the error maximum is reached.
 */
public class MassLoadDirector extends MassLoaderEventHandler {
    private boolean thePASyncEnabled = false;
    private HashMap theDescriptors = null;
    private MassLoadEnv theEnvironment = null;
    private ClassLoader theClassLoader = null;
    private MassLoadEventQueue theQueue = null;

    private boolean theGoodRun = true;

    private Parser theParser = null;
    protected boolean theParserRunningFlag = false;

    private Validator theValidator = null;
    protected boolean theValidatorRunningFlag = false;

    private Formatter theFormatter = null;
    protected boolean theFormatterRunningFlag = false;

    private Writer theWriter = null;
    protected boolean theWriterRunningFlag = false;

    private ErrorReporter theErrorReporter = null;
    protected boolean theErrorReporterRunningFlag = false;

    private int theErrorCount = 0;
    private boolean theMaxErrorCondition = false;

    //
    // Resource Bundle for Director
    //
    private static ResourceBundle theMassLoadDirectorMessagesBundle = null;
    private static MassLoadDirectorIDManager theMassLoadDirectorIDManager = null;
    private static String thePropertyFileName =
        "com.ibm.wca.MassLoader.Director.MassLoadDirectorProperty";

    private static final String IBM_COPYRIGHT_SHORT =
        "(c) Copyright Example Corp 2000. All rights reserved.";

    /**
     * Constructor for the MassLoadDirector..
    */
    public MassLoadDirector(MassLoadEnv theEnv) {

        theEnvironment = theEnv;
        theMaxErrorCondition = false;
        theDescriptors = new HashMap();

        // Initialize our event queue
        theQueue = new MassLoadEventQueue();

        //
        // Add events of interest.
        //
        addInterestedEvents();
    }

    /**
     * Description:
     * Loads the resource bundles and initializes the parser, validator,
     * formatter, writer, error reporter and event listeners.
     * @exception Exception
     */
    public void initializeFramework() throws Exception {

        //
        // Ensure resource bundles are loaded
        //
        loadResourceBundles();

        //
        // Initialize all support frameworks
        //
        theMassLoadDirectorIDManager.setCustomizerFileName("MassLoadCustomizer");
        initializeClassLoader();
        // From here on, class names and flags are read through getIDResourceString. The ID manager
        // made by loadResourceBundles and the custom bundle set above must already be in place.
        setPASyncEnabled();
        initializeParser();
        initializeValidator();
        initializeFormatter();
        initializeWriter();
        try {
            initializeErrorReporter();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        Debug.print("ErrorReporterInitialized.... ");

        //
        // Intialize event queue for load.
        //
        initializeEventQueueManager();
        Debug.print("EventQueueManagerInitialized.... ");

        //
        // Intialize registration of interest in events.
        //
        addEventListners();
        Debug.print("EventListnersInitialized.... ");

        //
        // Now we have RB for front end, reset bundle for executable COs
        //
        MassLoadDirectorIDManager.theMassLoadDirectorCustomIDBundle = null;
        theMassLoadDirectorIDManager.setCustomizerFileName(getEnvironment().
            getCustomizerFileName());
    }

    /**
     * Description:
     * Creates the worker thread and starts the pipeline so that data can
     * be sent down the pipe. Waits for the worker thread to finish and returns whether
     * or not the load was successful.
     * @return boolean
     * @exception Exception
    */
    public boolean execute() throws Exception {

        // Only theGoodRun is reset. The error count, the max-error condition and the running flags
        // keep the values an earlier run left.
        theGoodRun = true;

        //
        // Start event dispatcher thread
        //
        Thread theWorkerThread = new DirectorWorker(theQueue, this);
        // The worker is started before the parser so that events posted during parsing are handled
        // alongside it. The parser itself runs on the calling thread.
        theWorkerThread.start();

        //
        // Execute entire pipeline
        //
        getParser().execute();

        //
        // Wait for the Directory worker thread to die
        //
        theWorkerThread.join();

        //
        // Cleanup all listeners.  They do not come out automatically when
        // they become "unreachable".
        //
        MassLoaderEventHandler.cleanupListeners();

        return theGoodRun;
    }

    /**
     * Method for getting the Parser.
     * @return Parser
     */
    public Parser getParser() {
        return theParser;
    }

    /**
     * Method for getting the Validator.
     * @return Validator
     */
    public Validator getValidator() {
        return theValidator;
    }

    /**
     * Method for getting the Formatter.
     * @return Formatter
     */
    public Formatter getFormatter() {
        return theFormatter;
    }

    /**
     * Method for getting the Writer.
     * @return Writer
     */
    public Writer getWriter() {
        return theWriter;
    }

    /**
     * Method for getting the ErrorReporter
     * @return ErrorReporter
     */
    public ErrorReporter getErrorReporter() {
        return theErrorReporter;
    }

    /**
     * Gets the Environment.
     * @return MassLoadEnv
     */
    public MassLoadEnv getEnvironment() {
        return theEnvironment;
    }

    /**
     * Does nothing; the error count is maintained by the worker thread.
     */
    public void incrementErrorCount() {}

    /**
     * Gets the error count.
     * @return int
     */
    public int getErrorCount() {
        return theErrorCount;
    }

    /**
     * set to true when max error count is achieved
     * @param theError
     */
    public void setMaxErrorCondition(boolean theError) {
        theMaxErrorCondition = theError;
    }

    /**
     * set to true when max error count is achieved
     * @return boolean
     */
    public boolean getMaxErrorCondition() {
        return (theMaxErrorCondition);
    }

    /**
     * Adds a table descriptor.
     * @param theDescriptor
     */
    public synchronized void addTableDescriptor(TableDescriptor theDescriptor) {
        // Descriptors are keyed by name. Access is synchronized on the director, as in
        // getTableDescriptor.
        theDescriptors.put(theDescriptor.getName(), (Object) theDescriptor);
    }

    /**
     * Gets a table descriptor.
     * @return TableDescriptor
     */
    public synchronized TableDescriptor getTableDescriptor(String name) {
        return (TableDescriptor) theDescriptors.get(name);
    }

    /**
     * Puts a MassLoaderEvent onto the event queue.
     * @param theEvent
     */
    public void event(MassLoaderEvent theEvent) {
        // This only queues the event. It is handled later on the worker thread, so the caller does
        // not wait and the director's state does not change until then.
        theQueue.put(new QueueElement(theEvent));
    }

    /**
     * Adds events of interest
     */
    protected void addInterestedEvents() {

        Class theEventClass;

        // Each event class is resolved by name once and kept in a static field shared by all
        // directors. Later calls reuse the cached Class.
        addInterestedEvent(theEventClass = (parseFailEventClass == null) ?
            (parseFailEventClass =
                classForName("com.ibm.wca.MassLoader.Events.ParseFailEvent"))
            :
            parseFailEventClass);
        addInterestedEvent(theEventClass = (validateFailEventClass == null) ?
            (validateFailEventClass =
                classForName(
                    "com.ibm.wca.MassLoader.Events.ValidateFailEvent"))
            :
            validateFailEventClass);
        addInterestedEvent(theEventClass = (formatFailEventClass == null) ?
            (formatFailEventClass =
                classForName("com.ibm.wca.MassLoader.Events.FormatFailEvent"))
            :
            formatFailEventClass);
        addInterestedEvent(theEventClass = (writerFailEventClass == null) ?
            (writerFailEventClass =
                classForName("com.ibm.wca.MassLoader.Events.WriterFailEvent"))
            :
            writerFailEventClass);

        addInterestedEvent(theEventClass = (endParseEventClass == null) ?
            (endParseEventClass =
                classForName("com.ibm.wca.MassLoader.Events.EndParseEvent"))
            :
            endParseEventClass);
        addInterestedEvent(theEventClass = (endValidateEventClass == null) ?
            (endValidateEventClass =
                classForName("com.ibm.wca.MassLoader.Events.EndValidateEvent"))
            :
            endValidateEventClass);
        addInterestedEvent(theEventClass = (endFormatEventClass == null) ?
            (endFormatEventClass =
                classForName("com.ibm.wca.MassLoader.Events.EndFormatEvent"))
            :
            endFormatEventClass);
        addInterestedEvent(theEventClass = (endWriteEventClass == null) ?
            (endWriteEventClass =
                classForName("com.ibm.wca.MassLoader.Events.EndWriteEvent"))
            :
            endWriteEventClass);

        addInterestedEvent(theEventClass = (errorEventClass == null) ?
            (errorEventClass =
                classForName("com.ibm.wca.MassLoader.Events.ErrorEvent"))
            :
            errorEventClass);
    }

    protected void addGeneratedEvents() throws Exception {

        Class theEventClass;

        addGeneratedEvent(theEventClass = (terminateEventClass == null) ?
            (terminateEventClass =
                classForName("com.ibm.wca.MassLoader.Events.TerminateEvent"))
            :
            terminateEventClass);
    }

    //
    //
    // Class Methods
    //

    /**
     * Description:
     * Loads resources bundles from property files.
     * @exception Exception
     */
    protected static void loadResourceBundles() throws Exception {

        //
        // Load director messages bundles.
        if (theMassLoadDirectorMessagesBundle == null) {

            // Both bundles are static and loaded once. Later calls keep the first ones for every
            // director.
            theMassLoadDirectorMessagesBundle = ResourceBundle.getBundle(
                "com.ibm.wca.MassLoader.Director.MassLoadDirectorProperty");

        }

        //
        // Load director ID bundles.
        if (theMassLoadDirectorIDManager == null) {
            theMassLoadDirectorIDManager = new MassLoadDirectorIDManager();
        }
    }

    /**
     * Description:
     * Initializes the class loader.
     * @exception Exception
     */
    protected void initializeClassLoader() throws Exception {
    }

    /**
     * Description:
     * Loads the parser class and creates the parser.
     * @exception Exception
     */
    protected void initializeParser() throws Exception {

        MassLoadEnv theEnv = getEnvironment();
        Class theParserClass = null;

        Debug.print("...get parser class");

        // The CA delete flag selects the delete parser. Either class name comes from the custom
        // bundle if it has the key, otherwise from the default ID bundle.
        if (!theEnv.getCADeleteFlag()) { // CA FTI delete

            theParserClass = Class.forName(getIDResourceString("ParserName"));

        } else {

            theParserClass =
                Class.forName(getIDResourceString("DeleteParserName"));
        }

        // newInstance needs an accessible no-argument constructor. The class must implement
        // Parser, or the cast throws ClassCastException.
        theParser = (Parser) theParserClass.newInstance();

        Debug.print("Parser class = " + theParser.getClass());

        if (theParser == null) {

            Object[] theArguments = new Object[] { theParserClass.getName() };

            new ErrorMessage(getClass(),
                "initializeParser",
                "UnableToLoadParserError",
                thePropertyFileName,
                theArguments);

            throw new Exception();
        }

        theParser.setDirector(this);
        theParserRunningFlag = true;
    }

    /**
     * Description:
     * Loads the validator class and creates the validator.
     * @exception Exception
     */
    protected void initializeValidator() throws Exception {

        MassLoadEnv theEnv = getEnvironment();
        Class theValidatorClass = null;

        Debug.print("...get validator class");

        if (!theEnv.getCADeleteFlag()) { // CA FTI delete

            theValidatorClass =
                Class.forName(getIDResourceString("ValidatorName"));

        } else {

            theValidatorClass =
                Class.forName(getIDResourceString("DeleteValidatorName"));
        }

        theValidator = (Validator) theValidatorClass.newInstance();

        if (theValidator == null) {

            Object[] theArguments =
                new Object[] { theValidatorClass.getName() };

            new ErrorMessage(getClass(),
                "initializeValidator",
                "UnableToLoadValidatorError",
                thePropertyFileName,
                theArguments);

            throw new Exception();
        }

        theValidator.setDirector(this);
        theValidatorRunningFlag = true;
    }

    /**
     * Description:
     *  Loads the formatter class and creates the formatter.
     * @exception Exception
    */
    protected void initializeFormatter() throws Exception {

        MassLoadEnv theEnv = getEnvironment();
        Class theFormatterClass = null;
        String missingResource = "";

        Debug.print("...get formatter class");

        // SQL or delete mode takes precedence over the CA delete flag. With both set, the JDBC
        // formatter is used.
        if (theEnv.getSqlFlag() || theEnv.getDeleteFlag()) {
            missingResource =
                new String("JDBCFormatterName"); // Setting to know which constant is getting missed
            theFormatterClass =
                Class.forName(getIDResourceString(missingResource));
        } else if (theEnv.getCADeleteFlag()) { // CA FTI delete

            theFormatterClass =
                Class.forName(getIDResourceString("DeleteFormatterName"));

        } else {
            missingResource = new String("FormatterName");
            theFormatterClass =
                Class.forName(getIDResourceString(missingResource));
        }

        if (theFormatterClass == null) {
            Object[] theArguments = new Object[] { missingResource };

            new ErrorMessage(getClass(),
                "initializeFormatter",
                "UnableToGetClassForFormatterError",
                thePropertyFileName,
                theArguments);

            throw new Exception();
        }

        //
        // Issue Trace message for loading class
        //
        Object[] theArguments = new Object[] { theFormatterClass.getName() };

        new TraceMessage(getClass(),
            "event",
            "LoadingClass",
            thePropertyFileName,
            theArguments);

        //
        // Load formatter class
        // newInstance can throw an exception and should be caught.
        theFormatter = (Formatter) theFormatterClass.newInstance();

        if (theFormatter == null) {

            Object[] theArguments2 =
                new Object[] { theFormatterClass.getName() };

            new ErrorMessage(getClass(),
                "initializeFormatter",
                "UnableToLoadFormatterError",
                thePropertyFileName,
                theArguments2);

            throw new Exception();
        }

        theFormatter.setDirector(this);
        theFormatterRunningFlag = true;
    }

    /**
     * Initializes the writer.
     * @exception Exception
     */
    protected void initializeWriter() throws Exception {

        MassLoadEnv theEnv = getEnvironment();
        Class theWriterClass = null;
        String missingResource = "";

        Debug.print("...get writer class");

        // As with the formatter, SQL or delete mode wins over the CA delete flag, so with both set
        // the JDBC writer is used.
        if (theEnv.getSqlFlag() || theEnv.getDeleteFlag()) {
            missingResource =
                new String("JDBCWriterName"); // Setting to know which constant is getting missed
            theWriterClass = Class.forName(getIDResourceString(missingResource));
        } else if (theEnv.getCADeleteFlag()) { // CA FTI delete

            theWriterClass =
                Class.forName(getIDResourceString("DeleteWriterName"));

        } else { // FTI loader db vendor specific 
            // Only in plain load mode is the writer chosen by database vendor, with class names
            // fixed in code rather than read from the ID bundle. "Oracle" must match exactly,
            // while "DB2/iSeries" ignores case. Any other vendor falls back to the WriterName
            // entry.
            if (getEnvironment().getConnection().getDbVendorName().
                equals("Oracle")) {
                theWriterClass =
                    Class.forName(
                        "com.ibm.wca.MassLoader.Writer.OracleLoadWriter");
            } else if (getEnvironment().getConnection().getDbVendorName().
                equalsIgnoreCase("DB2/iSeries")) {
                theWriterClass =
                    Class.forName(
                        "com.ibm.wca.MassLoader.Writer.ISeriesWriter");

            } else {

                missingResource = new String("WriterName");
                theWriterClass =
                    Class.forName(getIDResourceString(missingResource));
            }
        }

        if (theWriterClass == null) {
            Object[] theArguments = new Object[] { missingResource };

            new ErrorMessage(getClass(),
                "initializeWriter",
                "UnableToGetClassForWriterError",
                thePropertyFileName,
                theArguments);

            throw new Exception();
        }

        //
        // Issue Trace message for loading class
        //
        Object[] theArguments = new Object[] { theWriterClass.getName() };

        new TraceMessage(getClass(),
            "event",
            "LoadingClass",
            thePropertyFileName,
            theArguments);

        //
        // Load writer class
        // newInstance can throw an exception and should be caught.
        theWriter = (Writer) theWriterClass.newInstance();

        if (theWriter == null) {

            Object[] theArguments2 = new Object[] { theWriterClass.getName() };

            new ErrorMessage(getClass(),
                "initializeWriter",
                "UnableToLoadWriterError",
                thePropertyFileName,
                theArguments2);

            throw new Exception();
        }
        theWriter.setDirector(this);
        theWriterRunningFlag = true;
    }

    protected void initializeErrorReporter() throws Exception {

        MassLoadEnv theEnv = getEnvironment();
        Class theErrorReporterClass = null;

        Debug.print("...get ErrorReporter class");

        String theClassName = getIDResourceString("ErrorReporterName");
        Debug.print("ErrorReporterClassName: " + theClassName);

        theErrorReporterClass =
            Class.forName(getIDResourceString("ErrorReporterName"));

        Debug.print("ErrorReporterClass: " + theErrorReporterClass.getName());

        theErrorReporter =
            (ErrorReporter) theErrorReporterClass.newInstance();

        if (theErrorReporter == null) {
            Debug.print("ErrorReporter is NULL!");
            Object[] theArguments =
                new Object[] { theErrorReporterClass.getName() };

            new ErrorMessage(getClass(),
                "initializeErrorReporter",
                "UnableToLoadErrorReporterError",
                thePropertyFileName,
                theArguments);

            throw new Exception();
        }

        Debug.print("Setting Director for ErrorReporter");
        theErrorReporter.setDirector(this);
        theErrorReporterRunningFlag = true;
    }

    /**
     * Loads the resource bundles and initializes only the writer,
     * outside the parser, validator, formatter, writer chain.
     */
    public void initializeAndLoadTables() throws Exception {

        loadResourceBundles();

        // This has no effect when a custom bundle is already loaded, since that bundle is static
        // and is loaded only while null. An earlier initializeFramework in the same JVM then
        // decides which customizer applies.
        theMassLoadDirectorIDManager.setCustomizerFileName(getEnvironment().
            getCustomizerFileName());

        initializeWriter();

    }

    /**
     * Description:
     * Gets the thePASyncEnabled and returns it.
     * @return boolean
     */
    public boolean isPASyncEnabled() {
        return (thePASyncEnabled);
    }

    /**
     * Description:
     * Set the thePASyncEnabled flag based on its property value.
     */
    private void setPASyncEnabled() {

        // Boolean.valueOf gives true only for "true" in any letter case. A missing key (null) or
        // any other text leaves the flag false.
        thePASyncEnabled =
            (Boolean.valueOf(getIDResourceString("PASyncEnabled"))).booleanValue();
        String theInfoKey = "";
        if (thePASyncEnabled) {
            theInfoKey = "InfoPASyncEnabled";
        } else {
            theInfoKey = "InfoPASyncNotEnabled";
        }

        new TraceMessage(getClass(),
            "setPASyncEnabled",
            theInfoKey,
            thePropertyFileName);
    }

    /**
     * Description:
     * Reads the queue high and low water marks from the properties and
     * sets them in the environment.
     * @exception Exception
     */
    protected void initializeEventQueueManager() throws Exception {

        Integer theQueueLowCount = null;
        Integer theQueueHighCount = null;

        //
        // Get low mark count
        //
        try {

            // getIDResourceString returns null for a missing key, so new Integer fails with
            // NumberFormatException and the general catch handles it; a non-numeric value does the
            // same. For example, QueueLowCount=100 sets the low mark to 100, while "abc" or no
            // entry keeps the environment's default.
            theQueueLowCount = new Integer(getIDResourceString("QueueLowCount"));

        } catch (MissingResourceException theException) {

            //
            // If we do not have a low value, leave the default.
            //
            theQueueLowCount = null;

        } catch (Exception theException) {

            theQueueLowCount = null;
        }

        //
        // Get high mark count
        //
        try {

            theQueueHighCount = new Integer(getIDResourceString("QueueHighCount"));

        } catch (MissingResourceException theException) {

            //
            // If we do not have a high value, leave the default.
            //
            theQueueHighCount = null;

        } catch (Exception theException) {

            theQueueHighCount = null;
        }

        //
        // Intialize the event queue
        //
        if (theQueueHighCount != null) {
            theEnvironment.setHighMark(theQueueHighCount);

            new TraceMessage(getClass(),
                "initializeEventQueueManager",
                "SettingHighWaterMark",
                thePropertyFileName,
                new Object[] { theQueueHighCount });
        }

        if (theQueueLowCount != null) {
            theEnvironment.setLowMark(theQueueLowCount);

            new TraceMessage(getClass(),
                "initializeEventQueueManager",
                "SettingLowWaterMark",
                thePropertyFileName,
                new Object[] { theQueueLowCount });
        }
    }

    /**
     * Description:
     * Add event listeners to each controller.
     * @exception Exception
     */
    protected void addEventListners() throws Exception {

        // This calls getInterestedEvents on every component, so all five initializers must have
        // run first. A component left null fails here with a NullPointerException.
        int i = 0;
        int j = 0;

        //
        // Add listeners for events of interest for this object.
        //
        Array theEvents = getInterestedEvents();
        int theSize = theEvents.size();

        for (i = 0; i < theSize; i++) {
            MassLoaderEventHandler.addListner(this, (Class) theEvents.at(i));
        }

        //
        // Add listeners for the parser.
        Array theParserEvents = getParser().getInterestedEvents();
        int theParserSize = theParserEvents.size();

        for (i = 0; i < theParserSize; i++) {
            MassLoaderEventHandler.addListner(getParser(),
                (Class) theParserEvents.at(i));
        }

        Array theValidatorEvents = getValidator().getInterestedEvents();
        int theValidatorSize = theValidatorEvents.size();

        for (j = 0; j < theValidatorSize; j++) {
            MassLoaderEventHandler.addListner(getValidator(),
                (Class) theValidatorEvents.at(j));
        }

        // Loop through  the formatter events
        Array theFormatterEvents = getFormatter().getInterestedEvents();
        int theFormSize = theFormatterEvents.size();

        for (int h = 0; h < theFormSize; h++) {
            MassLoaderEventHandler.addListner(getFormatter(),
                (Class) theFormatterEvents.at(h));
        }

        Array theWriterEvents = getWriter().getInterestedEvents();
        int theWriterSize = theWriterEvents.size();

        for (int k = 0; k < theWriterSize; k++) {
            MassLoaderEventHandler.addListner(getWriter(),
                (Class) theWriterEvents.at(k));
        }

        Array theErrorReporterEvents =
            getErrorReporter().getInterestedEvents();
        int theErrorReporterSize = theErrorReporterEvents.size();

        for (int m = 0; m < theErrorReporterSize; m++) {
            MassLoaderEventHandler.addListner(getErrorReporter(),
                (Class) theErrorReporterEvents.at(m));
        }
    }

    //
    // Format message
    //
    public static String getMessageResourceString(String theID) {
        // loadResourceBundles must have run before this, since the bundle is null until then. A
        // key absent from the bundle throws MissingResourceException.
        return theMassLoadDirectorMessagesBundle.getString(theID);
    }

    /**
     * Description:
     * Gets the ID Resource String.
     * @param idString
     * @return String
     */
    public static String getIDResourceString(String idString) {
        // This returns null when the key is in neither bundle. The ID manager must have been
        // created by loadResourceBundles first, or the default-bundle lookup works on a null
        // bundle.
        return MassLoadDirectorIDManager.getResourceString(idString);
    }

    private static final void copyright() {}

    //
    // Cached event classes, resolved on first use.
    //
    static Class parseFailEventClass, validateFailEventClass,
        formatFailEventClass, writerFailEventClass;
    static Class endParseEventClass, endValidateEventClass,
        endFormatEventClass, endWriteEventClass;
    static Class errorEventClass, terminateEventClass;

    /**
     * Resolves a class by name, turning a missing class into an error.
     * @param className
     * @return Class
     */
    static Class classForName(String className) {
        // This turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so
        // the constructor can resolve event classes without declaring exceptions. A missing event
        // class makes construction fail.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException theException) {
            throw new NoClassDefFoundError(theException.getMessage());
        }
    }

    //
    // ----------------------------------------------------------------------------------
    // Class: MassLoadDirectorIDManager
    //
    // Purpose: Inner class that resolves ID resource strings from the custom
    // bundle first and the default ID bundle second
    //
    // ----------------------------------------------------------------------------------
    private static class MassLoadDirectorIDManager {
        //
        // Instance data
        //
        private static ResourceBundle theMassLoadDirectorIDBundle = null;
        private static ResourceBundle theMassLoadDirectorCustomIDBundle = null;
        private static String thePropertyFileName =
            "com.ibm.wca.MassLoader.Director.MassLoadDirectorProperty";

        /**
         * Constructor for the MassLoadDirectorIDManager.
         */
        public MassLoadDirectorIDManager() throws Exception {

            // The default ID bundle is loaded for the default locale by the first instance only.
            // Later instances reuse it.
            if (theMassLoadDirectorIDBundle == null) {

                theMassLoadDirectorIDBundle =
                    ResourceBundle.getBundle("com.ibm.wca.MassLoader.Director.MassLoadDirectorIDManager",
                    Locale.getDefault());
            }
        }

        /**
         * Description:
         * Loads the custom resource bundle if it is not loaded yet.
         * @param customizerFileName  is the name of the customization
         * @exception Exception
         */
        public void setCustomizerFileName(String customizerFileName) throws
            Exception {

            if (theMassLoadDirectorCustomIDBundle == null) {
                loadCustomIDBundle(customizerFileName);
            }
        }

        /**
         * Description:
         * Loads the custom bundle from the given file or bundle name, falling
         * back to the default customizer.
         * @param customizerFileName
         */
        private void loadCustomIDBundle(String customizerFileName) {

            // Lookup order: first the given name as a file path; if the file cannot be opened, the
            // name as a bundle base name on the class path. If that gives nothing,
            // MassLoadCustomizer.properties in the working directory is tried, then the
            // MassLoadCustomizer bundle. If all fail, the custom bundle stays null and only the
            // default ID bundle is used.
            Debug.print("Loading custom resource: " + customizerFileName);

            FileInputStream theBundleFile = null;

            if (customizerFileName != null) {

                //
                // Attempt to load from Customize File
                //
                try {
                    theBundleFile = new FileInputStream(customizerFileName);

                } catch (Exception theException) {

                    Object[] theArguments =
                        new Object[] { customizerFileName,
                        theException.getMessage() };

                    theBundleFile = null;
                    theMassLoadDirectorCustomIDBundle = null;
                }

                // If the file opens but cannot be read as properties, the bundle-name attempt is
                // skipped and the defaults below are tried.
                if (theBundleFile != null) {
                    try {
                        theMassLoadDirectorCustomIDBundle =
                            new PropertyResourceBundle(theBundleFile);
                        theBundleFile.close();
                        Debug.print("Customization by CustomizerFile: " +
                            customizerFileName);

                    } catch (Exception theException) {

                        Object[] theArguments =
                            new Object[] { customizerFileName,
                            theException.getMessage() };

                        theMassLoadDirectorCustomIDBundle = null;
                    }
                } else {

                    //
                    // Assume Customize file property is a property file
                    //
                    try {

                        theMassLoadDirectorCustomIDBundle =
                            ResourceBundle.getBundle(customizerFileName);
                        Debug.print("Customization by Customizer Property: " +
                            customizerFileName);

                    } catch (Exception theException) {

                        theMassLoadDirectorCustomIDBundle = null;
                    }
                }
            }

            //
            // Attempt to load defaults
            //
            if (theMassLoadDirectorCustomIDBundle == null) {
                try {
                    theBundleFile =
                        new FileInputStream("MassLoadCustomizer.properties");

                } catch (Exception theException) {

                    Object[] theArguments =
                        new Object[] { customizerFileName,
                        theException.getMessage() };

                    theBundleFile = null;
                    theMassLoadDirectorCustomIDBundle = null;
                }

                if (theBundleFile != null) {
                    try {
                        theMassLoadDirectorCustomIDBundle =
                            new PropertyResourceBundle(theBundleFile);
                        theBundleFile.close();
                        Debug.print(
                            "Customization by Default CustomizerFile: MassLoadCustomizer.properties");

                    } catch (Exception theException) {

                        Object[] theArguments =
                            new Object[] { customizerFileName,
                            theException.getMessage() };

                        theMassLoadDirectorCustomIDBundle = null;
                    }
                } else {

                    //
                    // Assume default Customize file property is a property file
                    //
                    try {

                        theMassLoadDirectorCustomIDBundle =
                            ResourceBundle.getBundle("MassLoadCustomizer");
                        Debug.print(
                            "Customization by Default Customizer Property: MassLoadCustomizer.properties");

                    } catch (Exception theException) {
                        theMassLoadDirectorCustomIDBundle = null;
                    }
                }
            }

            Debug.print("Customization: " + (theMassLoadDirectorCustomIDBundle !=
                null));
        }

        /**
         * @return ResourceBundle
         */
        public ResourceBundle getCustomResourceBundle() {
            return (theMassLoadDirectorCustomIDBundle);
        }

        /**
         * Description:
         * This method will return the rescource string associated with the idString that
         * is passed into it, looked up in the custom bundle first and then in the
         * default ID bundle. Returns null if neither has it.
         * @param idString
         * @return String
         */
        public static String getResourceString(String idString) {

            String theResourceString = null;

            // Custom entries override the default ID bundle key by key. A key absent from the
            // custom bundle still falls through to the defaults.
            if (theMassLoadDirectorCustomIDBundle != null) {
                try {

                    theResourceString =
                        theMassLoadDirectorCustomIDBundle.getString(idString);

                } catch (MissingResourceException theException) {

                    theResourceString = null;
                }
            }

            if (theResourceString == null) {
                try {

                    theResourceString =
                        theMassLoadDirectorIDBundle.getString(idString);

                } catch (MissingResourceException theException) {

                    theResourceString = null;
                }
            }

            return (theResourceString);
        }
    }

    //
    // ----------------------------------------------------------------------------------
    // Class: DirectorWorker
    //
    // Purpose: Inner class that handles events from the rest of the provider
    //
    //
    // ----------------------------------------------------------------------------------
    private class DirectorWorker extends Thread {
        private MassLoadDirector theDirector = null;
        private MassLoadEventQueue theQueue = null;
        private int theMaxErrorCount = 1;

        /**
         * Constructor for the Director Worker thread.
         * @param theQueue
         * @param theDirector
         */
        public DirectorWorker(MassLoadEventQueue theQueue,
            MassLoadDirector theDirector) {

            //
            // Initialize Instance data
            //
            this.theDirector = null;
            this.theQueue = null;
            theMaxErrorCount = 1;

            //
            // Gather key instance data
            //
            this.theQueue = theQueue;
            this.theDirector = theDirector;

            // The configured maximum replaces the default of 1 before the thread starts. It is
            // used by the terminate check in run.
            theMaxErrorCount =
                this.theDirector.getEnvironment().getErrorMaximumCount();
        }

        /**
         * Description:
         * Takes events from the queue and handles them until the
         * end-of-queue element is reached.
         */
        public void run() {

            QueueElement theQueueElement = null;
            // The loop ends only when an end-of-queue element is taken. This thread and the join()
            // in execute() finish at that point. Both places below that stop processing put an
            // element carrying null for this purpose.
            while (!(theQueueElement = theQueue.get()).
                isEndQueue()) {

                //
                // Process next event in queue
                //
                String theEventName = null;
                String theInfoKey = null;
                QueueElement theElement = null;
                MassLoaderEvent theEvent = theQueueElement.getValue();
                boolean theTerminateFlag = false;

                Debug.print("MassLoadDirector - event: " +
                    theEvent.getClass().getName());

                Object[] theArguments =
                    new Object[] { theEvent.getClass().getName() };

                new TraceMessage(getClass(),
                    "event",
                    "DirectorReceivedEvent",
                    thePropertyFileName,
                    theArguments);

                if (theEvent instanceof FailEvent) {

                    theDirector.theGoodRun = false;

                    // Only a ParseFailEvent sets the terminate flag. The other failures mark the
                    // run bad and let the load go on until the error limit or the end events stop
                    // it. Of those, only ValidateFailEvent also clears a running flag.
                    if (theEvent instanceof ParseFailEvent) {

                        Debug.print("ParseFailEvent received.");
                        theDirector.theParserRunningFlag = false;
                        theTerminateFlag = true;

                    } else if (theEvent instanceof ValidateFailEvent) {
                        Debug.print("ValidateFailEvent received.");
                        theDirector.theValidatorRunningFlag = false;

                    } else if (theEvent instanceof FormatFailEvent) {
                        Debug.print("FormatFailEvent received.");

                    } else if (theEvent instanceof WriterFailEvent) {
                        Debug.print("WriterFailEvent received.");

                    } else {
                        System.err.println("Unknown failure received");
                    }

                    Object[] theArguments2 =
                        new Object[] { theEvent.getClass().getName() };

                    new TraceMessage(getClass(),
                        "event",
                        "DirectorReceivedFailEvent",
                        thePropertyFileName,
                        theArguments2);
                    //
                    // Handle Error events.
                    //
                } else if (theEvent instanceof ErrorEvent) {
                    // Errors make the run unsuccessful but do not stop it on their own. The count
                    // is compared with the maximum further down.
                    theDirector.theGoodRun = false;
                    // This is the enclosing director's counter, the same object as theDirector
                    // when started from execute(). Only this thread writes it.
                    theErrorCount++;

                    //
                    // Track the end of each pipeline stage
                    //
                } else if (theEvent instanceof EndParseEvent) {
                    Debug.print("End Parse Processed ...............");
                    theEventName = "EndParseEvent";
                    theDirector.theParserRunningFlag = false;

                } else if (theEvent instanceof EndValidateEvent) {
                    Debug.print("End Validate Processed ...............");
                    theEventName = "EndValidateEvent";
                    theDirector.theValidatorRunningFlag = false;

                } else if (theEvent instanceof EndFormatEvent) {
                    Debug.print("End Format Processed ...............");
                    theEventName = "EndFormatEvent";
                    theDirector.theFormatterRunningFlag = false;

                } else if (theEvent instanceof EndWriteEvent) {
                    Debug.print("End Write Processed ...............");
                    theEventName = "EndWriteEvent";
                    theDirector.theWriterRunningFlag = false;

                } else if (theEvent instanceof EndErrorReportEvent) {
                    Debug.print("End ErrorReporter Processed ...............");
                    theEventName = "EndErrorReportEvent";
                    theDirector.theErrorReporterRunningFlag = false;

                } else {
                    theEventName = "<unknown>";
                }

                //
                // Log event processed
                //
                Debug.print("ErrorCount   : " + theErrorCount);
                Debug.print("MaxErrorCount: " + theMaxErrorCount);
                Debug.print("Terminate    : " + theTerminateFlag);

                //
                // Run terminate check
                //
                if (theErrorCount >= theMaxErrorCount ||
                    theTerminateFlag) {

                    theDirector.setMaxErrorCondition(true);

                    Debug.print("Notifying Listeners about terminate ........");

                    //
                    // Send terminate event to all
                    //
                    MassLoaderEventHandler.notifyListners(new TerminateEvent(this));

                    //
                    // Shutdown all processing for erroneous bulkload
                    //
                    theQueue.clear();
                    theQueue.put(new QueueElement(null));

                    Debug.print("Terminate Processing Done ........");
                }

                //
                // If all providers are stopped, shutdown processing.
                //
                if ((!theDirector.theParserRunningFlag) &&
                    (!theDirector.theValidatorRunningFlag) &&
                    (!theDirector.theFormatterRunningFlag) &&
                    (!theDirector.theWriterRunningFlag)) {
                    theQueue.put(new QueueElement(null));
                }

            } // End while loop

        }

    }

}
