// Stand-in for the Niagara runtime's com.tridium.net.HttpUtil: URL encoding that keeps ORDs readable.
package com.tridium.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class HttpUtil
{
  private HttpUtil() { }

  /**
   * Percent-encode (UTF-8) everything but letters, digits and -_.~!$'()*,;:@/?=|^
   * (so '&', '+', '#', '%', space, quotes, brackets and non-ASCII are encoded).
   */
  public static String encodeUrl(String s)
  {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SAFE.indexOf(c) >= 0)
        sb.append((char)c);
      else
        sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
    }
    return sb.toString();
  }

  /**
   * Decode %xx (UTF-8) and '+' (a space); a '%' not followed by two hex digits stays as it is.
   */
  public static String decodeUrl(String s)
  {
    StringBuilder sb = new StringBuilder(s.length());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      int hi = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
      int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
      if (lo >= 0)
      {
        bytes.write((hi << 4) | lo);
        i += 2;
        continue;
      }
      sb.append(bytes.toString(StandardCharsets.UTF_8)).append(c == '+' ? ' ' : c);
      bytes.reset();
    }
    return sb.append(bytes.toString(StandardCharsets.UTF_8)).toString();
  }

  private static final String SAFE = "-_.~!$'()*,;:@/?=|^";
  private static final String HEX = "0123456789ABCDEF";
}
