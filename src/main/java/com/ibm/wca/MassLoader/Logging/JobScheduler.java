/*
 * Writes a scheduled job into two database tables over one DbConnection. Callers fill the job's
 * fields through the setters and then call scheduleJob. scheduleJob prints the fields, inserts a
 * schconfig row, then inserts a schstatus row whose scsjobnbr is the same job id, and commits both
 * together. On any failure it rolls the connection back. The private inserts bind their values by
 * position through insertStatement, which rethrows errors so that scheduleJob sees them.
 */
package com.ibm.wca.MassLoader.Logging;

import com.ibm.wca.MassLoader.DbConnection;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;

public class JobScheduler
{

	/**
	 * Every statement, the commit and the rollback are reached through getConnection on this
	 * object.
	 */
	private DbConnection theDbConnection = null;
	private String theMemberId = null;
	private String theStoreId = null;
	private String theCommandName = null;
	private String theQueryString = null;
	private String theApplicationType = null;
	private String theStartTime = null;
	private String theInterval = null;
	private String theJobId = null;
	private String theJobInstId = null;
	private int    theAttemptsLeft = 0;
	private int    theSequence = 0; 

    public JobScheduler(final DbConnection theConnect)
	{
		theDbConnection = theConnect;
    }

    public void setMemberId(String memberId)
    {
		theMemberId = memberId;
    }
    
    public void setStoreId(String storeId)
    {
		theStoreId = storeId;
    }
    
    public void setQueryString(String queryString)
    {
		theQueryString = queryString;
	}
    
    /**
     * A null argument is replaced by "default". If this setter is never called, the field stays
     * null and is bound as an SQL null.
     */
    public void setApplicationType(String theType)
    {
	    if ( theType != null )
	    {
		   theApplicationType = theType;
	    }
	    else
	    {
		   theApplicationType = "default";
	    }
	}
	
    public void setStartTime(final String startTime) {
		theStartTime = startTime;
	}

	public void setInterval(String interval)
	{
		theInterval = interval;
	}
	
	public void setCommandName( final String commandName )
	{
		theCommandName = commandName;
	}
	
	public void setJobId( final String jobId )
	{
		theJobId = jobId;
	}
	
	public void setJobInstId( final String jobInstId )
	{
		theJobInstId = jobInstId;
	}
	
	// Answers false, with nothing of the job stored, where an insert or the commit failed.
	public boolean scheduleJob()
	{
		System.out.println( "------------------------------------------------------------");
		System.out.println( "MemberId: " + theMemberId );		
		System.out.println( "StoreId: " + theStoreId );		
		System.out.println( "JobId: " + theJobId );		
		System.out.println( "JobInstId: " + theJobInstId );
		System.out.println( "CommandName: " + theCommandName );
		System.out.println( "QueryString: " + theQueryString );
        System.out.println( "ApplicationType: " + theApplicationType );
		System.out.println( "StartTime: " + theStartTime );
		System.out.println( "Interval: " + theInterval );
		System.out.println( "Sequence: " + theSequence );
		System.out.println( "AttempsLeft: " + theAttemptsLeft );
		System.out.println( "------------------------------------------------------------");
		// The order matters: createJob writes the job id that the schstatus row also carries, and
		// commit runs only after both inserts succeed.
		try
		{
			createJob();
			createJobInstance();
			commit();
		}
		catch( Exception e )
		{
			// The rollback discards whichever insert already ran. If the rollback itself fails,
			// that is only printed, and false is still returned.
			try
			{
				theDbConnection.getConnection().rollback();
			}
			catch( Exception r )
			{
				r.printStackTrace();
			}
			return false;
		}
		return true;
	}	

    private void createJob() throws Exception
    {
		// Priority is fixed at 5 in the SQL. The seven placeholders take, in order, the job id,
		// member id, application type, command name, query string, start time and interval.
		String command = "insert into schconfig ";		
		command += "(sccjobrefnum,member_id,sccapptype,sccpathinfo,sccquery,sccstart,sccinterval,sccpriority)";
		command += " values ";
		command += "(?,?,?,?,?,?,?,5)";

		System.out.println( "CreateJobCommand: " + command );
		insertStatement(command, new Object[] { theJobId, theMemberId, theApplicationType,
		                                        theCommandName, theQueryString,
		                                        theStartTime, theInterval });
	}
	
	private void createJobInstance() throws Exception
	{
		String command = "insert into schstatus ";		
		command += "(scsinstrefnum,scsjobnbr,scsstate,scsprefstart,scsattleft,scssequence)";
		command += " values ";
		// The state is a literal in the SQL. The placeholders take the instance id, the job id,
		// the start time as the preferred start, the attempts left and the sequence, with the last
		// two boxed as Integers.
		command += "(?,?,'I',?,?,?)";
		
		System.out.println( "CreateJobInstCommand: " + command );
		insertStatement(command, new Object[] { theJobInstId, theJobId, theStartTime,
		                                        new Integer(theAttemptsLeft),
		                                        new Integer(theSequence) });
	}
	
	private void insertStatement(final String theSql, final Object[] theValues) throws Exception
	{
		PreparedStatement theStmt = null;
		try
		{
			theStmt = theDbConnection.getConnection().prepareStatement(theSql);
			// JDBC parameters are 1-based, hence i + 1. A null value is bound explicitly as a
			// VARCHAR null instead of being passed to setObject.
			for( int i = 0; i < theValues.length; i++ )
			{
				if ( theValues[i] == null )
				{
					theStmt.setNull(i + 1, Types.VARCHAR);
				}
				else
				{
					theStmt.setObject(i + 1, theValues[i]);
				}
			}
			theStmt.executeUpdate();
		}
		catch( Exception e )
		{
			// The exception is printed and rethrown so that scheduleJob can roll back. The finally
			// block closes the statement on both paths.
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if ( theStmt != null )
				theStmt.close();
		}
	}
	
	private void insertStatement(final String theSql)
	{
		try
		{
			Statement theStmt = createStatement();			
			theStmt.executeUpdate(theSql);
			theStmt.close();			
		}
		catch( Exception e )
		{
			e.printStackTrace();	
		}
	}
	
	private Statement createStatement()
	{
      Statement theStmt = null;
      try
      {
	    theStmt = theDbConnection.getConnection().createStatement();
      }
      catch( Exception e )
      {
	    e.printStackTrace();
      }
		
      return theStmt;
	}
	
	private void commit() throws Exception
	{
		try
		{
			// A failed commit is rethrown into scheduleJob, which then attempts a rollback.
			theDbConnection.getConnection().commit();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw e;
		}
	}	

}
