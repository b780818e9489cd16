// Stand-in for IBM JLog's com.ibm.logging.ILogger (not to be had): the one call MassLoader makes.
package com.ibm.logging;

public interface ILogger
{
  void msg(long aType, Object aClass, String aMethod, String aKey, String aBundleName, Object[] aArgs);
}
