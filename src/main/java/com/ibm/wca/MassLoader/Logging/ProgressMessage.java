package com.ibm.wca.MassLoader.Logging;

/** 
 * This class is an informational Object that is queued to the Logger.
 *
 **/
public class ProgressMessage extends LogEntity {

  /**
   * Construction queues the message to the Logger at once; no separate logging call is needed.
   */
  public ProgressMessage(Class classOfIssuer, String methodName, String resourceID, String bundleName) {
    super(classOfIssuer, methodName, resourceID, bundleName);	
    Logger.queue(this);
  }

  public ProgressMessage(Class classOfIssuer, String methodName, String resourceID, String bundleName, Object arguments[]) {
    super(classOfIssuer, methodName, resourceID, bundleName, arguments);	
    Logger.queue(this);
  }

  /**
   * This no-argument constructor does not queue anything.
   */
  ProgressMessage() { super(); }

}
