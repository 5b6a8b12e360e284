// Stand-in for the Niagara runtime's com.tridium.util.ThrowableUtil: stack traces as text.
package com.tridium.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil
{
  private ThrowableUtil() { }

  public static String dumpToString(Throwable t)
  {
    StringWriter sw = new StringWriter();
    try (PrintWriter pw = new PrintWriter(sw))
    {
      t.printStackTrace(pw);
    }
    return sw.toString();
  }
}
