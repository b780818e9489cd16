package com.ibm.wca.MassLoader.Parser;

import COM.objectspace.jgl.Array;

import com.ibm.wca.MassLoader.Events.EndParseEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.OidRecordEvent;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;
import com.ibm.wca.MassLoader.Events.TableInfoRecordEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
  * Class DeleteParserHandler
  *
  * Description:
  *     This class handles creation of the SAX-generated data.
  *     Delete, TableInfo and Oid elements found by the SAX parser
  *     will be sent to this class by the parser; other elements
  *     are ignored.
  *
  */
public class DeleteParserHandler extends DefaultHandler {

  private Parser theParser;
  private Array theIgnorableElements; // Denotes unmatchable elements
  private boolean theIsRootElementCheck = true;
  private boolean theTerminateParserFlag = false;
  private static String thePropertyFileName = "com.ibm.wca.MassLoader.Parser.ParserHandlerProperty";


  /**
   * Constructor for DeleteParserHandler.
   *
   * @param Parser parser
   */

  public DeleteParserHandler ( Parser theParser ) {

    super();
    this.theParser = theParser;
  }// constructor

  /**
   * Method terminate()
   *
   * Handles a Terminate Event by terminating the parsing
   * process.
   */
  public void terminate() throws SAXException {

    // This only logs and sets the flag. Nothing is thrown, even though the signature allows it.
    new TraceMessage( this.getClass(), "terminate DeleteParserHandler", "TerminatingParser", thePropertyFileName );
    theTerminateParserFlag = true;
  }// terminate


  public void startDocument() throws SAXException {

  } // startDocument()


  /**
   * Reached only when parsing gets to the end of the document. error() and fatalError() rethrow,
   * which ends the parse before this point, so no EndParseEvent follows a failed parse.
   */
  public void endDocument() throws SAXException {
    // Send the parse event end notice
    EndParseEvent evt = new EndParseEvent( this );
    getParser();
    MassLoaderEventHandler.notifyListners(evt);

  } // endDocument()


  /**
   * Matching is exact and case-sensitive on qName. Any other element, including nested or unknown
   * ones, is ignored, and nesting is not tracked.
   */
  public void startElement( String namespaceURI, String localName, String qName, Attributes attributes )
  throws SAXException {

    if( qName.equals( "Delete" )) {
        beginDelete( qName );
    } else
        if( qName.equals( "TableInfo" )) {
        beginTableInfo( qName, attributes );
        } else
            if( qName.equals( "Oid" )) {
        beginOid( qName, attributes );
            } // if
    return;
  } // startElement


  public void endElement ( String nsURI, String localName, String qName )
    throws SAXException {

    return;
  } // endElement()


  public void characters( char [] ch, int start, int length )
    throws SAXException {

    // No character data handling specified, but leaving this
    // here as placeholder, and in case we want to send an
    // error or a RecordEvent on this information.

    return;
  } // characters()

  /**
   * Warnings are only logged and not rethrown, so parsing continues. The message key is shared
   * with the error paths.
   */
  public void warning( SAXParseException e ) throws SAXException {

    // Set the log message arguments
    String errorMessage  = e.getMessage();
    // SAX reports -1 for line or column when the position is unknown, so the log may show -1.
    Integer errLine = new Integer( e.getLineNumber() );
    Integer errCol = new Integer( e.getColumnNumber() );

    // Log this SAX warning event in the console and log
    new TraceMessage( this.getClass(), "warning DeleteParserHandler", "SAXParseFatalError", thePropertyFileName, new Object[] { errorMessage, errLine, errCol } );
  }

  /**
   * Recoverable parser errors are treated like fatal ones.
   */
  public void error( SAXParseException e ) throws SAXException {

    // Set the log message arguments
    String errorMessage  = e.getMessage();
    Integer errLine = new Integer( e.getLineNumber() );
    Integer errCol = new Integer( e.getColumnNumber() );

    // Log this SAX error in the console and log
    new ErrorMessage( this.getClass(), "error DeleteParserHandler", "SAXParseFatalError", thePropertyFileName, new Object[] { errorMessage, errLine, errCol } );

    // Throwing from error() stops the parse, and the exception reaches whoever called parse().
    throw e;
  }

  public void fatalError( SAXParseException e ) throws SAXException {

    // Set the log message arguments
    String errorMessage  = e.getMessage();
    Integer errLine = new Integer( e.getLineNumber() );
    Integer errCol = new Integer( e.getColumnNumber() );

    // Log this SAX fatal error in the console and log
    new ErrorMessage( this.getClass(), "fatalError DeleteParserHandler", "SAXParseFatalError", thePropertyFileName, new Object[] { errorMessage, errLine, errCol } );

    // Throw the exception
    throw e;
  }


  /**
   * Method beginDelete( String )
   *
   * Method which handles resetting values appropriately and continues the parsing process
   * when the begin tag for a Delete element is discovered.
   *
   * @param String containing begin tag qname
   */
  public void beginDelete( String aQName )
  {
        // Delete produces only a trace and no event. Its TableInfo and Oid children are handled
        // when their own start tags arrive.
        new TraceMessage( this.getClass(), "beginDelete DeleteParserHandler", "ParseElementInfo", thePropertyFileName, new Object[] { aQName } );
        return;
  } // beginDelete()


  /**
   * Method beginTableInfo( String )
   *
   * Method which handles resetting values appropriately and continues the parsing process
   * when the begin tag for a TableInfo element is discovered.
   *
   * @param String containing begin tag qname
   * @param Attributes which correspond to this tag
   */
  public void beginTableInfo( String aQName, Attributes atts )
  {
      String logResult = "\naQName:\t" + aQName;
      
      // Attribute count of zero selects the no-event branch below.
      int length = atts.getLength();

      // If attributes for this tag exist, add them to the log info.
      if ( length > 0 )
     {
      new TraceMessage( this.getClass(), "beginTableInfo DeleteParserHandler", "ParseElementInfo", thePropertyFileName, new Object[] { aQName } );

      RecordAttributes recordAttributes = new RecordAttributes();

      for ( int i = 0 ; i < length ; ++i ) {
          logResult += "\nLocalName: ";
          logResult += atts.getLocalName( i ) ;
          logResult += "RawName: ";
          logResult += atts.getQName( i );
          logResult += "Value: ";
          logResult += atts.getQName( i );
          // Empty-valued attributes are left out of the record. A TableInfo whose attributes are
          // all empty still fires an event, with an empty RecordAttributes.
          if ( !atts.getValue( i ).equals( "" )) {
            recordAttributes.addAttribute( atts.getQName(i), atts.getValue( i ));
       } else {
            String qName = atts. getQName( i );
            String qNameCopy = atts. getQName( i );

            new TraceMessage( this.getClass(), "beginTableInfo DeleteParserHandler", "IgnoreAttributeValue", thePropertyFileName, new Object[] { aQName, qName, qNameCopy } );
       }
      } // for

 // Fire the event with the appropriate data.
    Record pTableInfo = new Record( aQName, recordAttributes );
    // The event carries this handler as its source, not the Parser.
    TableInfoRecordEvent evt = new TableInfoRecordEvent( this, pTableInfo );
    getParser();
    MassLoaderEventHandler.notifyListners( evt );

     } else { // Element has no attributes
      // An element with no attributes, such as <TableInfo/>, fires no event at all.
      new TraceMessage( this.getClass(), "beginTableInfo DeleteParserHandler", "IgnoreElementInfo", thePropertyFileName, new Object[] { aQName } );
      }

  return;
  } // beginTableInfo()

  /**
   * Method beginOid( String )
   *
   * Method which handles resetting values appropriately and continues the parsing process
   * when the begin tag for a Oid element is discovered.
   *
   * @param String containing begin tag qname
   * @param Attributes which correspond to this tag
   */
  public void beginOid( String aQName, Attributes atts )
  {
      String logResult = "\naQName: ";
      logResult += aQName;
      int length = atts.getLength();

      // If attributes for this tag exist, add them to the log info.
      if ( length > 0 )
  {
      new TraceMessage( this.getClass(), "beginTableInfo DeleteParserHandler", "ParseElementInfo", thePropertyFileName, new Object[] { aQName } );

      RecordAttributes recordAttributes = new RecordAttributes();

      for ( int i = 0 ; i < length ; ++i ) {
          logResult += "\nLocalName: ";
          logResult += atts.getLocalName( i ) ;
          logResult += "RawName: ";
          logResult += atts.getQName( i );
          logResult += "Value: ";
          logResult += atts.getValue( i );
          // Empty values are dropped here as well, but unlike TableInfo no trace records the
          // dropped attribute.
          if ( !atts.getValue( i ).equals( "" )) {
            recordAttributes.addAttribute( atts.getQName(i), atts.getValue( i ));
      }
      } // for
// Fire the event with the appropriate data.
    Record pOid = new Record( aQName, recordAttributes );
    // One OidRecordEvent is fired per Oid start tag that has attributes.
    OidRecordEvent evt = new OidRecordEvent( this, pOid );
    getParser();
    MassLoaderEventHandler.notifyListners( evt );

      
   } else { // Element has no attributes
      // <Oid/> with no attributes only produces a trace.
      new TraceMessage( this.getClass(), "beginOid DeleteParserHandler", "IgnoreElementInfo", thePropertyFileName, new Object[] { aQName } );
      }

  return;
  } // beginOId()

  /**
   * Method getParser()
   *
   * Accessor method which returns the parser being used by the parsing process.
   *
   * @return Parser being used to parse xml file.
   */
  protected Parser getParser() {
        return theParser;
    }
}// class DeleteParserHandler
