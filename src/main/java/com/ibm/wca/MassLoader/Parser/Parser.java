package com.ibm.wca.MassLoader.Parser;

import COM.objectspace.jgl.Array;

import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;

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
   * Method getIgnorableElements()
   *
   * Returns a list of elements which are to be ignored.
   *
   * @return Array of elements which are to be ignored.
   */
  public Array getIgnorableElements() {

    String inListStr = new String();
    Array inList = new Array();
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

		if (theParserResourceBundle == null) {

  		moreInfo += "    ...Loading default resource bundle. ";
        theParserResourceBundle = ResourceBundle.getBundle("com.ibm.wca.MassLoader.Parser.Parser", Locale.getDefault());
		}

  }// LoadResourceBundles

}// class Parser
