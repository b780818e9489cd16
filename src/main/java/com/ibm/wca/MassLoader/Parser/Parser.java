package com.ibm.wca.MassLoader.Parser;

import COM.objectspace.jgl.Array;

import com.ibm.wca.MassLoader.Events.ErrorEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;
import com.ibm.wca.MassLoader.Events.ParseFailEvent;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
  * Class Parser
  *
  * Description:
  *	Abstract class for parsing component xml parsing
  *    	components to extend from..
  *
  */
public abstract class Parser extends MassLoaderEventHandler {

	// The resource bundle used to retrieve values for keys.
  private static ResourceBundle theParserResourceBundle = null;
  // Property file
  private static String thePropertyFileName = "com.ibm.wca.MassLoader.Parser.ParserProperty";

  /**
   * Constructor for Parser
   *
   */
  public Parser() throws Exception {
    super();
  }

  /**
   * Method execute()
   *
   * Allows the Director to start the parsing process.
   */
  public abstract void execute() throws Exception;

    /**
     * Method getNewSystemURI()
     *
     * Allows other classes to get the new system URI.
     */
    public String getNewSystemURI() { return null; }

  /**
   * Method parseFailed()
   *
   * Reports a parse that failed, or an input or DTD that could not be read,
   * and tells the controller, so that the run ends.
   *
   * @param e the exception of the parser
   */
  protected void parseFailed(Exception e) {

    // An input or DTD that cannot be read has no handler to report it
    if (e instanceof IOException) new ErrorMessage( getClass(), "execute", "InputNotRead", thePropertyFileName, new Object[] { e.getMessage() } );

    // Generate an error message about the parse failure
    MassLoaderEventHandler.notifyListners(new ErrorEvent( this, null, "SAXException", e.getMessage() ));

    // Fire the event notifying the controller that the parse failed
    MassLoaderEventHandler.notifyListners(new ParseFailEvent( this ));
  }

  /**
   * Method getIgnorableElements()
   *
   * Returns a list of elements which are to be ignored.
   *
   * @return Array of elements which are to be ignored.
   */
  public Array getIgnorableElements() {

    // A director must already be set, because getDirector() is dereferenced.
    String inListStr = new String();
    Array inList = new Array();
    // Null means no ignore list, and the result is an empty Array.
    inListStr = getDirector().getIDResourceString("IgnoreElements");

    // If the whole string is not null
    if (inListStr != null) {

      // Create the tokenizer
      StringTokenizer tok = new StringTokenizer(inListStr, ";");

      // Process the out list to a Array
      while (tok.hasMoreTokens()) inList.add(tok.nextToken().toLowerCase());

      // Cleanup
      tok = null;
      inListStr = null;

    } // if

    // A new Array is built on every call, so callers may modify it freely.
    return inList;
  }//getIgnorableElements

	/**
	 * Method getParserResourceBundle()
	 *
	 * Responsible for returning the resource bundle used by the Parser
	 * component.
	 *
	 * @returns ResourceBundle used by the Parser component.
	 */
	public ResourceBundle getParserResourceBundle() {
		// This stays null until loadResourceBundles() has run.
		return theParserResourceBundle;
	}//getParserResourceBundle

	/**
	 * Method loadResourceBundles()
	 *
	 * Responsible for loading the resource bundle to be used during
	 * processing
	 *
	 * @exception Exception generic exception.
	 */
  protected static void loadResourceBundles() throws Exception {
   	String moreInfo = new String();

		// The bundle is loaded once per class. Later calls keep the first bundle even if the
		// default locale changes, and the check is not synchronized.
		if (theParserResourceBundle == null) {

  		moreInfo += "    ...Loading default resource bundle. ";
        // getBundle throws MissingResourceException when no bundle of this name is found.
        theParserResourceBundle = ResourceBundle.getBundle("com.ibm.wca.MassLoader.Parser.Parser", Locale.getDefault());
		}

  }// LoadResourceBundles

}// class Parser
