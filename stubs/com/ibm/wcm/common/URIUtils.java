// Stand-in for com.ibm.wcm.common.URIUtils (WebSphere Commerce common code, not to be had):
// expandSystemId turns a path into an absolute file: URI and leaves a URI as it is.
package com.ibm.wcm.common;

import java.io.File;

public class URIUtils
{
  public static String expandSystemId(String aSystemId) {
    if (aSystemId.matches("[A-Za-z][A-Za-z0-9+.-]+:.*"))
      return aSystemId;
    return new File(aSystemId).getAbsoluteFile().toURI().toString();
  }
}
