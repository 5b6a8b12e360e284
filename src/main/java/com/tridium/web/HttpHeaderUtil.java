package com.tridium.web;

import java.nio.charset.StandardCharsets;

/**
 * Static methods for building HTTP header values.
 */
public final class HttpHeaderUtil
{
  private HttpHeaderUtil() {}

  /**
   * Make a Content-Disposition header value that names a file, e.g.
   * {@code attachment; filename="x.csv"; filename*=UTF-8''x.csv}.
   * <p>
   * The {@code filename} parameter is a plain ASCII fallback for old
   * clients: characters that are not printable ASCII, quotes and
   * backslashes are replaced with '_'. The {@code filename*} parameter
   * (RFC 5987/6266) carries the exact name, UTF-8 and percent-encoded.
   *
   * @param fileName the name of the file.
   * @param attachment true to have the browser download the file,
   *                   false to have it shown inline.
   * @return the header value.
   */
  public static String getContentDispositionFileName(String fileName, boolean attachment)
  {
    if (fileName == null)
    {
      fileName = "";
    }

    StringBuilder value = new StringBuilder(attachment ? "attachment" : "inline");
    value.append("; filename=\"").append(toAsciiFallback(fileName)).append('"');
    value.append("; filename*=UTF-8''").append(encodeExtValue(fileName));
    return value.toString();
  }

  private static String toAsciiFallback(String fileName)
  {
    StringBuilder s = new StringBuilder(fileName.length());
    for (int i = 0; i < fileName.length(); )
    {
      int cp = fileName.codePointAt(i);
      i += Character.charCount(cp);
      if (cp < 0x20 || cp > 0x7e || cp == '"' || cp == '\\')
      {
        s.append('_');
      }
      else
      {
        s.append((char)cp);
      }
    }
    return s.toString();
  }

  // RFC 5987 ext-value: attr-chars as they are, all other UTF-8 bytes as %XX
  private static String encodeExtValue(String fileName)
  {
    StringBuilder s = new StringBuilder();
    for (byte b : fileName.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xff;
      if (isAttrChar(c))
      {
        s.append((char)c);
      }
      else
      {
        s.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0f]);
      }
    }
    return s.toString();
  }

  private static boolean isAttrChar(int c)
  {
    return (c >= 'a' && c <= 'z') ||
           (c >= 'A' && c <= 'Z') ||
           (c >= '0' && c <= '9') ||
           ATTR_PUNCTUATION.indexOf(c) >= 0;
  }

  private static final String ATTR_PUNCTUATION = "!#$&+-.^_`|~";
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
}
