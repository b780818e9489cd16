package com.ibm.wca.MassLoader.Logging;

import com.ibm.wca.MassLoader.Events.Record;

/** 
 *
 * A LogEntity that represents an operation (none, insert, update or delete)
 * performed on a Record. It is queued to the Logger on construction.
 *
 **/
public class RecordMessage extends LogEntity {
  //--------------------------------Fields--------------------

  private Record theRecord = null;
  private int theRecordOperationType = RECORD_NOOP;

  //------------------------------Constructors----------------

  public RecordMessage (Record record, int operation)  {
    setRecord(record);
    // Codes outside RECORD_NOOP to RECORD_DELETED are dropped silently, which leaves the type as
    // RECORD_NOOP.
    setRecordOprationType(operation);
    // The message is queued only after its record and type are set, so the Logger receives a fully
    // populated message. A null record is accepted.
    Logger.queue(this);
  }
  //------------------------------Mutators--------------------

  private void setRecord(Record record) {
    theRecord = record;
  }

  private void setRecordOprationType(int operationType) {
    switch (operationType) {
      case RECORD_NOOP:
      case RECORD_INSERTED:
      case RECORD_UPDATED:
      case RECORD_DELETED:
        theRecordOperationType = operationType;
        break;
      default :
        break;
    }
  }

  //------------------------------Accessors-------------------

  public Record getRecord() {
    return theRecord;
  }

  public int getOperationType() {
    return theRecordOperationType;
  }



   // Constants

  public final static int RECORD_NOOP = 0;
  public final static int RECORD_INSERTED = 1;
  public final static int RECORD_UPDATED = 2;
  public final static int RECORD_DELETED = 3;
}
