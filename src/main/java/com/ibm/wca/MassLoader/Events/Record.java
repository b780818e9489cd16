/*
 * A named record that holds its RecordAttributes and a flag guessing whether it will be an insert
 * or an update. The flag starts as insert, and the two setters switch it.
 */
package com.ibm.wca.MassLoader.Events;

/************************************************************************
 * Record
 *
 */
public class Record
{
	String	theRecordName     = null ;
	RecordAttributes theAttributes = null ;
        /**
         * True means probable insert.
         */
        boolean theInsertIndicatedFlag ;

public Record(String aName, RecordAttributes someAttributes)
{
	theRecordName = aName ;
	theAttributes = someAttributes ;
        theInsertIndicatedFlag = true ;
}
	public String getName()
	{
		return theRecordName ;
	}
	public RecordAttributes getAttributes()
	{
		return theAttributes ;
	}
        public void setProbableUpdate()
        {
            theInsertIndicatedFlag = false ;
        }
        public void setProbableInsert()
        {
            theInsertIndicatedFlag = true ;
        }
        public boolean isProbableInsert()
        {
            return theInsertIndicatedFlag ;
        }


}
