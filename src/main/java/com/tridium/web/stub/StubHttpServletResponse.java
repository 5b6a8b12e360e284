/*
 * Records what servlet code does to a response so it can be read back afterwards: headers go into
 * a case-insensitive map of value lists, and body bytes go into an in-memory buffer. sendError,
 * sendRedirect and flushBuffer set a committed flag. After that, sendError, sendRedirect,
 * resetBuffer and reset throw IllegalStateException. The body is written through either
 * getOutputStream or getWriter, but not both. The writer's charset is fixed when it is created, so
 * the encoding must be set before the first getWriter call.
 */
package com.tridium.web.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * StubHttpServletResponse is a response that is not sent to a client: it
 * keeps the status and the headers it is given so that they can be read
 * back (getStatus, getHeader, getHeaders, getHeaderNames, containsHeader).
 *
 * Everything else has an inert default: cookies are dropped, and what is
 * written to the body is held in memory and never sent.
 */
public class StubHttpServletResponse
  implements HttpServletResponse
{

////////////////////////////////////////////////////////////////
// Headers
////////////////////////////////////////////////////////////////

  @Override
  public boolean containsHeader(String name)
  {
    return headers.containsKey(name);
  }

  @Override
  public void setHeader(String name, String value)
  {
    // A null name is ignored and nothing is stored.
    if (name == null)
    {
      return;
    }
    // A null value removes every value of the header.
    if (value == null)
    {
      headers.remove(name);
      return;
    }
    List<String> values = new ArrayList<>();
    values.add(value);
    headers.put(name, values);
  }

  @Override
  public void addHeader(String name, String value)
  {
    if (name == null || value == null)
    {
      return;
    }
    // Appends to any existing values, creating the list on the first add.
    headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
  }

  @Override
  public void setDateHeader(String name, long date)
  {
    // Dates are formatted in GMT. For example, 0 becomes "Thu, 01 Jan 1970 00:00:00 GMT".
    setHeader(name, formatDate(date));
  }

  @Override
  public void addDateHeader(String name, long date)
  {
    addHeader(name, formatDate(date));
  }

  @Override
  public void setIntHeader(String name, int value)
  {
    setHeader(name, Integer.toString(value));
  }

  @Override
  public void addIntHeader(String name, int value)
  {
    addHeader(name, Integer.toString(value));
  }

  @Override
  public String getHeader(String name)
  {
    List<String> values = headers.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Collection<String> getHeaders(String name)
  {
    List<String> values = headers.get(name);
    // Returns a copy, or an empty collection when the header is absent.
    return values == null ? Collections.<String>emptyList() : new ArrayList<>(values);
  }

  @Override
  public Collection<String> getHeaderNames()
  {
    return new ArrayList<>(headers.keySet());
  }

  private static String formatDate(long date)
  {
    // HTTP_DATE works in UTC with US day and month names, so the output does not depend on the
    // JVM's locale or time zone.
    return HTTP_DATE.format(Instant.ofEpochMilli(date));
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  @Override
  public void setStatus(int sc)
  {
    // Does not check or set the committed flag.
    status = sc;
  }

  @Override
  @Deprecated
  public void setStatus(int sc, String sm)
  {
    // The message is dropped; only the code is kept.
    status = sc;
  }

  @Override
  public int getStatus()
  {
    return status;
  }

  @Override
  public void sendError(int sc, String msg)
    throws IOException
  {
    // Throws if already committed. Otherwise it records the code and commits; the message is
    // dropped and the body is left as it is.
    checkNotCommitted();
    status = sc;
    committed = true;
  }

  @Override
  public void sendError(int sc)
    throws IOException
  {
    sendError(sc, null);
  }

  @Override
  public void sendRedirect(String location)
    throws IOException
  {
    // Sets 302 and stores the location unchanged, with no resolution against the request, then
    // commits; a second call throws.
    checkNotCommitted();
    status = SC_FOUND;
    setHeader("Location", location);
    committed = true;
  }

////////////////////////////////////////////////////////////////
// HttpServletResponse
////////////////////////////////////////////////////////////////

  @Override
  public void addCookie(Cookie cookie)
  {
  }

  @Override
  public String encodeURL(String url)
  {
    // URLs come back unchanged because there is no session id to add.
    return url;
  }

  @Override
  public String encodeRedirectURL(String url)
  {
    return url;
  }

  @Override
  @Deprecated
  public String encodeUrl(String url)
  {
    return url;
  }

  @Override
  @Deprecated
  public String encodeRedirectUrl(String url)
  {
    return url;
  }

////////////////////////////////////////////////////////////////
// ServletResponse
////////////////////////////////////////////////////////////////

  @Override
  public String getCharacterEncoding()
  {
    // Falls back to ISO-8859-1 when no encoding has been set.
    return characterEncoding == null ? StandardCharsets.ISO_8859_1.name() : characterEncoding;
  }

  @Override
  public void setCharacterEncoding(String charset)
  {
    // Ignored once getWriter has run, because the writer's charset is already fixed.
    if (writer == null)
    {
      characterEncoding = charset;
    }
  }

  @Override
  public String getContentType()
  {
    return contentType;
  }

  @Override
  public void setContentType(String type)
  {
    contentType = type;
    if (type != null)
    {
      // The charset is found without regard to case. For example, "text/html; Charset=UTF-8" sets
      // the encoding to "UTF-8".
      int i = type.toLowerCase(Locale.ENGLISH).indexOf("charset=");
      if (i >= 0)
      {
        setCharacterEncoding(type.substring(i + "charset=".length()).trim());
      }
    }
  }

  @Override
  public void setContentLength(int len)
  {
    setContentLengthLong(len);
  }

  @Override
  public void setContentLengthLong(long len)
  {
    // The length is kept only as a header, so 1024 is stored as "1024".
    setHeader("Content-Length", Long.toString(len));
  }

  @Override
  public ServletOutputStream getOutputStream()
    throws IOException
  {
    // Using the stream after the writer throws, and the reverse check is in getWriter.
    if (writer != null)
    {
      throw new IllegalStateException("getWriter() has already been called");
    }
    if (outputStream == null)
    {
      outputStream = new BodyOutputStream();
    }
    return outputStream;
  }

  @Override
  public PrintWriter getWriter()
    throws IOException
  {
    if (outputStream != null)
    {
      throw new IllegalStateException("getOutputStream() has already been called");
    }
    if (writer == null)
    {
      // Created once using the encoding current at this moment. An unsupported name makes
      // Charset.forName throw.
      writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(getCharacterEncoding())));
    }
    return writer;
  }

  @Override
  public void setBufferSize(int size)
  {
    // Stored and reported back only; it has no effect on how the body is held.
    bufferSize = size;
  }

  @Override
  public int getBufferSize()
  {
    return bufferSize;
  }

  @Override
  public void flushBuffer()
    throws IOException
  {
    // Flushing the writer moves pending characters into body. This call commits even if nothing
    // was written.
    if (writer != null)
    {
      writer.flush();
    }
    committed = true;
  }

  @Override
  public void resetBuffer()
  {
    // Throws if committed. The writer is flushed first so that pending characters reach body and
    // are discarded along with it; headers and status are kept.
    checkNotCommitted();
    if (writer != null)
    {
      writer.flush();
    }
    body.reset();
  }

  @Override
  public boolean isCommitted()
  {
    return committed;
  }

  @Override
  public void reset()
  {
    // resetBuffer runs first, so a committed response throws before any header is cleared. The
    // encoding, locale and the chosen stream or writer survive the reset.
    resetBuffer();
    headers.clear();
    status = SC_OK;
    contentType = null;
  }

  @Override
  public void setLocale(Locale loc)
  {
    // Only stored; it does not change the character encoding.
    locale = loc;
  }

  @Override
  public Locale getLocale()
  {
    return locale;
  }

  private void checkNotCommitted()
  {
    if (committed)
    {
      throw new IllegalStateException("The response has been committed");
    }
  }

////////////////////////////////////////////////////////////////
// BodyOutputStream
////////////////////////////////////////////////////////////////

  private final class BodyOutputStream
    extends ServletOutputStream
  {
    @Override
    public boolean isReady()
    {
      return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener)
    {
      throw new IllegalStateException("A stub response is not asynchronous");
    }

    @Override
    public void write(int b)
    {
      // Each byte goes straight into body, the same buffer the writer fills.
      body.write(b);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final DateTimeFormatter HTTP_DATE =
    DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

  /**
   * Lookups ignore case, and getHeaderNames returns names in that sorted order.
   */
  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();

  private int status = SC_OK;
  /**
   * Once true it stays true; reset does not clear it.
   */
  private boolean committed = false;
  private String contentType = null;
  private String characterEncoding = null;
  private int bufferSize = 8192;
  private Locale locale = Locale.getDefault();
  /**
   * At most one of writer and outputStream is ever non-null, because each getter throws when the
   * other already exists.
   */
  private PrintWriter writer = null;
  private ServletOutputStream outputStream = null;
}
