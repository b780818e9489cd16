package com.ibm.wca.MassLoader.Parser;

import COM.objectspace.jgl.Array;

import com.ibm.wca.MassLoader.Events.EndParseEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;
import com.ibm.wca.MassLoader.Events.RecordEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wcm.common.Debug;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the SAX's, DefaultHandler. SAX creates an instance of an object of
 * this type and passes it to SAX. SAX will generate events to this handler
 * as it encounters data within the XML document being parsed.
 */
public class ParserHandler extends DefaultHandler 
{
  private Parser theParser;

  /**
   * Holds only lowercased element names once they go through addIgnoreElement.
   */
  private Array theIgnorableElements;

  private boolean theIsRootElementCheck = true;
  
  private boolean theTerminateParserFlag = false;

  private static String thePropertyFileName = "com.ibm.wca.MassLoader.Parser.ParserHandlerProperty";

  /**
   * Cached substitute for external entities; null whenever substitution is off.
   */
  private InputSource theInputSource = null;

  private boolean theSubstituteSystemFlag = false;

    //flag for when end parse event is sent on to the other subscribers
  private boolean theParserEndEventSentFlag = false;

    // flag for when the terminate event is received
  private boolean theTerminateEventReceivedFlag = false;


  
  /** 
   * Constructor taking in the parser object as a reference to the
   * parser object
   * @param inParser parser object
   */
  public ParserHandler( Parser inParser )
  {    
    theParser = inParser;
    addIgnorableElements();
  }

  
  /**
   * Add the ignore elements gotten from the parser object which reads it from
   * the environment object into the local theIgnorableElements
   */
  public void addIgnorableElements()
  {
    // Rebuilding the list discards any names added or removed through addIgnoreElement.
    theIgnorableElements = new Array ( getParser().getIgnorableElements()  );
  }
  
  
  /**
   * Method to add or remove the ingore elements 
   * @param inElementName java.lang.String
   * @param inDoAdd boolean value of false is delete, true is add
   */
  public void addIgnoreElement( String inElementName, boolean inDoAdd )
  {    
    // Names are stored in lower case so that ignoreElement can match them whatever their case in
    // the document. A null name throws NullPointerException here.
    inElementName = inElementName.toLowerCase();
    if ( inDoAdd )
    { 
      // The contains check keeps each name in the list at most once.
      if ( !theIgnorableElements.contains( inElementName ) )
        theIgnorableElements.add( inElementName );
    }
    else
    {          
      // Removing a name that is not in the list does nothing.
      if ( theIgnorableElements.contains( inElementName ) )
        theIgnorableElements.remove( inElementName );
    }
  }
 
  /**
   * Method to query whether an element should be ignored or not.
   * @param inElementName name of the element
   * @return true if the element is to be ignored, false otherwise
   */
  public boolean ignoreElement( String inElementName )
  {    
    return theIgnorableElements.contains(( inElementName.toLowerCase() ));
  }
 
  
  /**
   * Method to terminate the parser. Set the boolean whcih will be checked
   * while parsing
   */  
  public void terminate() throws SAXException
  {   
    new TraceMessage( getClass(), "terminate",  
        "TerminatingParser", thePropertyFileName  );

    // Stays set for the life of this handler and takes effect only at the next start tag. A parse
    // already past its last start tag runs to the end.
    theTerminateParserFlag = true;
  }
  
  
  
  /**
   * Resolve all the external references encountered while the SAX parser
   * parses the document
   * @param publicId The public identifier of the external entity being referenced,
   * or null if none was supplied.
   * @param systemId The system identifier of the external entity being referenced.
   */
  public InputSource resolveEntity( String publicId, String systemId )      
  {    
    new TraceMessage( getClass(), "resolveEntity",
        "ResolvingEntity", thePropertyFileName, new Object[] { publicId, systemId }  );
    
    // The system id is recorded for every entity before any substitution decision, so the
    // environment always holds the most recently referenced id, not the replacement.
    getParser().getDirector().getEnvironment().setSystemIdURI( systemId ); 
    
    if ( theSubstituteSystemFlag )
    {
      // The substitute source is built once and cached, so every later entity resolved while
      // substitution is on gets this same InputSource object.
      if (theInputSource == null)
      {
        String newSystemURI = getParser().getDirector().getEnvironment().getNewSystemURI();
        theInputSource = new InputSource ( newSystemURI );
        new TraceMessage( getClass(), "resolveEntity",
            "SubstitutingSystemID", thePropertyFileName, new Object[] { systemId, newSystemURI }  );
      }
    }
    else
    {
      // Returning null lets the SAX parser resolve the entity itself from its own system id. The
      // cache is cleared, so turning substitution back on builds a fresh source.
      theInputSource = null;    
    }
    
    return theInputSource;
  }


  /**
   * Method called on the document start from the SAX
   * @exception throws SAXException from the SAX code
   */
  public void startDocument () throws SAXException
  {
    new TraceMessage( getClass(),"startDocument", 
        "StartDocumentInfo", thePropertyFileName);

    /*
     * Substitute the system id only if a new one is configured
     */
    if ( getParser().getNewSystemURI() != null )
    {
      theSubstituteSystemFlag = true;
    }
    else
    {
      theSubstituteSystemFlag = false;
    }     
  }

  /**
   * Method called on the document end from the SAX
   * @exception throws SAXException from the SAX code
   */
  public void endDocument() throws SAXException
  {
    new TraceMessage( getClass(), "endDocument",  
        "EndDocumentInfo", thePropertyFileName );

    // After a terminate event no end-of-parse event is sent, so listeners get only one of the two.
    if ( ! getTerminateEventReceivedFlag() )
    {      

      EndParseEvent theEndParseEvent = new EndParseEvent( this );
      MassLoaderEventHandler.notifyListners( theEndParseEvent );

      // This is set only after every listener has been notified, so other code can check whether
      // the end event went out.
      setParserEndEventSentFlag( true );
    }
  }


   /**
    * This method is called when the start tag of an element is found.
    * The term <I>element</I> is discussed in section 3 of the XML 1.0 spec. 
    * The SAX parser provides those events as well, but at a lower level
    * within this spec. Generally, it is recommended that a custom handler
    * implement the <I>element</I> based methods instead of the parsing spec.
    * 
    * This method is called immediately after the closing <TT>&gt;</TT> is
    * encountered for the element. The document handler's attribute list
    * contains all attributes defined or defaulted for this element.
    *
    * @param uri  The Namespace URI, or the empty string if the
    *             element has no Namespace URI or if Namespace
    *             processing is not being performed.
    * @param localName  The local name (without prefix), or the
    *                   empty string if Namespace processing
    *                   is not being performed.
    * @param qName  The qualified name (with prefix), or the
    *               empty string if qualified names are not
    *               available.
    * @param attributes  The attributes attached to the element.
    *                    If there are no attributes, it will be an empty
    *                    <TT>Attributes</TT> object. The value of this
    *                    object after startElement returns is undefined.
    * @exception SAXException  Any SAX exception, possibly wrapping another exception.
    * @see org.xml.sax.Attributes
    */
  public void startElement( String uri,
      String localName,
      String qName,
      Attributes attributes )
      throws SAXException
  {
      // SAX offers no call to stop a running parse, so a terminate request is honoured by throwing
      // from the next start tag. Start tags still queued are never turned into records.
      if ( theTerminateParserFlag ||  getTerminateEventReceivedFlag() )
      {
         throw new SAXException("TERMINATE");
      }    
        
      // This flag is never reset in this class, so only the first element this handler instance
      // ever sees is stored as the root.
      if ( theIsRootElementCheck )
      {
        Debug.print( "RootElement: " + qName );
        getParser().getDirector().getEnvironment().setRootElementName( qName );
        theIsRootElementCheck = false;
      }   
      
      // The lookup is case-insensitive because both this check and the stored names are
      // lowercased.
      if ( !( ignoreElement( qName ))) 
      {
        new TraceMessage( getClass(), "startElement",  
            "StartElementInfo", thePropertyFileName, new Object[] { uri, localName, qName } );

        int len =  attributes.getLength();
        // An element with no attributes produces no record at all, even when it is not ignored.
        if ( len > 0 )
        {
          RecordAttributes theRecAttributes = new RecordAttributes();

          for ( int i =0; i < len ; i++ )
          {
            // Attributes are keyed by their qualified name, keeping any namespace prefix.
            theRecAttributes.addAttribute( attributes.getQName( i ),
              attributes.getValue( i ) );
          }

          Record theRecord = new Record( qName, theRecAttributes );
          
          RecordEvent theRecordEvent = new RecordEvent( this, theRecord );          
          MassLoaderEventHandler.notifyListners( theRecordEvent );
        }
      }
      else
      {
        Debug.print( "IgnoreElement: " + qName );
        
        new TraceMessage( getClass(), "startElement",  
            "IgnoreElementInfo", thePropertyFileName, new Object[] { qName } );              

      }  
  }

  
 /**
  * This method is called when the end tag of an element is found.
  * End tags are currently ignored.
  *
  * @param uri  The Namespace URI, or the empty string if the
  *             element has no Namespace URI or if Namespace
  *             processing is not being performed.
  * @param localName  The local name (without prefix), or the
  *                   empty string if Namespace processing
  *                   is not being performed.
  * @param qName  The qualified name (with prefix), or the
  *               empty string if qualified names are not
  *               available.
  * @exception SAXException  Any SAX exception, possibly wrapping
  *                          another exception.
  */
 public void endElement( String uri,
                         String localName,
                         String qName )
                  throws SAXException
  {
  }
 
  
  /**
   * This method is called when PCDATA is "received". Character data is
   * currently ignored.
   * @param ch
   * @param start
   * @param length
   * @exception throws SAXExceptionfrom SAX
   */
  public void characters (char ch[], int start, int length) 
      throws SAXException
  {
  }

  
  
  
    /**
     * The warning method is called by the SAX parser for simple warning
     * errors. 
     *
     * @param exception The warning information encapsulated in a SAX parse
     * exception.
     * @exception SAXException Any SAX exception, possibly wrapping another
     * exception.
     */
  public void warning(SAXParseException exception) throws SAXException
  {
     String message = exception.getMessage();
     Integer lineNum = new Integer(exception.getLineNumber());
     Integer colNum = new Integer(exception.getColumnNumber());
     
     new TraceMessage( getClass(), "warning",
        "SAXParseFatalError", thePropertyFileName, new Object[] { message, lineNum, colNum }  );      
  }

    
    /**
     * The error method is called by the SAX parser for recoverable errors
     * and rethrows the error in order to force the parser to stop.
     *
     * @param exception The error encapsulated in a SAX parse exception.
     * @exception SAXException Any SAX exception, possibly wrapping
     * another exception.
     */
  public void error(SAXParseException exception) throws SAXException
  {
    String message = exception.getMessage();
    Integer lineNum = new Integer(exception.getLineNumber());
    Integer colNum = new Integer(exception.getColumnNumber());
    
    new ErrorMessage( getClass(), "error",
        "SAXParseFatalError", thePropertyFileName, new Object[] { message, lineNum, colNum }  );         
  
    // Rethrowing makes a recoverable error stop the parse. The warning method only logs and lets
    // parsing continue.
    throw exception;
  }

    
    /**
    * The fatalError method is called by SAX parser for fatal errors
    * and rethrows the error in order to force the parser to stop.
    *
    * @param exception The error encapsulated in a SAX parse exception.
    * @exception SAXException Any SAX exception, possibly wrapping
    * another exception.
    */
  public void fatalError (SAXParseException exception) 
    throws SAXException 
  {
        
      String message = exception.getMessage();
      Integer lineNum = new Integer(exception.getLineNumber());
      Integer colNum = new Integer(exception.getColumnNumber());      
      new ErrorMessage( getClass(), "fatalError",  
        "SAXParseFatalError", thePropertyFileName, new Object[] { message, lineNum, colNum }  );

      // Rethrown so the caller of the parse receives the original exception with its line and
      // column.
      throw exception;
  }
    

    /**
     * Set the flag for when end parser event is sent to other subscribers
     * @param inParserEndEventSentFlag boolean value
     */
  public void setParserEndEventSentFlag( boolean inParserEndEventSentFlag )
  {
    theParserEndEventSentFlag = inParserEndEventSentFlag;
  }
  
  /**
   * Gets the flag for when the end parse event is sent to other subscribers
   * @return boolean
   */
  public boolean getParserEndEventSentFlag()
  {
    return theParserEndEventSentFlag;
  }  


  /**
     * Set the flag to indicate when the terminate event has been received
     * @param inTerminateEventReceivedFlag boolean value
     */
  public void setTerminateEventReceivedFlag( boolean inTerminateEventReceivedFlag )
  {
    theTerminateEventReceivedFlag =  inTerminateEventReceivedFlag;
  }
  
  /**
   * Gets the flag for when the terminate event is sent from other subscribers
   * @return boolean
   */
  public boolean getTerminateEventReceivedFlag()
  {
    return theTerminateEventReceivedFlag;
  }  
    
  
  /**
   * Gets the parser object.
   * @return Parser the parser object
   */                
  protected Parser  getParser()
  {
    return theParser;
  }
    
}
