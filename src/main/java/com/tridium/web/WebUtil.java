package com.tridium.web;

import com.tridium.net.BHttpScheme;
import com.tridium.net.BHttpsScheme;
import com.tridium.net.HttpUtil;
import com.tridium.util.CustomThemeModuleManager;
import com.tridium.util.ThrowableUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.file.BFileScheme;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.types.image.BImageFile;
import javax.baja.naming.BModuleScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.OrdUtil;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Localizable;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.baja.xml.XWriter;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EofException;

/**
 * WebUtil is used to hold static web related utility methods.
 *
 * @n9e
 * @include
 *
 */

public final class WebUtil
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private WebUtil() { }

////////////////////////////////////////////////////////////////
// Redirect Hrefs
////////////////////////////////////////////////////////////////

  /**
   * Resolve a path to an redirect URL based on
   * request context.
   */
  public static String getRedirect(HttpServletRequest req, String path)
  {
    try
    {
      StringBuilder buf = new StringBuilder();
      String scheme = TextUtil.toLowerCase(req.getScheme());
      buf.append(scheme);
      buf.append("://");
      buf.append(req.getServerName());

      int port = req.getServerPort();
      if ((!scheme.equals("http") || port != 80) &&
          (!scheme.equals("https") || port != 443))
        buf.append(':').append(port);

      // A path without a leading '/' is appended to the request URI cut before its last '/'.
      if (!path.startsWith("/"))
      {
        String uri = req.getRequestURI();
        int i = uri.lastIndexOf('/');
        buf.append(uri.substring(0, i));
      }

      buf.append(path);
      return buf.toString();
    }
    catch(Exception e)
    {
      // On any failure, including a null path, the path is returned as given.
      return path;
    }
  }

////////////////////////////////////////////////////////////////
// Uri for Ord
////////////////////////////////////////////////////////////////

  public static String toUri(OrdTarget base, HttpServletRequest req, BOrd ord)
  {
    boolean hasWebstartBrowserQuery = false;
    OrdQuery[] query = ord.parse();
    if ((query.length > 0) && (query[0].getBody().length() > 0))
    {
      // For Web Start clients, a file ord with a browser extension and no view query gets
      // "?browser=true". The ord is then parsed again so that query reflects the new ord.
      if (UserAgent.isNiagaraAxWebStart(req))
      {
        hasWebstartBrowserQuery = WebUtil.hasWebStartBrowserQuery(query);
        if ((!hasWebstartBrowserQuery) && requiresWebStartBrowserViewQuery(query))
        {
          ord = addWebStartBrowserQuery(query);
          query = ord.parse();
          hasWebstartBrowserQuery = true;
        }
      }

      if (!hasWebstartBrowserQuery && query[0].getScheme().equals(BModuleScheme.INSTANCE.getId()))
      {
        // Module ords become a "/module" URL with the body's first character dropped, plus a
        // version parameter.
        return "/module"+query[0].getBody().substring(1) + "?version=" + RequireJsUtil.getUrlVersion();
      }
      else if (query[0].getScheme().equals(BHttpScheme.INSTANCE.getId()) || query[0].getScheme().equals(BHttpsScheme.INSTANCE.getId()))
      {
        // http and https ords are already URLs and are returned unchanged.
        return ord.toString();
      }
    }
    String basePath = "/ord?";
    return toUri(base, basePath, ord);
  }

  public static String toUri(OrdTarget base, String prefix, BOrd ord)
  {
    // The encoded path uses the session-relative ord with backups replaced. The relativize
    // decision below still looks at the original ord.
    BOrd fixOrd = ord.relativizeToSession();
    fixOrd = OrdUtil.replaceBackups(fixOrd);
    String fix = HttpUtil.encodeUrl(fixOrd.toString());

    OrdQuery[] ordQueries = ord.parse();
    boolean relativize = true;
    
    // For an "ip:" ord whose first two queries differ from those of the base ord, an absolute URL
    // to that host is built instead of a relative one. Both ords need at least two queries for
    // this check.
    if (ord.toString().startsWith("ip:") && (base != null))
    {
      OrdQuery[] baseQueries = base.getOrd().parse();
      
      if ((baseQueries.length > 1) && (ordQueries.length > 1))
      {
        if (!(baseQueries[0].toString().equals(ordQueries[0].toString())))
          relativize = false;
        if (!(baseQueries[1].toString().equals(ordQueries[1].toString())))
          relativize = false;
      }
    }

    if (relativize)
    {
      return prefix + fix;
    }
    else
    {
      boolean useHttps = false;

      if (ordQueries != null)
      {
        // Scans from the end, so the last fox or foxs query decides. "foxs:" selects https;
        // anything else, or no fox query, selects http.
        for (int i=ordQueries.length-1; i >= 0; i--)
        {
          if (ordQueries[i] != null)
          {
            String query = ordQueries[i].toString();

            if (query != null)
            {
              if (query.startsWith("fox:") || query.startsWith("foxs:"))
              {
                useHttps = query.startsWith("foxs:");
                break;
              }
            }
          }
        }
      }

      StringBuilder buf = new StringBuilder();

      if (useHttps)
        buf.append("https://");
      else
        buf.append("http://");

      String hostAddr = ordQueries[0].getBody();

      // A host with more than one ':' is treated as an IPv6 literal and bracketed, e.g. fe80::1 →
      // [fe80::1]. "host:1911" has one ':' and stays as it is.
      if ((hostAddr.indexOf(':') != hostAddr.lastIndexOf(':')) && !hostAddr.startsWith("[") && !hostAddr.endsWith("]"))
        buf.append('[').append(hostAddr).append(']');
      else
        buf.append(hostAddr);

      buf.append(prefix).append(fix);
      return buf.toString();
    }
  }

  /**
   * Get logo string from service
   */
  public static String getLogo(BWebService service)
  {
    // Returns null when there is no service or no "logo" slot.
    if (service == null) return null;
    BValue logo = service.get("logo");
    if (logo == null) return null;
    return logo.toString();
  }

////////////////////////////////////////////////////////////////
// misc utilities
////////////////////////////////////////////////////////////////

/**
     * Quietly close stream
     */
    public static void closeOutputStream(OutputStream stream)
    {
      try
      {
        // Any Throwable from close is swallowed and logged only at FINE.
        if (stream != null) stream.close();
      }
      catch (Throwable e)
      {
        if (log.isLoggable(Level.FINE)) log.log(Level.FINE, "Cannot close OutputStream", e);
      }
    }

    /**
     * Check if the given request can be used to change a password.
     * 
     * @return true if a password change is allowed, false if not allowed or the web service cannot be found.
     */
    public static boolean isPasswordChangeAllowed(HttpServletRequest request)
    {
      // A null request or a secure request is always allowed. An insecure one is allowed only if
      // the web service does not require HTTPS for passwords, and refused if the service is
      // missing.
      if (request != null)
      {
        if (!request.isSecure()) // if it is already secure, then we don't need to check
        {
          try
          {
            BWebService ws = (BWebService)Sys.getService(BWebService.TYPE);
            return !ws.getRequireHttpsForPasswords();
          }
          catch (ServiceNotFoundException e)
          {
            return false;
          }    	
        }
      }
      return true;
    }
    
    public static void handleServletPrivilegedException(PrivilegedActionException e) throws ServletException, IOException
    {
      // The wrapped ServletException or IOException is rethrown as itself; any other exception is
      // wrapped in a ServletException.
      Exception e2 = e.getException();
      if (e2 instanceof ServletException)
        throw (ServletException)e2;
      if (e2 instanceof IOException)
        throw (IOException)e2;
      throw new ServletException(e2);
    }

    public static class ProfileFilter extends AgentFilter
    {
      public ProfileFilter(BIWebProfile profile, BObject target)
      {
        this.profile = profile;
        this.target = target;
      }

      @Override
      public boolean include(AgentInfo agent)
      {
        // A null profile includes every agent. An agent with an app name must also match one of
        // the profile's app names. Agents without an app name need only pass hasView.
        if (profile == null) return true;
        if (!profile.hasView(target, agent)) return false;
        if (agent.getAppName() != null)
        {
          String[] profileAppNames = profile.getAppNames();
          for (String profileAppName : profileAppNames)
          {
            if (profileAppName.equals(agent.getAppName())) return true;
          }
          return false;
        }
        return true;
      }

      BIWebProfile profile;
      BObject target;
    }

    public static String createDataUri(BIFile file)
      throws IOException
    {

      try (InputStream in = file.getInputStream())
      {
        if (file instanceof BImageFile) {
          byte[] data = FileUtil.read(in, file.getSize());
          // Image files are base64-encoded. Other files are read as text and URL-encoded.
          return "data:" + file.getMimeType() +
            ";base64," + Base64.getEncoder().encodeToString(data);
        }
        else {
          String s = BajaFileUtil.readString(file);
          // The replacements turn URLEncoder output into the form of JavaScript's
          // encodeURIComponent. A literal '+' is already encoded as %2B, so only spaces become
          // %20.
          return "data:" + file.getMimeType() +
            ";charset=utf-8," + URLEncoder.encode(s, "UTF-8")
              .replaceAll("\\+", "%20")
              .replaceAll("%21", "!")
              .replaceAll("%27", "'")
              .replaceAll("%28", "(")
              .replaceAll("%29", ")")
              .replaceAll("%7E", "~");
        }
      }
    }

    /**
     * Sends an error to the given response. If the error was generated via
     * an exception or error, this method will sanitize the HTML generated
     * by an XWriter and suppress the output of the stack based on the
     * web service's stack trace setting.
     * 
     * @param resp The response
     * @param statusCode The HTTP status code to use
     * @param t The throwable to get exception details from
     * @param cx The context object to use for translating localizable
     *        messages
     * @throws IOException
     */
    public static void sendSafeErrorToUser(HttpServletResponse resp, int statusCode, Throwable t, Context cx)
      throws IOException
    {
      sendSafeErrorToUser(resp, statusCode, t, null, cx);
    }
    
    /**
     * Sends an error to the given response. If the error was generated via
     * an exception or error, or a message is given, this method will sanitize 
     * the HTML generated by an XWriter and suppress the output of the stack based
     * on the web service's stack trace setting.
     * 
     * @param resp The response
     * @param statusCode The HTTP status code to use
     * @param t The throwable to get exception details from
     * @param niceMessage The message to use instead of parsing from the throwable
     * @param cx The context object to use for translating localizable
     *        messages
     * @throws IOException
     */
    public static void sendSafeErrorToUser(HttpServletResponse resp, int statusCode, Throwable t, String niceMessage, Context cx)
      throws IOException
    {
      // The web service must exist; the lookup is not guarded here.
      boolean showTrace = ((BWebService)Sys.getService(BWebService.TYPE)).getShowStackTrace();

      String details = "";
      // show trace if we are allowed to and don't have a security exception
      if (showTrace && t != null && !((t instanceof SecurityException) || t.getCause() instanceof SecurityException)) 
      {
        details = ThrowableUtil.dumpToString(t);
      }

      String msg;
      if(niceMessage != null && !niceMessage.isEmpty())
      {
          msg = niceMessage;        
      }
      else if(t instanceof LocalizableException)
      {        
          // Localizable messages are translated with cx.
          msg = ((Localizable)t).toString(cx);
      }
      else
      {
          msg = t.getMessage();
      }
      
      if (!details.isEmpty())
      {
        msg += LINE_SEPARATOR + details;
      }
      sendSafeErrorToUser(resp, statusCode, msg);
    }
    
    /**
     * Sends an error response back to with designated status code.  If 
     * a message is given, it will sanitized using the {@link XWriter} 
     * class prior to sending to the end user.
     * <p>
     * The usage of this method instead of the {@link HttpServletResponse#sendError(int, String)}
     * method is recommended to prevent Cross-Site Scripting vulnerabilities!
     * 
     * @param resp The servlet response
     * @param statusCode The status code to send
     * @param msg The message to send (null allowable)
     * @throws IOException May occur when writing to the servlet response
     */
    public static void sendSafeErrorToUser(HttpServletResponse resp, int statusCode, String msg)
      throws IOException
    {
      if(msg == null || msg.isEmpty())
      {
        resp.sendError(statusCode);
      }
      else
      {
        // The message is escaped with XWriter before it reaches sendError. A null or empty message
        // sends the status code alone.
        msg = XWriter.safeToString(msg, false);
        resp.sendError(statusCode, msg);
      }
    }
    
    /**
     * Check if the specified Throwable is an aborted request nested in 
     * a 'root' exception or if the root exception is an abort exception.
     * 
     * @param e The throwable to check
     * @return true if it is an abort exception
     */
    public static boolean isAbortException(Throwable e)
    {
      // Matched on the exact message text, so other wordings of the same abort are not recognized.
      if (e instanceof IOException && "An established connection was aborted by the software in your host machine".equals(e.getMessage()))
      {
        return true;
      }
      else if (e instanceof EofException)
      {
        return true;
      }
      else if (e.getCause() == null)
      {
        return false;
      }
      else
      {
        // Walks the cause chain until an abort is found or no cause remains.
        return isAbortException(e.getCause());
      }
    }

    /**
     * Returns true if any view query has an "appletReload" or "browser"
     * parameter set to true.
     */
    public static boolean hasWebStartBrowserQuery(OrdQuery[] queries)
    {
      if (queries.length > 0)
      {
        for (OrdQuery query : queries)
        {
          if (query instanceof ViewQuery)
          {
            ViewQuery vq = (ViewQuery)query;
            // "true" is compared case-insensitively; a missing parameter counts as not true.
            if (("true".equalsIgnoreCase(vq.getParameter("appletReload", ""))) ||
                ("true".equalsIgnoreCase(vq.getParameter("browser", ""))))
              return true;
          }
        }
      }
      return false;
    }

    /**
     * Returns true if a file or module query names a file with one of the
     * browser file extensions and there is no view query.
     */
    public static boolean requiresWebStartBrowserViewQuery(OrdQuery[] queries)
    {
      boolean foundFileType = false;
      boolean foundViewQuery = false;
      for (OrdQuery query : queries)
      {
        if ((query.getScheme().equals(BFileScheme.INSTANCE.getId())) ||
            (query.getScheme().equals(BModuleScheme.INSTANCE.getId())))
        {
          String body = query.getBody();
          if (body != null)
          {
            // Compared in lower case, against extensions that are also lowercased.
            body = body.toLowerCase();
            for (String ext : getWebStartBrowserFileExtensions())
            {
              if (body.endsWith(ext))
              {
                foundFileType = true;
                break;
              }
            }
          }
        }
        else if (query instanceof ViewQuery)
        {
          foundViewQuery = true;
        }
      }
      // True only for a file or module query with a listed extension and no view query anywhere in
      // the ord.
      return (foundFileType && !foundViewQuery);
    }

    /**
     * Appends a "?browser=true" view query to the given queries.
     */
    public static BOrd addWebStartBrowserQuery(OrdQuery[] query)
    {
      OrdQueryList list = new OrdQueryList(query);
      list.add(new ViewQuery("?browser=true"));
      // The ord is normalized after the view query is appended.
      return BOrd.make(list.toArray()).normalize();
    }

  public static BWebProfileConfig getHandheldHxProfileConfig()
  {
    BWebProfileConfig hxConfig = new BWebProfileConfig();
    hxConfig.setTypeSpec(BTypeSpec.make("hx:HandheldHxProfile"));
    return hxConfig;
  }

    /**
     * Sets the station workbench and Hx theme
     */
    public static void setStationTheme()
    {
        try
        {
           // The default theme is used unless a profile sets one. The first profile config with a
           // theme wins, and within a profile the Hx theme is checked before the Workbench theme.
           BDynamicEnum de = CustomThemeModuleManager.getDefaultThemeEnum();
           BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);

           for(BWebProfileConfig profileConfig : userService.getUserPrototypes().getDefaultPrototype().getChildren(BWebProfileConfig.class))
           {
              // Check for Hx profile first
              BValue o = profileConfig.get(hxThemeKey);
              if(o instanceof BDynamicEnum)
              {
                 de = (BDynamicEnum)o;
                 break;
              }
              o = profileConfig.get(wbThemeKey);
              if(o instanceof BDynamicEnum)
              {
                 de = (BDynamicEnum)o;
                 break;
              }
           }
           CustomThemeModuleManager.setStationTheme(de);
        }
        catch (Exception e)
        {
            // Any failure is logged and not rethrown, and in that case no station theme is set.
            Logger logger = Logger.getLogger("com.tridium.ui.theme");
            logger.log(Level.SEVERE, "Cannot load station theme", e);
        }
    }

    private static synchronized String[] getWebStartBrowserFileExtensions()
    {
      if (webstartBrowserFileExtensions == null)
      {
        // The semicolon-separated property is split once and cached, e.g. ".PDF;.html" → [".pdf",
        // ".html"].
        StringTokenizer tokenizer = new StringTokenizer(BROWSER_EXTS, ";");
        webstartBrowserFileExtensions = new String[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens())
        {
          webstartBrowserFileExtensions[i++] = tokenizer.nextToken().toLowerCase();
        }
      }
      return webstartBrowserFileExtensions;
    }

    private static String[] webstartBrowserFileExtensions;

    public static <T> T getParameter(ServletRequest req, String name, Function<String, T> fn, T fallbackValue)
    {
        final String value = req.getParameter(name);
        // An absent parameter gives fallbackValue. A present one, even if empty, goes through fn,
        // and any exception from fn propagates.
        if(value == null)
        {
            return fallbackValue;
        }

        return fn.apply(value);
    }

    public static String escapeJsStringLiteral(String str)
    {
        StringBuilder b = new StringBuilder(str.length());

        for(int i = 0; i < str.length(); )
        {
            // Walks by code point so surrogate pairs are copied intact.
            int codePoint = str.codePointAt(i);
            i += Character.charCount(codePoint);

            switch(codePoint)
            {
                case '\\':
                    b.append("\\\\");
                    break;
                case '&':
                    b.append("\\u0026");
                    break;
                case '<':
                    b.append("\\u003c");
                    break;
                case '>':
                    b.append("\\u003e");
                    break;
                // U+2028 and U+2029 end a line in older JavaScript and would break the string
                // literal.
                case LS:
                    b.append("\\u2028");
                    break;
                case PS:
                    b.append("\\u2029");
                    break;
                // Both quote kinds and the backtick are escaped, so the result fits inside any
                // JavaScript string delimiter. Other characters, such as tab, pass through
                // unchanged.
                case '"':
                    b.append("\\\"");
                    break;
                case '\'':
                    b.append("\\'");
                    break;
                case '`':
                    b.append("\\u0060");
                    break;
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                default:
                    b.appendCodePoint(codePoint);
                    break;
            }
        }

        return b.toString();
    }

    protected static final Logger log = Logger.getLogger("web");

    public static final String hxThemeKey = "selectedHxTheme";
    public static final String wbThemeKey = "selectedWorkbenchTheme";

    /**
     * Read once when the class is initialized, inside a privileged block, so later changes to the
     * property are ignored. It defaults to ".pdf".
     */
    private static final String BROWSER_EXTS = AccessController.doPrivileged(
        (PrivilegedAction<String>)()->System.getProperty(
            "niagara.webstart.browser.exts", ".pdf"));

    /**
     * Read once when the class is initialized; it separates the message from the stack trace in
     * error responses.
     */
    private static final String LINE_SEPARATOR = AccessController.doPrivileged(
      (PrivilegedAction<String>)()->System.getProperty("line.separator"));

  private static final int LS = '\u2028';
  private static final int PS = '\u2029';
}
