// Plain stand-in for the AS/400 host of IBM's Toolbox for Java (com.ibm.as400.access.AS400):
// no host is reached; it only lets ISeriesWriter run. It reports release V5R4.
package com.ibm.as400.access;

public class AS400
{
  public AS400(String aSystem, String aUserId, String aPassword) {
  }

  public int getVersion() {
    return 5;
  }

  public int getRelease() {
    return 4;
  }
}
