// Stand-in for IBM JLog's com.ibm.logging.TraceLogger (not to be had): writes trace lines
// the way the MessageLogger stand-in writes messages.
package com.ibm.logging;

import java.io.PrintStream;

public class TraceLogger extends MessageLogger
{
  public TraceLogger(PrintStream aStream) {
    super(aStream);
  }
}
