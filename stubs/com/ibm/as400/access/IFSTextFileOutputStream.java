// Plain stand-in for com.ibm.as400.access.IFSTextFileOutputStream: text written to an IFS
// stream file of the host goes to a local file, as UTF-8 whatever the CCSID.
package com.ibm.as400.access;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class IFSTextFileOutputStream
{
  private final String thePath;
  private final Writer theWriter;

  public IFSTextFileOutputStream(AS400 aSystem, String aName, int aCcsid) throws AS400SecurityException, IOException {
    thePath = aName;
    theWriter = new OutputStreamWriter(new FileOutputStream(aName), StandardCharsets.UTF_8);
  }

  public void write(String aText) throws IOException {
    theWriter.write(aText);
  }

  public void flush() throws IOException {
    theWriter.flush();
  }

  public void close() throws IOException {
    theWriter.close();
  }

  public String getPath() {
    return thePath;
  }
}
