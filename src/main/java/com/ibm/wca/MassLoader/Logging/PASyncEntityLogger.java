package com.ibm.wca.MassLoader.Logging;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Formatter.WCMDataObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * <code>PASyncEntityLogger</code> an implementation of the <code>BaseEntityLogger</code> interface.
 * This class is responsible for processing all updates to determine if the user wants to update the
 * search space
 */
public class PASyncEntityLogger extends Thread implements BaseEntityLogger
{
    //specifies if this PASyncEntityLogger thread is done
    private volatile boolean theDoneFlag = false;
    
    //specifies the database connection
    private DbConnection theConnection = null;
    
    // specifies the current Master LogQueue
    private LogQueue theLogQueue = null;
    
    //specifies the internal thread
    private Thread theThread = null;
    
    //specifies the length of the query string
    private int theQueryLength = 0;
    
    //specifies the ResourceBundle of the PASyncID
    private ResourceBundle theResourceBundle = null;  
    
    //custom ResourceBundle
    private ResourceBundle theCustomResourceBundle = null;
    
    //message ResourceBundle
    private ResourceBundle theMessageBundle = null;
    
    //name of the MessageBundle
    private String theMessageBundleName = "com.ibm.wca.MassLoader.Logging.PASyncEntityLoggerProperty";

    //PASyncDocument to be used with PASyncEntityLogger
    private PASyncDocument thePASyncDocument = null;
    
    //stores all the product ids that should be updated in search spaces
    private Array theUpdateBucket = null;
    
    //stores all the product ids that should be removed from all search spaces
    private Array theRemoveProductsFromAllBucket = null;
    
    //stores all the product ids that should be added to search spaces
    private Array theAddProductsToBucket = null;
    
    //stores all the product ids that should be removed from search spaces
    private Array theRemoveProductsFromBucket = null;
    
    //stores all the searchspacids
    private Array theSearchSpaceIdArray = null;
    
    //stores all the command buckets
    private HashMap theCommandBuckets = null;
    
    //stores the propertyfilename
    private static String thePropertyFileName = "com.ibm.wca.MassLoader.Logging.PASyncEntityLoggerProperty";

    
    /**
     * <code>PASyncEntityLogger</code> constructs a new PASyncEntityLogger with the database connection
     * and start up the internal thread
     * @param aConnection - the database connection to use throughout the thread
     */
    public PASyncEntityLogger(DbConnection aConnection)
    {
        // has to have a master LogQueue
        if (theLogQueue == null)
            theLogQueue = new LogQueue();
        
        // This connection is shared by every query and by each JobScheduler this logger creates.
        theConnection = aConnection;
        
        //get the appropriate resource bundles
        initializeResourceBundles();
        
        //prepare the various buckets
        initializeSearchSpaceInformation();
        
        // start the thread
        if (theThread == null)
        {
            // The thread starts last because run reads thePASyncDocument, the buckets and the
            // bundles, which the two calls above fill in. run executes on this separate Thread
            // wrapping the object, not on the object's own Thread.
            theThread = new Thread(this);
            theThread.start();
        }
        
    }

    /**
     * <code>isDone</code> checks to see if the thread is finished
     * @return boolean - true if the thread finished, false otherwise
     */
    public boolean isDone()
    {
        // This turns true only after doPASync has scheduled every job, so a caller that waits on
        // it sees the work finished.
        return theDoneFlag;
    }
    
    /**
     * <code>msg</code> puts a LogEntity in the LogQueue
     * @param newEntity - data object to put in the LogQueue
     */
    public void msg(LogEntity newEntity)
    {
        // A RecordMessage whose record is null ends collection and triggers the bucket processing.
        theLogQueue.put(newEntity);
    }
    
    /**
     * <code>run</code> is the thread
     */
    public void run()
    {
    	//retrieves the log entity
        LogEntity le = null;
        
        RecordMessage rm = null;
        
        //while the retrieved LogEntity is not null process each row
        while ((le = theLogQueue.get()) != null)
        {
            // Every LogEntity put on this queue must be a RecordMessage, or this cast throws
            // ClassCastException.
            rm = (RecordMessage)le;
            
            //if we have the last record, break out of the loop
            if (rm.getRecord() == null)
                break;
            
            //process the record
            processRecord(rm);
            
        }
        
        //display a statusMessage
        new TraceMessage(this.getClass(),"run", "InfoStartPASyncProcess", thePropertyFileName);
        
        //process buckets
        doPASync();
        
        //thread is done
        theDoneFlag = true;
        
    }
    
    /**
     * <code>processRecord</code> processes a RecordMessage by determining the operation type and processing
     * the Record object within
     * @param aRMsg RecordMessage object contain the Record to process
     */
    private void processRecord(RecordMessage aRMsg)
    {
        //retrieve the specified record
        Record rec = aRMsg.getRecord();
        
        //retrieve the name of the specified record
        String theRecName = rec.getName().toUpperCase();
        
        //declare the operation type string
        String operationType = null;

        //declare the command string
        String command = null;

        //declare the command bucket
        Array commandBucket = null;
        
        //determine if the record needs PA synchronization
        if ((thePASyncDocument.needsPASynchronization(theRecName)))
        {
        	//get the operation type (1 = insert, 2 = update, 3 = delete)
        	switch (aRMsg.getOperationType())
        	{
        		// Each case asks the PASyncDocument which command name this record type maps to.
        		// The name picks one of the four buckets.
        		case RecordMessage.RECORD_INSERTED:
        			operationType = "Inserted";
        			command = thePASyncDocument.getAddCommand(theRecName);
        			break;
        			
        		case RecordMessage.RECORD_UPDATED:
        			operationType = "Updated";
        			command = thePASyncDocument.getUpdateCommand(theRecName);
        			break;
        			
        		case RecordMessage.RECORD_DELETED:
        			operationType = "Deleted";
        			command = thePASyncDocument.getDeleteCommand(theRecName);
        			break;
        			
        		// Unknown operation types leave command null, so the record is not bucketed.
        		default:
        			operationType = "Unknown";
        			break;
        	}
        	
        	// A null command means the document defines no command for this record and operation,
        	// and the record is dropped.
        	if (command != null)
        	{
	        	// This is null when the message bundle lacks the key, and the trace then shows
	        	// null for the operation.
	        	String dispOpType =  getMessageResourceString(operationType);
	        	
	        	new TraceMessage(this.getClass(), "processUpdates", "InfoProcessRecord", thePropertyFileName, new Object[] {theRecName, dispOpType, command});
	        	
	        	//get the appropriate command bucket
	        	commandBucket = (Array)theCommandBuckets.get(command);
	        	
	        	//if the commandBucket is found, put the record into the bucket
	        	if (commandBucket != null)
	        	{
	        		// Records are held whole until doPASync runs. A command name that matches no
	        		// bucket drops the record silently.
	        		commandBucket.add(rec);
	        	}
        	}
        }
        
        return;
    }


    
    /**
     * <code>doPASync</code> processes each bucket to determine if any search space needs updating
     */
    private void doPASync()
    {
    	//process the updateBucket
    	processUpdates();
    	
    	//process the addproducts bucket
    	processAddProducts();
    	
    	//process the removeproducts bucket
    	processRemoveProducts();
    	
    	//process the remove products from all search spaces bucket
    	processRemoveAllProducts();
    }
    
    /**
     * <code>processUpdates</code> processes the update bucket by collecting the unique product ids
     * and scheduling as many update jobs as needed
     */
    private void processUpdates()
    {
    	new TraceMessage(this.getClass(), "processUpdates", "InfoUpdatingSearchSpaces", thePropertyFileName);

    	//hold the unique ids
    	Array productIds = new Array();
    	
		//resolve the product Ids
    	Enumeration elements = theUpdateBucket.elements();
		Record rec = null;
		String indexName = null;
		WCMDataObject wdo = null;
		Array searchSpacesToUpdate = new Array();
		String productId = null;
		
		//while we have more elements to process
		while (elements.hasMoreElements())
		{
			rec = (Record)elements.nextElement();
			
			//get the name of the column that represents the unqiue identifier of the record
			indexName = thePASyncDocument.getIdColumnName(rec.getName().toUpperCase());
			
			//retrieve the column
			wdo = (WCMDataObject)rec.getAttributes().getValueAsObject(indexName);
			
			//get the id
			productId = wdo.getObject().toString();
			
			//find out if the productID exists in the productIds array or an earlier batch
			if (productIds.indexOf(productId) == -1 && searchSpacesToUpdate.indexOf(productId) == -1)
			{
				productIds.add(productId);
			}
			
			//size of the productIds is too long, process it
			if (productIds.size() > 50)
			{
				searchSpacesToUpdate.insert(searchSpacesToUpdate.end(), productIds.begin(), productIds.end());
				productIds.clear();
			}
		}
		
		//take over the remaining ids as well
		searchSpacesToUpdate.insert(searchSpacesToUpdate.end(), productIds.begin(), productIds.end());
		productIds.clear();
		
		//clear the updateBucket (no need to hold the records any longer)
		theUpdateBucket.clear();

		//schedule the searchspaces that need updates
		scheduleUpdates(searchSpacesToUpdate);
		
		//clear productIds array
		searchSpacesToUpdate.clear();
    }
    
    /**
     * <code>processAddProducts</code> processes the add product bucket by finding out which product ids need adding
     * and schedules the jobs that add them to the search spaces
     */
    private void processAddProducts()
    {
    	new TraceMessage(this.getClass(), "processUpdates", "InfoAddProductsToSearchSpaces", thePropertyFileName);

    	//hold the unique ids
    	Array productIds = new Array();
    	
		//resolve the product Ids
    	Enumeration elements = theAddProductsToBucket.elements();
		Record rec = null;
		String indexName = null;
		WCMDataObject wdo = null;
		Array resolvedProdIds = new Array();
		String productId = null;
		
		//while we have more elements to process
		while (elements.hasMoreElements())
		{
			rec = (Record)elements.nextElement();
			
			//get the name of the column that represents the unqiue identifier of the record
			indexName = thePASyncDocument.getIdColumnName(rec.getName().toUpperCase());
			
			//retrieve the column
			wdo = (WCMDataObject)rec.getAttributes().getValueAsObject(indexName);
			
			//get the id
			productId = wdo.getObject().toString();
			
			//find out if the productID exists in the productIds array
			if (productIds.indexOf(productId) == -1)
			{
				productIds.add(productId);
			}
		}
		
		if (productIds.size() > 50)
		{
			resolvedProdIds.insert(resolvedProdIds.end(), productIds.begin(), productIds.end());
		}
		//clear the addProductBucket (no need to hold the records any longer)
		theAddProductsToBucket.clear();

		//map the search spaces to the product ids they contain
		HashMap prodIdMap = getKeyIdsInSearchSpace(productIds);
		
		
		//schedule a job to update all the searchspaces with new products
		scheduleAddProducts(prodIdMap);
    }

    /**
     * <code>processRemoveProducts</code> processes the remove product bucket by finding out which search spaces contain these products
     * and schedules the jobs that remove them from the search spaces
     */
    private void processRemoveProducts()
    {
    	new TraceMessage(this.getClass(), "processUpdates", "InfoRemoveProductsFromSearchSpace", thePropertyFileName);

    	//hold the unique ids
    	Array productIds = new Array();
    	
		//resolve the product Ids
    	Enumeration elements = theRemoveProductsFromBucket.elements();
		Record rec = null;
		String indexName = null;
		WCMDataObject wdo = null;
		Array resolvedProdIds = new Array();
		String productId = null;
		
		//while we have more elements to process
		while (elements.hasMoreElements())
		{
			rec = (Record)elements.nextElement();
			
			//get the name of the column that represents the unqiue identifier of the record
			indexName = thePASyncDocument.getIdColumnName(rec.getName().toUpperCase());
			
			//retrieve the column
			wdo = (WCMDataObject)rec.getAttributes().getValueAsObject(indexName);
			
			//get the id
			productId = wdo.getObject().toString();
			
			//find out if the productID exists in the productIds array
			if (productIds.indexOf(productId) == -1)
			{
				productIds.add(productId);
			}
		}
		if (productIds.size() > 50)
		{
			resolvedProdIds.insert(resolvedProdIds.end(), productIds.begin(), productIds.end());
		}

		//clear the removeProductsBucket (no need to hold the records any longer)
		theRemoveProductsFromBucket.clear();

		//map the search spaces to the product ids they contain
		HashMap prodIdMap = getKeyIdsInSearchSpace(productIds);
		
		
		//schedule a job to update all the searchspaces with products that need to be removed
		scheduleRemoveProducts(prodIdMap);
    }

    /**
     * <code>processRemoveAllProducts</code> processes the bucket containing products that need to be removed from all search spaces
     * by resolving the product ids and scheduling the removal jobs
     */
    private void processRemoveAllProducts()
    {
    	new TraceMessage(this.getClass(), "processUpdates", "InfoRemoveProductsFromAllSearchSpaces", thePropertyFileName);
    	// hold the product ids from the record 
    	Array rawProductIds = new Array();
		
		//resolve the product Ids
    	Enumeration elements = theRemoveProductsFromAllBucket.elements();
		Record rec = null;
		String indexName = null;
		WCMDataObject wdo = null;
		Array resolvedProdIds = new Array();
		String productId = null;
		
		//extract keyids into an array
		while (elements.hasMoreElements())
		{
			rec = (Record)elements.nextElement();
			
			//get the name of the column that represents the unqiue identifier of the record
			indexName = thePASyncDocument.getIdColumnName(rec.getName().toUpperCase());
			
			//retrieve the column
			wdo = (WCMDataObject)rec.getAttributes().getValueAsObject(indexName);
			
			//get the id
			productId = wdo.getObject().toString();
			
			//find out if the productID exists in the productIds array
			if (rawProductIds.indexOf(productId) == -1)
				rawProductIds.add(productId);
		}
		if (rawProductIds.size() > 50)
		{
			resolvedProdIds.insert(resolvedProdIds.end(), rawProductIds.begin(), rawProductIds.end());
		}

		//clear the removeProductsFromAllBucket (no need to hold the records any longer)
		theRemoveProductsFromAllBucket.clear();
		
		//schedule the removal of the products from all search spaces
		scheduleRemoveAllProducts(rawProductIds);
    }
    
    /**
     * <code>getIdsInSearchSpace</code> gets the product ids that belong to one of the search spaces
     * @param productIds - Array of product ids
     * @return Array filled with the ids found in the search space
     */
    private Array getIdsInSearchSpace(Array productIds)
    {
    	//holds the return values
    	Array retArray = new Array();
    	
    	//only get the productsIds that belong to the searchspace if the productIds array is > 0
    	if (productIds.size() > 0)
    	{
	    	//get the search space ids
	    	Array searchSpaceIds = getSearchSpaceIds();
	    	
			//only do it if the length of the search space ids is greater than 0
	    	if (searchSpaceIds.size() > 0)
	    	{
	
	    		//table that contains the id->prodid / categories
	    		String searchSpaceRelTable = thePASyncDocument.getSearchSpaceRelTable();
	    		String searchSpaceRelFrom = thePASyncDocument.getSearchSpaceRelFrom();
	    		String searchSpaceRelTo = thePASyncDocument.getSearchSpaceRelTo();
	    		
	    		//create the query string
	    		String queryString = "select ";
	    		queryString = queryString + searchSpaceRelFrom + ",";
	    		queryString = queryString + searchSpaceRelTo;
	    		queryString = queryString + " from ";
	    		queryString = queryString + searchSpaceRelTable;
	    		queryString = queryString + " where ";
	    		queryString = queryString + searchSpaceRelTo;
	    		queryString = queryString + " in ";
	    		queryString = queryString + createParameterString(productIds.size());
	    		queryString = queryString + " and ";
	    		queryString = queryString + searchSpaceRelFrom;
	    		queryString = queryString + " in ";
	    		queryString = queryString + createParameterString(searchSpaceIds.size());
	    		
	    		PreparedStatement joinStatement = null;
	    		ResultSet joinResults = null;
	    		String prodId = null;
	    		
	    		//process the query string and load the retArray with the ids from the results
	    		try
	    		{
	    			joinStatement = getDbConnection().getConnection().prepareStatement(queryString);
	    			// The binding order must match the query text: product ids fill the first "in"
	    			// list and search space ids the second.
	    			int paramIndex = bindValues(joinStatement, 1, productIds.elements());
	    			bindValues(joinStatement, paramIndex, searchSpaceIds.elements());
	    			//execute the query
	    			joinResults = joinStatement.executeQuery();
	    			
	    			//collect the product ids of the results
	    			while (joinResults.next())
	    			{
	    				//get the productid
	    				prodId = joinResults.getString(searchSpaceRelTo);
	    				
	    				retArray.add(prodId);
	    			}
	
	    			
	    			//close the results
	    			joinResults.close();
	    			joinResults = null;
	    			joinStatement.close();
	    			joinStatement = null;
	    			return retArray;
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
    	}
    	return retArray;
    }
    
    /**
     * <code>getKeyIdsInSearchSpace</code> maps each search space id to the given product ids it contains
     * @param productIds - Array of product ids
     * @return HashMap of search space id to an Array of product ids
     */
    private HashMap getKeyIdsInSearchSpace(Array productIds)
    {
    	//holds the return values
    	HashMap retArray = new HashMap();
    	
    	//only get the productsIds that belong to the searchspace if the productIds array is > 0
    	if (productIds.size() > 0)
    	{
	    	//get the search space ids
	    	Array searchSpaceIds = getSearchSpaceIds();
	    	
			//only do it if the length of the search space ids is greater than 0
	    	if (searchSpaceIds.size() > 0)
	    	{
	
	    		//table that contains the id->prodid / categories
	    		String searchSpaceRelTable = thePASyncDocument.getSearchSpaceRelTable();
	    		String searchSpaceRelFrom = thePASyncDocument.getSearchSpaceRelFrom();
	    		String searchSpaceRelTo = thePASyncDocument.getSearchSpaceRelTo();
	    		
	    		//create the query string
	    		String queryString = "select ";
	    		queryString = queryString + searchSpaceRelFrom + ",";
	    		queryString = queryString + searchSpaceRelTo;
	    		queryString = queryString + " from ";
	    		queryString = queryString + searchSpaceRelTable;
	    		queryString = queryString + " where ";
	    		queryString = queryString + searchSpaceRelTo;
	    		queryString = queryString + " in ";
	    		queryString = queryString + createParameterString(productIds.size());
	    		queryString = queryString + " and ";
	    		queryString = queryString + searchSpaceRelFrom;
	    		queryString = queryString + " in ";
	    		queryString = queryString + createParameterString(searchSpaceIds.size());
	    		
	    		PreparedStatement joinStatement = null;
	    		ResultSet joinResults = null;
	    		String categoryId = null;
	    		String searchSpaceId = null;
	    		Array searchSpaceArray = null;
	    		
	    		//process the query string and load the retArray with the ids from the results
	    		try
	    		{
	    			joinStatement = getDbConnection().getConnection().prepareStatement(queryString);
	    			// The product ids are bound before the search space ids because the
	    			// searchSpaceRelTo list comes first in the query. For 3 products and 2 search
	    			// spaces, the products take parameters 1 to 3, and the returned index 4 starts
	    			// the search space ids.
	    			int paramIndex = bindValues(joinStatement, 1, productIds.elements());
	    			bindValues(joinStatement, paramIndex, searchSpaceIds.elements());
	    			//execute the query
	    			joinResults = joinStatement.executeQuery();
	    			
	    			//group the results by the search space id
	    			while (joinResults.next())
	    			{
	    				//get the catgid
	    				categoryId = joinResults.getString(searchSpaceRelFrom);
	    				searchSpaceId = joinResults.getString(searchSpaceRelTo);
	    				
	    				// The map key is the searchSpaceRelFrom value, and the list holds the
	    				// matching searchSpaceRelTo values. The schedulers later send the key as
	    				// categoryId and the list entries as productId. A pair returned twice is
	    				// added twice.
	    				searchSpaceArray = (Array)retArray.get(categoryId);
	    				
	    				if (searchSpaceArray == null)
	    				{
		    				searchSpaceArray = new Array();
		    				searchSpaceArray.add(searchSpaceId);
		    				retArray.add(categoryId, searchSpaceArray);
	    				}
	    				else
	    					searchSpaceArray.add(searchSpaceId);
	    				
	    				
	    			}
	
	    			
	    			//close the results
	    			joinResults.close();
	    			joinResults = null;
	    			joinStatement.close();
	    			joinStatement = null;
	    			// If an exception occurs, control falls through to the final return. The map
	    			// then holds whatever rows were grouped before the failure.
	    			return retArray;
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
    	}
    	return retArray;
    }
    
 
    

    /**
     * <code>getSearchSpaceIds</code> converts the searchspacenames to searchspace ids
     * @return Array of searchspace ids
     */
    private Array getSearchSpaceIds()
    {
    	// The cache is created before the query runs. A failed or empty lookup therefore stays
    	// cached as an empty or partial array and is not retried for the life of this logger.
    	if (theSearchSpaceIdArray == null)
    	{
	    	theSearchSpaceIdArray = new Array();
	    	String searchSpaceIdString = null;
	    	
	    	//get the search space names from the PASyncDocument
	    	Vector searchSpaceNames =  thePASyncDocument.getSearchSpaceNames();
	    	
    	
    	
	    	PreparedStatement searchSpaceNameStatement = null;
			ResultSet searchSpaceIdResults = null;
					
			//retrieve the category table
			String searchSpaceTable = thePASyncDocument.getSearchSpaceTableName();
			
			//retrieve the category table name column
			String categoryNameRow = thePASyncDocument.getSearchSpaceColumnName();
			
			//retrieve the category table id column
			String categoryIdRow = thePASyncDocument.getSearchSpaceIdColumnName();
			
			// One placeholder is generated per configured name. An empty name list yields "in ()".
			String searchSpaceQuery = "select "+ categoryIdRow + " from " + searchSpaceTable + " where " + categoryNameRow + " in " + createParameterString(searchSpaceNames.size());
			
			
			//run the query
			try
			{
				searchSpaceNameStatement = getDbConnection().getConnection().prepareStatement(searchSpaceQuery);
				bindValues(searchSpaceNameStatement, 1, searchSpaceNames.elements());
				
				//execute the search space name string
				searchSpaceIdResults = searchSpaceNameStatement.executeQuery();
	
				//collect the search space ids
				while (searchSpaceIdResults.next())
				{
					searchSpaceIdString = searchSpaceIdResults.getString(categoryIdRow);
					theSearchSpaceIdArray.add(searchSpaceIdString);
				}
				
				searchSpaceIdResults.close();
				searchSpaceIdResults = null;
				
				searchSpaceNameStatement.close();
				searchSpaceNameStatement = null;
				
			}
			catch (Exception sqle)
			{
				sqle.printStackTrace();
			}
    	}
		return theSearchSpaceIdArray;
    }

    /**
     * The quoted form is built by joining the elements. For example, "a" and "b" give "('a','b')"
     * and an empty array gives "()". The count flag only suppresses the comma before the first
     * element.
     */
    private String createSelectString_String(Array theArray)
    {
    	Enumeration elements = theArray.elements();
    	String retStr = "(";
    	int count = 1;
    	
    	while (elements.hasMoreElements())
    	{
    		if (count == 1)
    			count = 0;
    		else
    			retStr += ",";
    		
    		retStr += "'" + (String)elements.nextElement() + "'";
    	}
    	
    	retStr += ")";
    	
    	return retStr;
    }

    private String createSelectString_String(Vector theArray)
    {
    	Enumeration elements = theArray.elements();
    	String retStr = "(";
    	int count = 1;
    	
    	while (elements.hasMoreElements())
    	{
    		if (count == 1)
    			count = 0;
    		else
    			retStr += ",";
    		
    		retStr += "'" + (String)elements.nextElement() + "'";
    	}
    	
    	retStr += ")";
    	
    	return retStr;
    }

    /**
     * Elements are copied unquoted, so "1" and "2" give "(1,2)".
     */
    private String createSelectString_Integer(Array prodList)
    {
    	Enumeration elements = prodList.elements();
    	String retStr = "(";
    	int count = 1;
    	
    	while (elements.hasMoreElements())
    	{
    		if (count == 1)
    			count = 0;
    		else
    			retStr += ",";
    		
    		retStr += (String)elements.nextElement();
    	}
    	
    	retStr += ")";
    	
    	return retStr;
    }

    /**
     * One "?" is produced per value, separated by commas. A count of 3 gives "(?,?,?)" and a count
     * of 0 gives "()".
     */
    private String createParameterString(int aCount)
    {
    	StringBuffer retStr = new StringBuffer("(");
    	for (int i = 0; i < aCount; i++)
    	{
    		if (i > 0)
    			retStr.append(",");
    		retStr.append("?");
    	}
    	retStr.append(")");
    	return retStr.toString();
    }

    /**
     * Each element is bound as a String, so the enumeration must contain only Strings. The return
     * value is the next free parameter index, which lets a second call continue the numbering.
     */
    private int bindValues(PreparedStatement aStatement, int aIndex, Enumeration elements) throws SQLException
    {
    	int index = aIndex;
    	while (elements.hasMoreElements())
    	{
    		aStatement.setString(index++, (String)elements.nextElement());
    	}
    	return index;
    }

    /**
     * <code>createStatement</code> creates a statement using the database connection
     * @return Statement that was successfully created, null otherwise
     */
	private Statement createStatement()
	{
		// Null is returned when the statement cannot be created.
		Statement searchSpaceNameStatement = null;

		try
		{
			searchSpaceNameStatement = getDbConnection().getConnection().createStatement();
		}
		catch (Exception sqle)
		{
			sqle.printStackTrace();
		}
		
		return searchSpaceNameStatement;
	}
    
	
	 private void scheduleUpdates(Array aSearchSpaceNameArray)
	 {
	        new TraceMessage(this.getClass(), "scheduleUpdates", "InfoSchedulingUpdateSearchSpaces", thePropertyFileName);

			//command to schedule
			String commandStr = "UpdateSearchSpaces";
	        
	        //building the URL query string
	        String uRLString = "";
			
	    	Enumeration elements = aSearchSpaceNameArray.elements();
	    	
	    	//declare first
	    	int first = 1;
	    	
	    	//process each product id
	    	while (elements.hasMoreElements())
	    	{
	    		//create the query string
		    	//for each of the element in the props array
		    	if (first == 1)
		    	{
		    		uRLString += "productId=";
		    		first = 0;
		    	}
		    	else
		    	{
		    		uRLString += ";";
		    	}
		    	
		    	uRLString += (String)elements.nextElement();
		    	
		    	//length reached, dispatch job
		    	if (uRLString.length() > getQueryLength())
		    	{
		    		//create a job scheduler
		    		JobScheduler jsch = new JobScheduler(getDbConnection());	
		    		jsch.setMemberId(thePASyncDocument.getMemberId());
		    		jsch.setStoreId(thePASyncDocument.getStoreId());
		    		jsch.setQueryString(uRLString);
		    		jsch.setApplicationType(getApplicationType());
		    		jsch.setStartTime(getStartTime());
		    		jsch.setInterval(getInterval());
		    		jsch.setCommandName(commandStr);
		    		// Every scheduled job draws fresh numbers from the keys table, so each call
		    		// here advances both the schconfig and schstatus counters.
		    		jsch.setJobId(getJobReferenceNumber());
		    		jsch.setJobInstId(getJobInstReferenceNumber());
		    		jsch.scheduleJob();
		    		// Resetting first makes the next id start a new "productId=" prefix for the
		    		// next job.
		    		first = 1;
		        	uRLString = "";	
		    	}
	    	}
	    	
	    	// This sends the tail left after the last full batch. An empty input array schedules
	    	// no job at all.
	    	if (uRLString.length() > 0)
	    	{
	    		JobScheduler jsch = new JobScheduler(getDbConnection());	
	    		jsch.setMemberId(thePASyncDocument.getMemberId());
	    		jsch.setStoreId(thePASyncDocument.getStoreId());
	    		jsch.setQueryString(uRLString);
	    		jsch.setApplicationType(getApplicationType());
	    		jsch.setStartTime(getStartTime());
	    		jsch.setInterval(getInterval());
	    		jsch.setCommandName(commandStr);
	    		jsch.setJobId(getJobReferenceNumber());
	    		jsch.setJobInstId(getJobInstReferenceNumber());
	    		jsch.scheduleJob();
	    	}
	    	
	 }
		
	 private void scheduleAddProducts(HashMap aSearchSpaceNameArray)
	 {
	        new TraceMessage(this.getClass(), "scheduleAddProducts", "InfoSchedulingAddProductsToSearchSpace",thePropertyFileName);
	        
			//command to schedule
			String commandStr = "AddProductsToSearchSpace";
	        
	        //building the URL query string
	        String uRLString = "";
	    	
	    	Enumeration elements = null;
	    	Enumeration keys = aSearchSpaceNameArray.keys();
	    	
	    	//declare first
	    	int first = 1;
	    	String keyID = null;
	    	Array productArray = null;
	    	//process each search space id
	    	while (keys.hasMoreElements())
	    	{
	    		// The string and prefix restart for each key, so one job never mixes ids from two
	    		// categoryId values. The order of keys follows the HashMap and is not fixed.
	    		uRLString = "";
	    		first = 1;
	    		keyID = (String)keys.nextElement();
	    		productArray = (Array)aSearchSpaceNameArray.get(keyID);
		    	elements = productArray.elements();
		    	
	    		while (elements.hasMoreElements())
		    	{
		    		//create the query string
			    	//for each of the element in the props array
			    	if (first == 1)
			    	{
			    		uRLString += "categoryId=" + keyID + "&";
			    		uRLString += "productId=";
			    		first = 0;
			    	}
			    	else
			    	{
			    		uRLString += ";";
			    	}
			    	
			    	uRLString += (String)elements.nextElement();
			    	
			    	//length reached, dispatch job
			    	if (uRLString.length() > getQueryLength())
			    	{
			    		//create a job scheduler
			    		JobScheduler jsch = new JobScheduler(getDbConnection());	
			    		jsch.setMemberId(thePASyncDocument.getMemberId());
			    		jsch.setStoreId(thePASyncDocument.getStoreId());
			    		jsch.setQueryString(uRLString);
			    		jsch.setApplicationType(getApplicationType());
			    		jsch.setStartTime(getStartTime());
			    		jsch.setInterval(getInterval());
			    		jsch.setCommandName(commandStr);
			    		jsch.setJobId(getJobReferenceNumber());
			    		jsch.setJobInstId(getJobInstReferenceNumber());
			    		jsch.scheduleJob();
			    		first = 1;
			        	uRLString = "";	
			    	}
		    	}
		    	
		    	if (uRLString.length() > 0)
		    	{
		    		JobScheduler jsch = new JobScheduler(getDbConnection());	
		    		jsch.setMemberId(thePASyncDocument.getMemberId());
		    		jsch.setStoreId(thePASyncDocument.getStoreId());
		    		jsch.setQueryString(uRLString);
		    		jsch.setApplicationType(getApplicationType());
		    		jsch.setStartTime(getStartTime());
		    		jsch.setInterval(getInterval());
		    		jsch.setCommandName(commandStr);
		    		jsch.setJobId(getJobReferenceNumber());
		    		jsch.setJobInstId(getJobInstReferenceNumber());
		    		jsch.scheduleJob();
		    	}
	    	}
	 }

	 private void scheduleRemoveProducts(HashMap aSearchSpaceNameArray)
	 {
	        new TraceMessage(this.getClass(), "scheduleRemoveProducts", "InfoSchedulingRemoveProductsFromSearchSpace",thePropertyFileName);
	        
			//command to schedule
			String commandStr = "RemoveProductsFromSearchSpace";
	        
	        //building the URL query string
	        String uRLString = "";
	    	
	    	Enumeration elements = null;
	    	Enumeration keys = aSearchSpaceNameArray.keys();
	    	
	    	//declare first
	    	int first = 1;
	    	String keyID = null;
	    	Array productArray = null;
	    	//process each search space id
	    	while (keys.hasMoreElements())
	    	{
	    		uRLString = "";
	    		first = 1;
	    		keyID = (String)keys.nextElement();
	    		productArray = (Array)aSearchSpaceNameArray.get(keyID);
		    	elements = productArray.elements();
		    	
	    		
	    		while (elements.hasMoreElements())
		    	{
		    		//create the query string
			    	//for each of the element in the props array
			    	if (first == 1)
			    	{
			    		uRLString += "categoryId=" + keyID + "&";
			    		uRLString += "productId=";
			    		first = 0;
			    	}
			    	else
			    	{
			    		uRLString += ";";
			    	}
			    	
			    	uRLString += (String)elements.nextElement();
			    	
			    	//length reached, dispatch job
			    	if (uRLString.length() > getQueryLength())
			    	{
			    		//create a job scheduler
			    		JobScheduler jsch = new JobScheduler(getDbConnection());	
			    		jsch.setMemberId(thePASyncDocument.getMemberId());
			    		jsch.setStoreId(thePASyncDocument.getStoreId());
			    		jsch.setQueryString(uRLString);
			    		jsch.setApplicationType(getApplicationType());
			    		jsch.setStartTime(getStartTime());
			    		jsch.setInterval(getInterval());
			    		jsch.setCommandName(commandStr);
			    		jsch.setJobId(getJobReferenceNumber());
			    		jsch.setJobInstId(getJobInstReferenceNumber());
			    		jsch.scheduleJob();
			    		first = 1;
			        	uRLString = "";	
			    	}
		    	}
		    	
		    	
		    	if (uRLString.length() > 0)
		    	{
		    		JobScheduler jsch = new JobScheduler(getDbConnection());	
		    		jsch.setMemberId(thePASyncDocument.getMemberId());
		    		jsch.setStoreId(thePASyncDocument.getStoreId());
		    		jsch.setQueryString(uRLString);
		    		jsch.setApplicationType(getApplicationType());
		    		jsch.setStartTime(getStartTime());
		    		jsch.setInterval(getInterval());
		    		jsch.setCommandName(commandStr);
		    		jsch.setJobId(getJobReferenceNumber());
		    		jsch.setJobInstId(getJobInstReferenceNumber());
		    		jsch.scheduleJob();
		    	}
	    	}
	 }

	 private void scheduleRemoveAllProducts(Array aProductArray)
	 {
	        new TraceMessage(this.getClass(), "scheduleRemoveAllProducts", "InfoSchedulingRemoveProductsFromAllSearchSpaces",thePropertyFileName);
	        
			//command to schedule
			String commandStr = "RemoveProductsFromAllSearchSpaces";
	        
	        //building the URL query string
	        String uRLString = "";
	    	
	    	Enumeration elements = aProductArray.elements();

	    	//declare first
	    	int first = 1;
	    	//process each product id
	    	while (elements.hasMoreElements())
	    	{
	    		//create the query string
		    	//for each of the element in the props array
		    	if (first == 1)
		    	{
		    		uRLString += "productId=";
		    		first = 0;
		    	}
		    	else
		    	{
		    		uRLString += ";";
		    	}
		    	
		    	uRLString += (String)elements.nextElement();
		    	
		    	//length reached, dispatch job
		    	if (uRLString.length() > getQueryLength())
		    	{
		    		//create a job scheduler
		    		JobScheduler jsch = new JobScheduler(getDbConnection());	
		    		jsch.setMemberId(thePASyncDocument.getMemberId());
		    		jsch.setStoreId(thePASyncDocument.getStoreId());
		    		jsch.setQueryString(uRLString);
		    		jsch.setApplicationType(getApplicationType());
		    		jsch.setStartTime(getStartTime());
		    		jsch.setInterval(getInterval());
		    		jsch.setCommandName(commandStr);
		    		jsch.setJobId(getJobReferenceNumber());
		    		jsch.setJobInstId(getJobInstReferenceNumber());
		    		jsch.scheduleJob();
		    		first = 1;
		        	uRLString = "";	
		    	}
	    	}
	    	
	    	if (uRLString.length() > 0)
	    	{
	    		JobScheduler jsch = new JobScheduler(getDbConnection());	
	    		jsch.setMemberId(thePASyncDocument.getMemberId());
	    		jsch.setStoreId(thePASyncDocument.getStoreId());
	    		jsch.setQueryString(uRLString);
	    		jsch.setApplicationType(getApplicationType());
	    		jsch.setStartTime(getStartTime());
	    		jsch.setInterval(getInterval());
	    		jsch.setCommandName(commandStr);
	    		jsch.setJobId(getJobReferenceNumber());
	    		jsch.setJobInstId(getJobInstReferenceNumber());
	    		jsch.scheduleJob();
	    	}

	 }
	 private void initializeResourceBundles()
	 {
	        //load the custom resourcebundle
	        loadCustomResourceBundle();
	        
	        String PASyncIDPropFile = null;
	        
	        //get the filename that specifies the PASyncID property
	        if (theCustomResourceBundle != null)
	        {
	            // A custom bundle can point at a different property bundle for the ID settings.
	            // Without one, or without the key, the default PASyncID bundle is used.
	            try { PASyncIDPropFile = theCustomResourceBundle.getString("PASyncPropertyFile");}
	            catch (MissingResourceException e) { PASyncIDPropFile = null;}
	        }
	    
	        //preload the resource bundles
	        if (PASyncIDPropFile == null)
	        {
	            theResourceBundle = getResourceBundle("com.ibm.wca.MassLoader.Logging.PASyncID");
	        }
	        else
	        {
	            theResourceBundle = getResourceBundle(PASyncIDPropFile);
	        }
	        
	        
	        // The message bundle is loaded only once. It supplies the display text for the
	        // operation names.
	        if (theMessageBundle == null)
	        {
	            theMessageBundle = getResourceBundle(theMessageBundleName );
	        }
	 }

	 private void initializeSearchSpaceInformation()
	 {
	     //get the search space information from the PASyncDocument
	     PASyncDocumentParser ssi = null;
	     try
	     {
	         ssi = new PASyncDocumentParser(getPASyncDocumentURL());
	     }
	     catch (Exception e)
	     {
	         e.printStackTrace();
	     }
	     
	     thePASyncDocument = ssi.getPASyncDocument();
	   
	     //create the buckets used to store the information gathered from the logger
	     theUpdateBucket = new Array();
	     theRemoveProductsFromAllBucket = new Array();
	     theAddProductsToBucket = new Array();
	     theRemoveProductsFromBucket = new Array();
	     
	     //assign command buckets
	     theCommandBuckets = new HashMap();
	     
	     // These keys must equal the command names returned by the PASyncDocument, or records are
	     // silently dropped in processRecord. They are also the command names the schedule methods
	     // send.
	     theCommandBuckets.add("UpdateSearchSpaces", theUpdateBucket);
	     theCommandBuckets.add("AddProductsToSearchSpace", theAddProductsToBucket);
	     theCommandBuckets.add("RemoveProductsFromSearchSpace", theRemoveProductsFromBucket);
	     theCommandBuckets.add("RemoveProductsFromAllSearchSpaces", theRemoveProductsFromAllBucket);
	 }
	
	 /**
	  * <code>getPASyncDocumentURL</code> retrieves the URL of the PASyncDocument from the resource bundle
	  * @return tbe URL
	  */
	 private String getPASyncDocumentURL()
	 {
	     String retStr = new String();
	     
	     // This returns null when neither bundle defines PASyncDocumentURL.
	     retStr = getIDResourceString("PASyncDocumentURL");
	     return retStr;
	 }

	 /**
	  * <code>getApplicationType</code> retrieves the application type from the resource bundle
	  * @return the application type
	  */
	private String getApplicationType()
	{
	    // The scheduling settings are looked up again on every job. A change in either bundle
	    // between jobs is not expected, because bundles are loaded once.
	    return getIDResourceString("PAScheduledApplicationType");
	}

	/**
	 * <code>getStartTime</code> retrieves the start time from the resource bundle
	 * @return the start time
	 */
	private String getStartTime()
	{
	    return getIDResourceString("PAScheduledStartTime");
	}

	/**
	 * <code>getInterval</code> retrieves the interval from the resource bundle
	 * @return the interval
	 */
	private String getInterval()
	{
	    return getIDResourceString("PAScheduleInterval");
	}
	
    public String getJobReferenceNumber()
    {
        return getIdForTable("schconfig");

    }

    public String getJobInstReferenceNumber()
    {
        return getIdForTable("schstatus");
    }

    public String getIdForTable(String aTableName)
    {
        // The value read is returned and the stored counter is raised by one. For example, a
        // counter of 41 returns "41" and leaves 42 in the table. If anything fails, the return is
        // whatever was read before the failure, possibly null.
        String idString = "select counter from keys where tablename in '" + aTableName +"\'";
        Statement statement = null;
        ResultSet resultSet = null;
        String returnValue = null;
        Integer retInt = null;
        Integer newInt = null;
        String updateString = null;
        try
        {
            statement = createStatement();
            resultSet = statement.executeQuery(idString);
            // Only the first row is used, so exactly one keys row per table name is expected.
            resultSet.next();
            returnValue = resultSet.getString("counter");
            retInt = new Integer(returnValue);
            newInt = new Integer(retInt.intValue() + 1);
            
            updateString = "update keys set counter = " + newInt.toString();
            updateString = updateString + " where tablename in \'";
            updateString = updateString + aTableName;
            updateString = updateString + "\'";
            statement.executeUpdate(updateString);
            statement.close();
            resultSet.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return returnValue;
    }

    /**
     * <code>getMessageResourceString</code> retrieves a message resource string given an attribute name
     * @param aStr - the attribute name
     * @return value of the key
     */
    private String getMessageResourceString(String aStr)
    {
        //declare the return string
        String retStr = null;

        try
        {
            // A missing key is printed and returns null instead of throwing.
            retStr = theMessageBundle.getString(aStr);
        }
        catch (MissingResourceException e)
        {
        	e.printStackTrace();
            retStr = null;
        }

        return retStr;
    }

    /**
     * <code>getIDResourceString</code> retrieves a value with key denoted by the keyStr
     * @param keyStr the key to look for in one of two resource bundles
     * @return the value of the key
     */
    private String getIDResourceString(String keyStr)
    {
        //declare the return string
        String retStr = null;

        //retrieve the value of the key from the custom ID resource bundle
        retStr = getCustomIDResourceString(keyStr);
        
        //if the return string is still null, look in the PASyncID resource bundle
        if (retStr == null) {
            // Values in MassLoadCustomizer.properties take precedence over the ID bundle. Null is
            // returned when neither bundle has the key.
            if (theResourceBundle != null)  {
                try
                {
                    retStr = theResourceBundle.getString(keyStr);
                }
                catch (MissingResourceException e)
                {
                    retStr = null;
                }
            }
        }
       
        return retStr;
    }
    
    /**
     * <code>getCustomIDResourceString</code> retrieves a value of a key given a key
     * This method will only look in the MassLoadCustomizer.properties resource bundle
     * @param keyStr the key to look in the resource bundle for
     * @return the value of key
     */
    private String getCustomIDResourceString(String keyStr)
    {
        //declare the return string
        String retStr = null;

        //if the return string is null, look in the custom resource bundle
        if (retStr == null && theCustomResourceBundle != null) {
            try
            {
                retStr = theCustomResourceBundle.getString(keyStr);
            }
            catch (MissingResourceException e)
            {
                retStr = null;
            }
        }
     
        return retStr;
    }
    
    /**
     * <code>loadCustomResourceBundle</code> attempts to load the resource bundle
     * MassLoadCustomizer
     */
    private void loadCustomResourceBundle()
    {
        if (theCustomResourceBundle == null)
        {
            FileInputStream fis = null;
            
            try
            {
                // The path is relative, so the file is looked for in the current working
                // directory. If it is missing, theCustomResourceBundle stays null and every lookup
                // falls back to the ID bundle.
                fis = new FileInputStream("MassLoadCustomizer.properties");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                fis = null;
            }

            if (fis != null)
            {
                try
                {
                    // The stream is closed only after the bundle has read it completely.
                    theCustomResourceBundle = new PropertyResourceBundle(fis);
                    fis.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }    

    /**
     * <code>getResourceBundle</code> retrieves a resource bundle given a bundle name
     * @param bundleName - the name of the bundle to load
     * @return the ResourceBundle, null otherwise
     */
    private ResourceBundle getResourceBundle(String bundleName)
    {  
        //declare a ResourceBundle
        ResourceBundle retBundle = null;

        // A missing bundle returns null instead of throwing, and callers check for null before
        // use.
        try
        {
            //retrieve the ResourceBundle with the specified bundleName
            retBundle = ResourceBundle.getBundle(bundleName);
        }
        catch (MissingResourceException e)
        {
            retBundle = null;
        }

        return retBundle;
    }

    /**
     * <code>getDbConnection</code> retrieves the database connection for this given thread
     * @return DbConnection specified by the passed in operator
     */
    private DbConnection getDbConnection()
    {
        return theConnection;
    }

    /**
     * <code>getQueryLength</code> retrieves and computes the query length of the URLString of a scheduled job
     * @return the query length
     */
    private int getQueryLength()
    {
    	//get the query length if its not already set
    	if (theQueryLength == 0)
    	{
        	//get the query string from resource String
        	String queryString = getIDResourceString("PAScheduleQueryLength");
        	
        	// The length is read and clamped only while theQueryLength is still 0. The clamp never
        	// leaves it at 0, so the property is looked up at most once. A missing key gives 10
        	// and a value of 2000 gives 900. A value that is not a number throws
        	// NumberFormatException from the Integer constructor.
        	if (queryString != null)
        		theQueryLength = new Integer(queryString.trim()).intValue();
    		
    		//keep the query length between 10 and 900
        	if (theQueryLength < 10)
        		theQueryLength = 10;
        	
        	if (theQueryLength > 900)
        		theQueryLength = 900;
    		
    	}
    	//return the query length
    	return theQueryLength;
    	
    }    
 
}
