package com.ibm.wca.MassLoader.Parser;

import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.ErrorEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.ParseFailEvent;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import java.io.IOException;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
  * Class DefaultParser
  *
  * Description:
  *     This class is the main entry point to the parsing
  *     component. It accepts the SAX-generated data and
  *     publishes it as events for the other components.
  *
  */
public class DefaultParser extends Parser {


  // Parser object, from the XML parser component
  private XMLReader theParser;
  // URI for input XML document
  private String theURI;
  // Handler for the XML item, generating the SAX data
  private ParserHandler theParserHandler;
  // Property file
  private static String thePropertyFileName = "com.ibm.wca.MassLoader.Parser.ParserProperty";

  /**
   * Static, so the value set by the last setDirector call is shared by every DefaultParser
   * instance, not held per object.
   */
  private static String theNewSystemURI = null;


  /**
   * Constructor for DefaultParser
   *
   */
  public DefaultParser() throws Exception {
    super();
    // Events are registered and the Xerces parser is built during construction, so execute() can
    // run as soon as a director is set.
    initialize();
  }


  /**
   * Method setDirector()
   *
   * @param director MassLoadDirector as bean
   */
  public void setDirector(MassLoadDirector director) {
    super.setDirector(director);

    // The director and its environment must be non-null here. Assigning through "this" still
    // writes the shared static field.
    this.theNewSystemURI = director.getEnvironment().getNewSystemURI();
  }


  /**
   * Method getNewSystemURI()
   *
   * @return String
   */
  public String getNewSystemURI() {
        return theNewSystemURI;
  }


  /**
   * Method execute()
   *
   * Executes the parsing of the XML document. Throws
   * run-time exceptions created by the underlying parser.
   *
   * @exception Exception generic run-time exception from parser
   */
  public void execute() throws Exception {

    // Get the inFile name
    String inFile = getDirector().getEnvironment().getInfile();

    // Parse the document
    try {
        // The file name is passed to parse(String) as a system identifier. The null branch only
        // prints and fires no ParseFailEvent.
        if ( theParser != null) theParser.parse(inFile);
        else System.out.println("The parser is null!");
    } catch (SAXException | IOException e) {
      // Check for failed parse because of TERMINATE event...it's OK!
      // Otherwise, process the parse exception
      if ( e.getMessage() != "TERMINATE" ) parseFailed(e);
    }

  } // execute()


  /**
   * Method initialize()
   *
   * Sets up the underlying pieces used by the parser.
   *
   * @exception Exception generic exception from parser
   */
  protected void initialize() throws Exception {
    // Add generated & interested events
    addGeneratedEvents();
    // Both registrations resolve event classes through loadClass. A missing class throws
    // NoClassDefFoundError and stops construction before any parser exists.
    addInterestedEvents();

    // Create the Xerces parser
    theParser = new SAXParser();

    // Set the parser features
    boolean validation = true;
    // With namespaces off, handlers match elements on the raw qName exactly as written in the
    // document.
    boolean namespaces = false;
        // Validation makes DTD validity problems reach the handler's error() callback.
        theParser.setFeature("http://xml.org/sax/features/validation", validation);
        theParser.setFeature("http://xml.org/sax/features/namespaces", namespaces);
        // Allow Java encoding names
        theParser.setFeature( "http://apache.org/xml/features/allow-java-encodings", true );
        // Do not expand external general entities
        theParser.setFeature("http://xml.org/sax/features/external-general-entities", false);

    // Create the parser handler
    theParserHandler = new ParserHandler(this);

    // Set the error, content and entity handlers to our own class
    theParser.setErrorHandler(theParserHandler);
    theParser.setContentHandler(theParserHandler);
    // External entity and DTD lookups go through the handler rather than the parser's default
    // resolution.
    theParser.setEntityResolver(theParserHandler);
  }// initialize()


      /**
       * Static ivars cached to save lookup time
       */
      static Class terminateEventClass;
      /**
       * These caches are filled on first use. Concurrent first use can load a class twice, but
       * Class.forName returns the same Class for one name and loader.
       */
      static Class recordEventClass;
      static Class parseFailEventClass;
      static Class endParseEventClass;

  /**
   * Method event()
   *
   * Accepts the information from a published event
   * and calls the appropriate method.
   *
   * @param MassLoaderEvent event
   */
  public void event( MassLoaderEvent event ) {

    // Used for logging purposes
    String eName = null;

    // Check type of event, discard unknown or unwanted events by caller
    if (event.getClass() == ( terminateEventClass!=null ? terminateEventClass : (terminateEventClass=loadClass("com.ibm.wca.MassLoader.Events.TerminateEvent")) ) ) {
                theParserHandler.setTerminateEventReceivedFlag(true);
      // For ignored events eName stays null, and the trace below still logs it.
      eName = event.getClass().getName();
      // Any SAXException from the handler is discarded inside terminate().
      terminate(); // terminate parser

    } else {
      // Unknown or unwanted event - ignore
    }

    // Log the event received
    new TraceMessage(getClass(), "event", "ParserReceivedEvent", thePropertyFileName, new Object[] { eName });

  }// event(MassLoaderEvent)


  /**
   * Method addInterestedEvents()
   *
   * Adds events that are listened for to the mediated
   * list of events handled by this Parser.
   */
  protected void addInterestedEvents() {

    // Add the events this parser is interested in to list of interested events
    addInterestedEvent(terminateEventClass!=null ? terminateEventClass : (terminateEventClass=loadClass("com.ibm.wca.MassLoader.Events.TerminateEvent")));

  } // addInterestedEvents


  /**
   * Method addGeneratedEvents
   *
   * Adds events that are generated by this Parser to the
   * mediated event handling system.
   *
   * @exception Exception generic exception
   */
  protected void addGeneratedEvents() throws Exception {
    // Add the events the parser component is to generate
    //+ RecordEvent, EndParseEvent, ParseFailEvent
    addGeneratedEvent(recordEventClass!=null ? recordEventClass : (recordEventClass=loadClass("com.ibm.wca.MassLoader.Events.RecordEvent")));
    addGeneratedEvent(parseFailEventClass!=null ? parseFailEventClass : (parseFailEventClass=loadClass("com.ibm.wca.MassLoader.Events.ParseFailEvent")));
    addGeneratedEvent(endParseEventClass!=null ? endParseEventClass : (endParseEventClass=loadClass("com.ibm.wca.MassLoader.Events.EndParseEvent")));

  }// addGeneratedEvents


  /**
   * Method terminate()
   *
   * Terminates the parse event of parsing.
   */
  protected void terminate() {
    try {
      // Any SAXException is swallowed, so terminate() never throws and event() needs no throws
      // clause.
      theParserHandler.terminate();
    } catch (SAXException se) { }
  }// terminate


  /**
   * The checked ClassNotFoundException becomes an Error, so callers declare nothing and a missing
   * event class fails the whole run.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}// class DefaultParser
