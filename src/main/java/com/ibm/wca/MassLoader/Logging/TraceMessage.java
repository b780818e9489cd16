package com.ibm.wca.MassLoader.Logging;

/** 
 *
 * This class is a fine-granular informational Object that is queued to the Logger.
 *
 **/


public class TraceMessage extends LogEntity {

  /**
   * Construction queues the message to the Logger at once; no separate logging call is needed.
   */
  public TraceMessage(Class classOfIssuer, String methodName, String resourceID, String bundleName) {
    super(classOfIssuer, methodName, resourceID, bundleName);	
    Logger.queue(this);
  }

  public TraceMessage(Class classOfIssuer, String methodName, String resourceID, String bundleName, Object arguments[]) {
    super(classOfIssuer, methodName, resourceID, bundleName, arguments);	
    Logger.queue(this);
  }

  /**
   * This no-argument constructor does not queue anything.
   */
  TraceMessage() { super(); }
}
