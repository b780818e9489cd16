// Stand-in for IBM JLog's com.ibm.logging.MessageLogger (not to be had): msg formats the key's
// text from the named resource bundle with MessageFormat and prints one line with the
// severity, class and method on the stream it was made with.
package com.ibm.logging;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageLogger implements ILogger
{
  private final PrintStream theStream;

  public MessageLogger(PrintStream aStream) {
    theStream = aStream;
  }

  public void msg(long aType, Object aClass, String aMethod, String aKey, String aBundleName, Object[] aArgs) {
    String text;
    try {
      text = MessageFormat.format(ResourceBundle.getBundle(aBundleName).getString(aKey), aArgs);
    }
    catch (MissingResourceException e) {
      text = aKey + " " + java.util.Arrays.toString(aArgs);
    }
    String name = aClass instanceof Class ? ((Class)aClass).getName() : String.valueOf(aClass);
    theStream.println(severity(aType) + " " + name + "." + aMethod + ": " + text);
  }

  public void close() {
    theStream.flush();
    if (theStream != System.out && theStream != System.err)
      theStream.close();
  }

  private static String severity(long aType) {
    if (aType == 1L) return "INFO ";
    if (aType == 2L) return "WARN ";
    if (aType == 4L) return "ERROR";
    if (aType == 16384L) return "TRACE";
    return "MSG  ";
  }
}
