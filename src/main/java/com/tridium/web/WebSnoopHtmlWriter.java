package com.tridium.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.servlet.http.HttpServletRequest;

/**
 * WebSnoopHtmlWriter copies HTML and CSS text to the browser, turning the
 * ORDs it links to into URIs of this web server: ORDs in {@code href=""}
 * and {@code src=""} attributes and in CSS {@code url(...)}, written
 * either as an ORD of a Niagara space (e.g. {@code module://web/rc/x.css},
 * {@code file:^images/y.png}, {@code station:|slot:/Drivers}) or prefixed
 * with {@code ord?}. Everything else is copied as it is.
 */
public final class WebSnoopHtmlWriter
{
  private WebSnoopHtmlWriter() {}

  /**
   * Copy the UTF-8 text of the input to the output, with the ORDs it
   * links to made into URIs relative to the target for the request.
   */
  public static void pipe(OrdTarget target, HttpServletRequest req, InputStream in, Writer out)
    throws Exception
  {
    String text = readFully(in);

    Matcher m = LINK.matcher(text);
    int last = 0;
    while (m.find())
    {
      String group = valueGroup(m);
      int start = m.start(group);
      int end = m.end(group);

      String uri = toUri(target, req, text.substring(start, end));
      if (uri != null)
      {
        out.write(text, last, start - last);
        out.write(escape(uri));
        last = end;
      }
    }
    out.write(text, last, text.length() - last);
    out.flush();
  }

  // The URI for a link value that is an ORD, or null when it is not one.
  private static String toUri(OrdTarget target, HttpServletRequest req, String value)
  {
    String ord = value.trim();
    if (ord.startsWith(ORD_PREFIX))
    {
      ord = ord.substring(ORD_PREFIX.length());
    }
    else if (!SPACE_ORD.matcher(ord).lookingAt())
    {
      return null;
    }

    if (ord.isEmpty())
    {
      return null;
    }

    try
    {
      return WebUtil.toUri(target, req, BOrd.make(ord));
    }
    catch (RuntimeException e)
    {
      LOG.log(Level.FINE, "Not an ord, copied as it is: " + value, e);
      return null;
    }
  }

  // The name of the group that matched the link value.
  private static String valueGroup(Matcher m)
  {
    if (m.group(DOUBLE_QUOTED) != null)
    {
      return DOUBLE_QUOTED;
    }
    if (m.group(SINGLE_QUOTED) != null)
    {
      return SINGLE_QUOTED;
    }
    return URL_VALUE;
  }

  // The URI must not end the quoted value (or the url(...)) it is written in.
  private static String escape(String uri)
  {
    StringBuilder s = new StringBuilder(uri.length());
    for (int i = 0; i < uri.length(); i++)
    {
      char c = uri.charAt(i);
      if (c == '"' || c == '\'' || c == '<' || c == '>' || c == '(' || c == ')' || Character.isWhitespace(c))
      {
        s.append('%').append(String.format("%02X", (int)c));
      }
      else
      {
        s.append(c);
      }
    }
    return s.toString();
  }

  private static String readFully(InputStream in)
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    char[] buf = new char[8192];
    int n;
    while ((n = reader.read(buf)) > 0)
    {
      s.append(buf, 0, n);
    }
    return s.toString();
  }

  private static final String ORD_PREFIX = "ord?";

  // ORDs that start with a space (or host) of the station
  private static final Pattern SPACE_ORD =
    Pattern.compile("(module://|file:\\^|station:\\||slot:/|local:\\||spy:/)");

  private static final String DOUBLE_QUOTED = "dq";
  private static final String SINGLE_QUOTED = "sq";
  private static final String URL_VALUE = "uv";

  // href="..." / src='...' attributes, and url(...) / url("...") in CSS
  private static final Pattern LINK = Pattern.compile(
    "\\b(?:href|src)\\s*=\\s*(?:\"(?<dq>[^\"]*)\"|'(?<sq>[^']*)')" +
    "|\\burl\\(\\s*[\"']?(?<uv>[^\"')]*)[\"']?\\s*\\)",
    Pattern.CASE_INSENSITIVE);

  private static final Logger LOG = Logger.getLogger("web");
}
