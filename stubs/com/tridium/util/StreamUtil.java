// Stand-in for the Niagara runtime's com.tridium.util.StreamUtil: stream helpers.
package com.tridium.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtil
{
  private StreamUtil() { }

  /** The rest of the stream as UTF-8 text. */
  public static String readFully(InputStream in) throws IOException
  {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }
}
