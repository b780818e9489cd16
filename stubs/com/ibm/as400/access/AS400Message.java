// Plain stand-in for com.ibm.as400.access.AS400Message: a message the AS/400 host returned.
package com.ibm.as400.access;

public class AS400Message
{
  private final String theID;
  private final String theText;

  public AS400Message(String aID, String aText) {
    theID = aID;
    theText = aText;
  }

  public String getID() {
    return theID;
  }

  public String getText() {
    return theText;
  }
}
