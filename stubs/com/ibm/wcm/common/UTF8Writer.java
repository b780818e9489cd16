// Stand-in for com.ibm.wcm.common.UTF8Writer (WebSphere Commerce common code, not to be had):
// write(String) writes the text as UTF-8, write(int) one raw byte.
package com.ibm.wcm.common;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class UTF8Writer
{
  private final OutputStream theStream;

  public UTF8Writer(OutputStream aStream) {
    theStream = new BufferedOutputStream(aStream);
  }

  public void write(String aText) throws IOException {
    theStream.write(aText.getBytes(StandardCharsets.UTF_8));
  }

  public void write(int aByte) throws IOException {
    theStream.write(aByte);
  }

  public void flush() throws IOException {
    theStream.flush();
  }

  public void close() throws IOException {
    theStream.close();
  }
}
