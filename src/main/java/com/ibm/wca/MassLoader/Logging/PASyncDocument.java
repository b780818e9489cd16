/*
 * Holds one member's and store's settings: the names of a search-scheme table, its id and value
 * columns, a related table with its to and from columns, a list of search values, and
 * per-application command sets. Setters fill the fields, and getters return them under different
 * names; for example, setSearchSchemePrimary feeds getSearchSpaceIdColumnName. addCommand wraps an
 * id column name and add, update and delete strings in a Command keyed by application name. The
 * lookup getters return null for a name with no entry, and needsPASynchronization reports whether
 * an entry exists.
 */
package com.ibm.wca.MassLoader.Logging;

import COM.objectspace.jgl.HashMap;

import java.util.Vector;

class PASyncDocument
{
    private String theMemberID;
    private String theStoreID;

	private String theSerachSchemeTableName;
	private String theSerachSchemePrimary;
	private String theSerachSchemeColName;
    private String theSearchSchemeRelatedTableName;
    private String theSearchSchemeRelatedTableTo;
    private String theSearchSchemeRelatedTableFrom;
    
	// CommandMap stores the command data to be used 
    private Vector   theSearchValueVector = new Vector();
    /**
     * Maps each application name to its Command; only addCommand fills it.
     */
    private HashMap theCommandMap;
	

	public PASyncDocument()
	{   	
	    theCommandMap = new HashMap();
    }

	public void setMemberID( final String theMemberID )
	{
	   this.theMemberID = theMemberID;
	}

	public void setStoreID( final String theStoreID )
	{
        this.theStoreID = theStoreID;
	}

	public void setSearchSchemeTableName(final String theTableName)
	{   
        theSerachSchemeTableName = theTableName;
    }
    	
	public void setSearchSchemePrimary( final String theCatg )
	{
	   // Read back through getSearchSpaceIdColumnName.
	   theSerachSchemePrimary = theCatg;
	}
    
	public void setSearchSchemeColName( final String theColName)
	{
	   // Read back through getSearchSpaceColumnName.
	   theSerachSchemeColName = theColName;
	}

   public void setSearchSchemeRelatedTableName(final String theRelatedTableName )
   {
       theSearchSchemeRelatedTableName = theRelatedTableName;
   }

   public void setSearchSchemeRelatedTableTo( final String theTo)
   {
       theSearchSchemeRelatedTableTo = theTo;
   }

   public void setSearchSchemeRelatedTableFrom( final String theFrom)
   {
      theSearchSchemeRelatedTableFrom = theFrom;
   }
    
    
   public void addSearchchemeSerachValue(final String sch)
   {
      // Appends in call order, duplicates included.
      theSearchValueVector.addElement(sch);
   }
   
   public void addCommand(final String theAppName, final String theIDName, 
                          final String theAddCommand, final String theUpdateCommand, 
                          final String theDeleteCommand)
 
   {
	    theCommandMap.put(theAppName, new Command (theIDName, theAddCommand, theUpdateCommand, theDeleteCommand));
   }

    public String getMemberId()
	{
		return theMemberID;
	}
	
	public String getStoreId()
	{
		return theStoreID;
	}
   
   public Vector getSearchSpaceNames()
   {
      // Returns the document's own Vector, not a copy, so changes a caller makes alter this
      // document's list.
      return theSearchValueVector;
	}

    public String getSearchSpaceTableName()
	{
		return theSerachSchemeTableName;
	}
    
    public String getSearchSpaceIdColumnName()
	{
		return theSerachSchemePrimary;
	}

    public String getSearchSpaceColumnName()
	{
		return theSerachSchemeColName;
	}

    public String getSearchSpaceRelTable()
	{
       return theSearchSchemeRelatedTableName;
	}

    public String getSearchSpaceRelTo()
	{
		return theSearchSchemeRelatedTableTo;
	}

    public String getSearchSpaceRelFrom()
	{
		return theSearchSchemeRelatedTableFrom;
	}

	// To check if a appname has commands
	public boolean needsPASynchronization(final String theName)
	{
		// count reports how many entries sit under the key, so any entry makes this true. A name
		// never passed to addCommand gives false.
		return (theCommandMap.count(theName)>0?true:false);
	}
    
	// Return the command and other related data elements
    public String getIdColumnName(final String sCatgName)
	{	
		String val = null;
		
		// sCatgName is matched against the application names given to addCommand; an unknown name
		// yields null.
		Command command = (Command)theCommandMap.get(sCatgName);
		
		if (command != null)
			val = command.getIdColumnName();
		
		return val;
    }
	
	public String getAddCommand(final String sCatgName )
	{
       String val = null;
		
		// Same lookup as getIdColumnName. The result is null when the name has no Command or when
		// the stored add command was null.
		Command command = (Command)theCommandMap.get(sCatgName);
		
	   if (command != null)
		   val = command.getAddCommand() ;

		return val;
    }
	
    public String getUpdateCommand( final String sCatgName )
	{
       String val = null;
		
		Command command = (Command)theCommandMap.get(sCatgName);
		
	    if (command != null)
		    val = command.getUpdateCommand() ;

		return val;

    }
	
    public String getDeleteCommand(final String sCatgName )
	{
       String val = null;
		
		Command command = (Command)theCommandMap.get(sCatgName);
		
	    if (command != null)
		   val = command.getDeleteCommand() ;

		return val;

    }
	
//-----------------------------------------------------
class Command
{

   private String theIdColumnName;
   private String theAddCommand;
   private String theUpdateCommand;
   private String theDeleteCommand;
	
   /**
    * As an inner class, each Command is built from a document instance, as addCommand does. It
    * keeps the four strings exactly as given, nulls included.
    */
   Command(final String theIdCol, 
           final String theAdd, 
           final String theUpdate, 
           final String theDelete)
   {
      theIdColumnName = null;
      theAddCommand = null;
      theUpdateCommand = null;
      theDeleteCommand = null;

      theIdColumnName = theIdCol;
      theAddCommand = theAdd;
	  theUpdateCommand = theUpdate;
	  theDeleteCommand = theDelete;
   }

    public String getIdColumnName()
	{
		return theIdColumnName;
	}
	
	public String getAddCommand()
	{
	    return theAddCommand;
	}
	
	public String getUpdateCommand()
	{
	    return theUpdateCommand;
	}
	
	public String getDeleteCommand()
	{
	    return theDeleteCommand;
	}
}
   
//-----------------------------------------------------
}
