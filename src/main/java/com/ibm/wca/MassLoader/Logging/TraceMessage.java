package com.ibm.wca.MassLoader.Logging;

/** 
 *
 * This class is a fine-granular informational Object that is queued to the Logger.
 *
 **/


public class TraceMessage extends LogEntity {

  public TraceMessage(Class classOfIssuer, String methodName, String bundleName, String resourceID) {
    super(classOfIssuer, methodName, bundleName, resourceID);	
    Logger.queue(this);
  }

  public TraceMessage(Class classOfIssuer, String methodName, String bundleName, String resourceID, Object arguments[]) {
    super(classOfIssuer, methodName, bundleName, resourceID, arguments);	
    Logger.queue(this);
  }

  TraceMessage() { super(); }
}
