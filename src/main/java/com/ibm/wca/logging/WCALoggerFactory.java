package com.ibm.wca.logging;

import com.ibm.logging.ILogger;
import com.ibm.logging.MessageLogger;
import com.ibm.logging.TraceLogger;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Gives the loggers of a component: its messages (INFO, WARN, ERROR)
 * go to standard output, its traces to the file <name>.trace in the
 * working directory.
 */
public class WCALoggerFactory
{
  public static MessageLogger getMessageLoggerInstance(String aName) {
    return new MessageLogger(System.out);
  }

  public static TraceLogger getTraceLoggerInstance(String aName) throws Exception {
    return new TraceLogger(new PrintStream(new FileOutputStream(aName + ".trace"), true, "UTF-8"));
  }

  public static void stopLogger(ILogger aLogger) {
    ((MessageLogger)aLogger).close();
  }
}
