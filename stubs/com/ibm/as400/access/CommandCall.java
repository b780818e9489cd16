// Plain stand-in for com.ibm.as400.access.CommandCall: runs nothing on any host; it prints
// the CL command it is given and reports success with an empty message list.
package com.ibm.as400.access;

public class CommandCall
{
  public CommandCall(AS400 aSystem) {
  }

  public boolean run(String aCommand) {
    System.out.println("CL: " + aCommand);
    return true;
  }

  public AS400Message[] getMessageList() {
    return new AS400Message[0];
  }
}
