package com.ibm.wca.MassLoader.Logging;

/** 
 * This class represents a LogAble Object that contains a warning message.
 *
 **/
public class WarnMessage extends LogMessage {
 
  /**
   * Unlike ProgressMessage and TraceMessage, these constructors make no Logger.queue call of their
   * own.
   */
  public WarnMessage(Class classOfIssuer, String methodName, String resourceID, String bundleName) {
    super(classOfIssuer, methodName, resourceID, bundleName);	
  }

  public WarnMessage(Class classOfIssuer, String methodName, String resourceID, String bundleName, Object arguments[]) {
    super(classOfIssuer, methodName, resourceID, bundleName, arguments);	
  }

  WarnMessage() { super(); }

}
