package com.ibm.wca.MassLoader.Events;

/***********************************************************************
 *<p>
 * JDBCFormattedRecordEvent - Event that carries the JDBC insert, update
 * and delete strings for a record.
 *
 * @see com.ibm.wca.MassLoader.Events.MassLoaderEvent;
 */
public class JDBCFormattedRecordEvent extends RecordEvent
{
    private String      theJDBCInsert = null ;

    private String      theJDBCUpdate = null ;

    private String      theJDBCDelete = null ;

    private int         thePassCount = 0 ;

    /**
     * This is the record the constructor contract names for use when the insert, update or delete
     * fails. setSelectRecord can replace it.
     */
    private Record      theSelectRecord = null ;


/**.......................................................................
 * JDBCFormattedRecordEvent - constructor.
 *
 * @param source is the object that fired the event.
 * @param aRecord is the Record that was used to generate the insert/update/delete.
 * @param aSelectRecord is the Record to use if any errors occur with the Insert/Update/Delete.
 * @param aJDBCInsert is the insert string.
 * @param aJDBCUpdate is the update string.
 * @param aJDBCDelete is the delete string.
 */
public JDBCFormattedRecordEvent(Object source, Record aRecord, Record aSelectRecord,
                                String aJDBCInsert, String aJDBCUpdate, String aJDBCDelete)
{
    // The main record goes into the base record array. The select record is kept apart and is
    // never added to that array.
    super(source,aRecord);

    theSelectRecord = aSelectRecord ;
    
    theJDBCInsert = aJDBCInsert;

    theJDBCUpdate = aJDBCUpdate ;

    theJDBCDelete = aJDBCDelete ;

}

/**********************************************************************
 * getInsertString returns an string of the insert string to be used for
 * a record.
 *
 * @return returns insert string.
 */
public String getInsertString()
{
	return theJDBCInsert;
}

/**********************************************************************
 * getUpdateString returns an string of the update string to be used for
 * a record.
 *
 * @return returns update string.
 */
public String getUpdateString()
{
	return theJDBCUpdate;
}

/**********************************************************************
 * getDeleteString returns an string of the delete string to be used for
 * a record.
 *
 * @return returns delete string.
 */
public String getDeleteString()
{
	return theJDBCDelete;
}

       /**
        * Adds one and returns the new total, so the first call returns 1 and the second returns 2.
        * Each event keeps its own count.
        */
       public int updatePassCount()
       {
           ++thePassCount ;

           return thePassCount ;
       }


        /**
         * Sets the selectRecord.
         * @param aSelectRecord The selectRecord to set
         */
        public void setSelectRecord(Record aSelectRecord)
        {
            // Replaces the record given at construction. A null value is stored as given.
            theSelectRecord = aSelectRecord;
        }

        public Record   getSelectRecord()
        {
            return theSelectRecord ;
        }

}
