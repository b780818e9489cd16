package com.ibm.wca.MassLoader.Logging;

/** 
 * This class is an informational Object that is queued to the Logger.
 *
 **/
public class ProgressMessage extends LogEntity {

  public ProgressMessage(Class classOfIssuer, String methodName, String bundleName, String resourceID) {
    super(classOfIssuer, methodName, bundleName, resourceID);	
    Logger.queue(this);
  }

  public ProgressMessage(Class classOfIssuer, String methodName, String bundleName, String resourceID, Object arguments[]) {
    super(classOfIssuer, methodName, bundleName, resourceID, arguments);	
    Logger.queue(this);
  }

  ProgressMessage() { super(); }

}
