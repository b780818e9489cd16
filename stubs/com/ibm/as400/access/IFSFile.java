// Plain stand-in for com.ibm.as400.access.IFSFile: an IFS path of the host becomes a local file.
package com.ibm.as400.access;

import java.io.File;

public class IFSFile
{
  private final File theFile;

  public IFSFile(AS400 aSystem, String aPath) {
    theFile = new File(aPath);
  }

  public boolean exists() {
    return theFile.exists();
  }

  public boolean mkdirs() {
    return theFile.mkdirs();
  }

  public String getAbsolutePath() {
    return theFile.getAbsolutePath();
  }
}
