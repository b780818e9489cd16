// Stand-in for com.ibm.wcm.common.Debug (WebSphere Commerce common code, not to be had):
// prints the developer's debug line on standard error.
package com.ibm.wcm.common;

public class Debug
{
  public static void print(String aText) {
    System.err.println(aText);
  }
}
