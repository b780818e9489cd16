// Plain stand-in for com.ibm.as400.access.AS400SecurityException: the host refused the user.
package com.ibm.as400.access;

public class AS400SecurityException extends Exception
{
  public AS400SecurityException(String aMessage) {
    super(aMessage);
  }
}
