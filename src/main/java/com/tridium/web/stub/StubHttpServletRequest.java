/*
 * Stands in for a client request with a settable scheme, server name and port, and settable
 * headers; most other methods return fixed values. Headers are kept in one case-insensitive map of
 * value lists. Content type, cookies, date and integer headers are all read from it through
 * getHeader, so a single setHeader call changes what each of them returns. Methods that return
 * names or values hand back copies, so changing the request later does not affect what a caller
 * already holds. getRequestURL joins the scheme, server name and port with the fixed URI "/".
 */
package com.tridium.web.stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * StubHttpServletRequest is a request that did not come from a client: it
 * lets code that produces HTTP output (such as the HTTP header providers)
 * be run outside of the web server.
 *
 * Its scheme, server name, server port, headers, attributes and parameters
 * can be set; everything else has an inert default: it is a GET of "/"
 * without a body or session; its cookies are those of its "Cookie" header.
 */
public class StubHttpServletRequest
  implements HttpServletRequest
{

////////////////////////////////////////////////////////////////
// Settable state
////////////////////////////////////////////////////////////////

  public void setScheme(String scheme)
  {
    this.scheme = scheme;
  }

  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }

  /**
   * The port is also returned by getLocalPort. getRequestURL uses it to decide whether to write
   * ":port" into the URL.
   */
  public void setServerPort(int serverPort)
  {
    this.serverPort = serverPort;
  }

  /**
   * Replace all values of the named header with the given value.
   */
  public void setHeader(String name, String value)
  {
    // A new one-element list replaces any earlier values. The map ignores case, so "cookie" and
    // "Cookie" name the same entry.
    List<String> values = new ArrayList<>();
    values.add(value);
    headers.put(name, values);
  }

////////////////////////////////////////////////////////////////
// ServletRequest
////////////////////////////////////////////////////////////////

  @Override
  public Object getAttribute(String name)
  {
    return attributes.get(name);
  }

  @Override
  public Enumeration<String> getAttributeNames()
  {
    // The key set is copied, so setting or removing attributes while the enumeration is walked
    // neither changes it nor fails it.
    return Collections.enumeration(new ArrayList<>(attributes.keySet()));
  }

  @Override
  public void setAttribute(String name, Object value)
  {
    // A null value removes the attribute, as the servlet contract makes setAttribute(name, null)
    // the same as removeAttribute(name).
    if (value == null)
    {
      attributes.remove(name);
    }
    else
    {
      attributes.put(name, value);
    }
  }

  @Override
  public void removeAttribute(String name)
  {
    attributes.remove(name);
  }

  @Override
  public String getCharacterEncoding()
  {
    return characterEncoding;
  }

  @Override
  public void setCharacterEncoding(String env)
    throws UnsupportedEncodingException
  {
    // Null is accepted and clears the encoding. An unsupported name throws before the field is
    // assigned, so the earlier encoding stays in place.
    if (env != null && !Charset.isSupported(env))
    {
      throw new UnsupportedEncodingException(env);
    }
    characterEncoding = env;
  }

  @Override
  public int getContentLength()
  {
    // -1 means the length is unknown. The body is empty in any case.
    return -1;
  }

  @Override
  public long getContentLengthLong()
  {
    return -1L;
  }

  @Override
  public String getContentType()
  {
    // The content type has no field of its own; it is set with setHeader("Content-Type", ...).
    return getHeader("Content-Type");
  }

  @Override
  public ServletInputStream getInputStream()
    throws IOException
  {
    // Each call returns a new stream that reports end of data on the first read.
    return new EmptyInputStream();
  }

  @Override
  public BufferedReader getReader()
    throws IOException
  {
    // A reader over zero bytes, so the first read returns end of stream; the charset has no
    // effect.
    return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8));
  }

  @Override
  public String getParameter(String name)
  {
    String[] values = parameters.get(name);
    // Returns the first value, or null when the name is absent or maps to an empty array.
    return values == null || values.length == 0 ? null : values[0];
  }

  @Override
  public Enumeration<String> getParameterNames()
  {
    return Collections.enumeration(new ArrayList<>(parameters.keySet()));
  }

  @Override
  public String[] getParameterValues(String name)
  {
    String[] values = parameters.get(name);
    // The array is cloned, so a caller cannot alter the stored values through it.
    return values == null ? null : values.clone();
  }

  @Override
  public Map<String, String[]> getParameterMap()
  {
    Map<String, String[]> map = new LinkedHashMap<>();
    for (Map.Entry<String, String[]> e : parameters.entrySet())
    {
      // Each array is cloned and the map is wrapped as unmodifiable. Parameter order is the order
      // of insertion.
      map.put(e.getKey(), e.getValue().clone());
    }
    return Collections.unmodifiableMap(map);
  }

  @Override
  public String getProtocol()
  {
    return "HTTP/1.1";
  }

  @Override
  public String getScheme()
  {
    return scheme;
  }

  @Override
  public String getServerName()
  {
    return serverName;
  }

  @Override
  public int getServerPort()
  {
    return serverPort;
  }

  @Override
  public String getRemoteAddr()
  {
    return "127.0.0.1";
  }

  @Override
  public String getRemoteHost()
  {
    return "localhost";
  }

  @Override
  public Locale getLocale()
  {
    // The JVM's default locale; getLocales returns it as the only entry.
    return Locale.getDefault();
  }

  @Override
  public Enumeration<Locale> getLocales()
  {
    return Collections.enumeration(Collections.singletonList(getLocale()));
  }

  @Override
  public boolean isSecure()
  {
    // Depends only on the scheme, ignoring case: "HTTPS" counts as secure whatever the port.
    return "https".equalsIgnoreCase(scheme);
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path)
  {
    // No dispatcher exists, so forwarding or including from this request is impossible and callers
    // get null.
    return null;
  }

  @Override
  @Deprecated
  public String getRealPath(String path)
  {
    return null;
  }

  @Override
  public int getRemotePort()
  {
    return 0;
  }

  @Override
  public String getLocalName()
  {
    return "localhost";
  }

  @Override
  public String getLocalAddr()
  {
    return "127.0.0.1";
  }

  @Override
  public int getLocalPort()
  {
    // The local port mirrors the server port set with setServerPort.
    return serverPort;
  }

  @Override
  public ServletContext getServletContext()
  {
    return null;
  }

  @Override
  public AsyncContext startAsync()
    throws IllegalStateException
  {
    // Always throws, which matches isAsyncSupported returning false.
    throw new IllegalStateException("Asynchronous processing is not supported by a stub request");
  }

  @Override
  public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
    throws IllegalStateException
  {
    throw new IllegalStateException("Asynchronous processing is not supported by a stub request");
  }

  @Override
  public boolean isAsyncStarted()
  {
    return false;
  }

  @Override
  public boolean isAsyncSupported()
  {
    return false;
  }

  @Override
  public AsyncContext getAsyncContext()
  {
    // Throws because asynchronous processing can never be started on this request.
    throw new IllegalStateException("Asynchronous processing was not started");
  }

  @Override
  public DispatcherType getDispatcherType()
  {
    return DispatcherType.REQUEST;
  }

////////////////////////////////////////////////////////////////
// HttpServletRequest
////////////////////////////////////////////////////////////////

  @Override
  public String getAuthType()
  {
    return null;
  }

  @Override
  public Cookie[] getCookies()
  {
    // Only the first "Cookie" header value is parsed. For "a=1; b = 2; flag" the result is a="1"
    // and b="2": "flag" has no '=' and is skipped, and a pair such as "=x" is skipped because eq
    // is 0.
    String header = getHeader("Cookie");
    if (header == null)
    {
      // Returns null rather than an empty array when the header is absent.
      return null;
    }
    List<Cookie> cookies = new ArrayList<>();
    for (String pair : header.split(";"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
      {
        cookies.add(new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
      }
    }
    // If the header exists but holds no usable pair, the result is an empty array.
    return cookies.toArray(new Cookie[0]);
  }

  @Override
  public long getDateHeader(String name)
  {
    String value = getHeader(name);
    if (value == null)
    {
      return -1L;
    }
    try
    {
      // Expects the RFC 1123 form. For example, "Sun, 06 Nov 1994 08:49:37 GMT" gives 784111777000
      // milliseconds.
      return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
    catch (DateTimeParseException e)
    {
      // A value that does not parse is reported as IllegalArgumentException, the exception the
      // servlet API names for getDateHeader.
      throw new IllegalArgumentException("Header " + name + " is not a date: " + value, e);
    }
  }

  @Override
  public String getHeader(String name)
  {
    List<String> values = headers.get(name);
    // Returns the first value only; the others are reached through getHeaders.
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Enumeration<String> getHeaders(String name)
  {
    List<String> values = headers.get(name);
    // An absent header gives an empty enumeration, not null. The values are copied.
    return Collections.enumeration(values == null ? Collections.<String>emptyList() : new ArrayList<>(values));
  }

  @Override
  public Enumeration<String> getHeaderNames()
  {
    // The names come back in case-insensitive sorted order, not in the order they were set.
    return Collections.enumeration(new ArrayList<>(headers.keySet()));
  }

  @Override
  public int getIntHeader(String name)
  {
    String value = getHeader(name);
    // Absent gives -1. The value is trimmed first, so " 42 " gives 42; text that is not a number
    // throws NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value.trim());
  }

  @Override
  public String getMethod()
  {
    return "GET";
  }

  @Override
  public String getPathInfo()
  {
    return null;
  }

  @Override
  public String getPathTranslated()
  {
    return null;
  }

  @Override
  public String getContextPath()
  {
    // An empty context path means the application sits at the root.
    return "";
  }

  @Override
  public String getQueryString()
  {
    return null;
  }

  @Override
  public String getRemoteUser()
  {
    return null;
  }

  @Override
  public boolean isUserInRole(String role)
  {
    return false;
  }

  @Override
  public Principal getUserPrincipal()
  {
    return null;
  }

  @Override
  public String getRequestedSessionId()
  {
    return null;
  }

  @Override
  public String getRequestURI()
  {
    return "/";
  }

  @Override
  public StringBuffer getRequestURL()
  {
    StringBuffer url = new StringBuffer();
    url.append(scheme).append("://").append(serverName);
    boolean defaultPort = ("http".equalsIgnoreCase(scheme) && serverPort == 80) ||
                          ("https".equalsIgnoreCase(scheme) && serverPort == 443);
    if (!defaultPort)
    {
      url.append(':').append(serverPort);
    }
    url.append(getRequestURI());
    return url;
  }

  @Override
  public String getServletPath()
  {
    return "";
  }

  @Override
  public HttpSession getSession(boolean create)
  {
    // Returns null even when create is true, so WebSessionUtil.getSession also returns null for
    // this request.
    return null;
  }

  @Override
  public HttpSession getSession()
  {
    return null;
  }

  @Override
  public String changeSessionId()
  {
    // There is no session whose id could be changed.
    throw new IllegalStateException("A stub request has no session");
  }

  @Override
  public boolean isRequestedSessionIdValid()
  {
    return false;
  }

  @Override
  public boolean isRequestedSessionIdFromCookie()
  {
    return false;
  }

  @Override
  public boolean isRequestedSessionIdFromURL()
  {
    return false;
  }

  @Override
  @Deprecated
  public boolean isRequestedSessionIdFromUrl()
  {
    return false;
  }

  @Override
  public boolean authenticate(HttpServletResponse response)
    throws IOException, ServletException
  {
    // Returns false without writing anything to the response.
    return false;
  }

  @Override
  public void login(String username, String password)
    throws ServletException
  {
    throw new ServletException("A stub request cannot log in");
  }

  @Override
  public void logout()
    throws ServletException
  {
  }

  @Override
  public Collection<Part> getParts()
    throws IOException, ServletException
  {
    return Collections.emptyList();
  }

  @Override
  public Part getPart(String name)
    throws IOException, ServletException
  {
    return null;
  }

  @Override
  public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass)
    throws IOException, ServletException
  {
    // Protocol upgrade is refused with a ServletException.
    throw new ServletException("A stub request cannot be upgraded");
  }

////////////////////////////////////////////////////////////////
// EmptyInputStream
////////////////////////////////////////////////////////////////

  private static final class EmptyInputStream
    extends ServletInputStream
  {
    /**
     * The stream is finished from the start and always ready, so readers never wait.
     */
    @Override
    public boolean isFinished()
    {
      return true;
    }

    @Override
    public boolean isReady()
    {
      return true;
    }

    @Override
    public void setReadListener(ReadListener readListener)
    {
      // A read listener is refused because the stream is never asynchronous.
      throw new IllegalStateException("A stub request is not asynchronous");
    }

    @Override
    public int read()
    {
      return -1;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String scheme = "http";
  private String serverName = "localhost";
  private int serverPort = 80;
  /**
   * Null means no encoding has been set, and getCharacterEncoding returns null.
   */
  private String characterEncoding = null;

  /**
   * Lookups ignore case, and header names are kept sorted in that same order.
   */
  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, Object> attributes = new LinkedHashMap<>();
  /**
   * Parameter names map to arrays of values in insertion order; the getters read this map
   * directly.
   */
  private final Map<String, String[]> parameters = new LinkedHashMap<>();
}
