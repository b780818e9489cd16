package com.ibm.wca.MassLoader.Logging;

/** 
 * This class represents a LogAble Object that contains a warning message.
 *
 **/
public class WarnMessage extends LogMessage {
 
  public WarnMessage(Class classOfIssuer, String methodName, String bundleName, String resourceID) {
    super(classOfIssuer, methodName, bundleName, resourceID);	
  }

  public WarnMessage(Class classOfIssuer, String methodName, String bundleName, String resourceID, Object arguments[]) {
    super(classOfIssuer, methodName, bundleName, resourceID, arguments);	
  }

  WarnMessage() { super(); }

}
