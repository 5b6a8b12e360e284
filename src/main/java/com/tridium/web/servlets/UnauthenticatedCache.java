/*
 * Keeps an in-memory map from URI to content for resources served before login, such as the logo,
 * login CSS and favicon. init rebuilds those three entries from web service properties. Only ORDs
 * that pass allowOrd are resolved, and only files whose names match the resource pattern are
 * stored. A spy page under webFileCache lists the entries and offers a CSRF-token link that clears
 * the whole map and runs init again.
 */
package com.tridium.web.servlets;

import com.tridium.nre.SupplierWithException;

import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.file.types.image.BImageFile;
import javax.baja.file.types.text.BCssFile;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.servlet.http.HttpServletResponse;

/**
 * Return resources necessary for the login page to render.  File resources are expected to exist under ^^public
 * in order to be added to UnauthenticatedCache.
 */
public final class UnauthenticatedCache
{
  private UnauthenticatedCache()
  {
  }

////////////////////////////////////////////////////////////////
// Lifecycle/caching
////////////////////////////////////////////////////////////////

  public static void checkForInit(String propertyName)
  {
    // Only these three web service properties feed cached entries, so changes to any other
    // property cause no rebuild.
    if (propertyName.equals("logo") ||
        propertyName.equals("loginCss") ||
        propertyName.equals("favicon"))
    {
      init();
    }
  }

  public static void clearCache()
  {
    // Removes every entry, including those stored by other callers; init restores only the logo,
    // CSS and favicon.
    uriToContent.clear();
  }

  public synchronized static void init()
  {
    try
    {
      // Old entries are removed first, so a property that is now unset, or fails to load, leaves
      // no stale content behind.
      uriToContent.remove("/login/logo");
      uriToContent.remove("/login/loginCss");
      uriToContent.remove("/favicon.ico");

      BWebService service = BWebService.getMainService();
      BValue val = service.get("logo");
      if (val != null)
      {
        BOrd ord = BOrd.make(val.toString());
        try
        {
          storeContent("/login/logo", ord, BImageFile.TYPE);
        }
        catch (Exception e)
        {
          LOGGER.log(Level.SEVERE, "Unable to initialize logo", e);
        }
      }
      val = service.get("loginCss");
      if (val != null)
      {
        BOrd ord = BOrd.make(val.toString());
        try
        {
          storeContent("/login/loginCss", ord, BCssFile.TYPE);
        }
        catch (Exception e)
        {
          LOGGER.log(Level.SEVERE, "Unable to initialize loginCss", e);
        }
      }
      // The module favicon is the default and is replaced only when the favicon property is
      // present.
      BOrd icon = BOrd.make("module://web/com/tridium/web/rc/favicon.ico");
      val = service.get("favicon");
      if (val != null)
      {
        icon = BOrd.make(val.toString());
      }
      if (icon != null && !icon.isNull())
      {
        try
        {
          storeContent("/favicon.ico", icon, BImageFile.TYPE);
        }
        catch (Exception e)
        {
          LOGGER.log(Level.SEVERE, "Unable to initialize favicon", e);
        }
      }
      // Registration only adds missing nodes, so repeated init calls do not create duplicate spy
      // entries.
      SpyDir spy =  (SpyDir) Spy.ROOT.find(WEB_FILE_CACHE_SPY_NAME);
      if (spy == null)
      {
        spy = new SpyDir();
        Spy.ROOT.add(WEB_FILE_CACHE_SPY_NAME, spy);
      }

      if (spy.find(SPY_NAME) == null)
      {
        spy.add(SPY_NAME, new UnauthenticatedCacheSpy());
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Unable to initialize", e);
    }
  }

  /**
   * Returns true if we believe that cached content should be stored from ord.
   */
  public static boolean allowOrd(BOrd ord)
  {
    // For example, "file:^^public/logo.png" is allowed, while "file:^^public/../x.png", other file
    // paths, multi-query ORDs and unparsable ORDs are refused.
    if (ord.isNull()) return false;

    OrdQuery[] queries = null;
    try
    {
      queries = ord.parse();
      if (queries.length != 1) return false;
    }
    catch (Exception e)
    {
      return false;
    }

    String scheme = queries[0].getScheme();

    // module scheme is allowed
    if (scheme.equals("module")) return true;

    // only allow ^^public files
    if (scheme.equals("file"))
    {
      String body = queries[0].getBody();
      if (body.contains("..")) return false;
      return body.startsWith("^^public/");
    }

    // any other scheme not allowed
    return false;
  }

  /**
   * The URI must match exactly as stored; a missing entry gives null.
   */
  public synchronized static Content getContent(String uri)
  {
    return uriToContent.get(uri);
  }

  public static Content storeContent(String uri, BIFile file)
    throws Exception
  {
    return storeContent(uri, file, false);
  }

  /**
   * With keepFile true only the file is kept and is read again on every getContent call; otherwise
   * its bytes are read once here.
   */
  public synchronized static Content storeContent(String uri, BIFile file, boolean keepFile)
    throws Exception
  {
    Content content = new Content(file, keepFile);
    uriToContent.put(uri, content);
    return content;
  }
  
  /**
   * Stores prebuilt content without any ORD or file name check.
   */
  public static Content storeContent(String uri, Content content)
  {
    uriToContent.put(uri, content);
    return content;
  }

  public static Content storeContent(String uri, BOrd ord)
    throws Exception
  {
    return storeContent(uri, ord, BIFile.TYPE);
  }

  public static Content storeContent(String uri, BOrd ord, Type expectedFileType)
    throws Exception
  {
    // Returns null, caching nothing, when the ORD is refused or the resolved file is not of the
    // expected type.
    if (!allowOrd(ord)) return null;

    BOrd fileOrd = ord.normalize();
    return runDoPrivileged(() ->
    {
      // Resolution runs inside doPrivileged, so it uses this class's permissions instead of those
      // of the caller's stack.
      BIFile file = (BIFile) fileOrd.get(BLocalHost.INSTANCE);
      if (file.getType().is(expectedFileType)) return storeContent(uri, file, false);
      return null;
    });
  }

  private static <T> T runDoPrivileged(SupplierWithException<T, Exception> supplier)
    throws Exception
  {
    try
    {
      return AccessController.doPrivileged((PrivilegedExceptionAction<T>) supplier::get);
    }
    catch (PrivilegedActionException e)
    {
      // The checked exception thrown by the supplier is unwrapped so callers see the original
      // exception.
      throw e.getException();
    }
  }

////////////////////////////////////////////////////////////////
// Send
////////////////////////////////////////////////////////////////

  public static void send(HttpServletResponse resp, Content content)
    throws Exception
  {
    // Kept-file content is read fresh here, so the length always matches the bytes written.
    resp.setContentType(content.getMimeType());
    byte[] bytes = content.getContent();
    resp.setContentLength(bytes.length);
    try (OutputStream out = resp.getOutputStream())
    {
      out.write(bytes);
    }
  }


////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  /**
   * Cached content, held in memory or read from the kept file.
   */
  public static class Content
  {
    public Content(BIFile file)
      throws Exception
    {
      this(file, true);
    }

    public Content(BIFile file, boolean keepFile)
      throws Exception
    {
      // Directories and names outside the pattern throw "Unauthorized"; for example "logo.png"
      // passes, but "a/logo.png" and "logo.exe" do not.
      if (file.isDirectory() || !webRcPattern.matcher(file.getFileName()).matches())
      {
        throw new Exception("Unauthorized");
      }
      else
      {
        mimeType = file.getMimeType();

        if (keepFile)
        {
          this.file = file;
        }
        else
        {
          this.content = file.getStore().read();
        }
      }
    }

    /**
     * Raw bytes are stored without the file name check.
     */
    public Content(byte[] content, String mimeType)
    {
      this.content = content;
      this.mimeType = mimeType;
    }

    public String getMimeType() { return mimeType; }

    public BIFile getFile()
    {
      return file;
    }

    public byte[] getContent()
      throws Exception
    {
      // A kept file takes priority over stored bytes.
      if (file != null) return file.getStore().read();
      return content;
    }

    private final String mimeType;
    private byte[] content;
    private BIFile file;
  }

////////////////////////////////////////////////////////////////
// CacheSpy
////////////////////////////////////////////////////////////////

  private final static class UnauthenticatedCacheSpy extends CacheSpy
  {
    UnauthenticatedCacheSpy()
    {
      super("Unauthenticated Cache", "/" + WEB_FILE_CACHE_SPY_NAME + "/" + SPY_NAME);
    }

    @Override
    protected void clearCache()
    {
      // Clears everything, then rebuilds the configured login resources.
      UnauthenticatedCache.clearCache();
      UnauthenticatedCache.init();
    }


    public void write(SpyWriter out) throws Exception
    {
      super.write(out);

      out.startTable(true);
      out.trTitle("Unauthenticated Cache [" + uriToContent.size() +"]", 43);
      out.tr().th().w("<b>Resource").w("</b>").endTh().th().w("<b>Size").w("</b>").endTh().th().w("<b>Cache File Only").endTh().endTr();
      for(Map.Entry<String, Content> entry : uriToContent.entrySet())
      {
        // Integer division rounds down, so a 1500-byte entry shows "1 kb"; kept-file entries are
        // read in full just to measure them.
        String size = entry.getValue().getContent().length / 1024 + " kb";
        boolean fileOnly = entry.getValue().getFile() != null;
        out.tr(entry.getKey(), size, fileOnly);
      }
      out.endTable();
    }
  }

  public abstract static class CacheSpy extends SpyDir
  {
    protected CacheSpy(String displayName, String uri)
    {
      // The clear command is a child spy that subclasses reach through find.
      add(CACHE_CMD, new ClearCacheSpy());
      this.displayName = displayName;
      this.uri = uri;
    }

    protected abstract void clearCache();

    public Spy find(String name)
    {
      // A name carrying a valid CSRF token for clearCache resolves to the clear command; other
      // names use normal lookup.
      if (SpyWriter.verifyNameAndCsrfToken(name, CACHE_CMD))
      {
        return super.find(CACHE_CMD);
      }

      return super.find(name);
    }

    public void write(SpyWriter out)
      throws Exception
    {
      // The link carries a fresh CSRF token so that the find override accepts it.
      out.w("<b>").a(uri + '/' + SpyWriter.addCsrfToken(CACHE_CMD), "Clear Cache").w("</b>");
      out.w("<br/>");
      out.w("<br/>");
    }

    class ClearCacheSpy extends SpyDir
    {
      public void write(SpyWriter out)
        throws Exception
      {
        try
        {
          clearCache();

          // Display name and exception text go through safe so they are escaped in the HTML.
          out.w("<b>").safe(displayName).w(" Clear Cache Complete</b>");
          out.w("<br/>");
        }
        catch (Exception e)
        {
          out.w("<b>").safe(displayName).w(" Clear Cache Failed</b>");
          out.w("<br/>");
          out.w("<p>").safe(e.getMessage()).w("</p>");

          // The stack trace is logged only when FINE is enabled, though the record itself is
          // logged at WARNING.
          if (LOGGER.isLoggable(Level.FINE))
          {
            LOGGER.log(Level.WARNING, displayName + " Cache Clear failed", e);
          }
          else
          {
            LOGGER.log(Level.WARNING, displayName + " Cache Clear failed");
          }
        }

        out.w("<br/>");
        out.w("<b><a ").attr("href", uri).w("'>return to ").safe(displayName).w("</a></b>");
      }
    }

    private final String displayName;
    private final String uri;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Map<String, Content> uriToContent = new ConcurrentHashMap<>();

  private final static Logger LOGGER = Logger.getLogger("niagara.unauthenticatedCache");

  /**
   * Names must be only word characters, dots, commas, whitespace or hyphens, ending in one of the
   * listed extensions, in any letter case.
   */
  private final static Pattern webRcPattern =
    Pattern.compile("^[.\\w,\\s-]+\\.(css|js|png|svg|gif|jpg|jpeg|txt|ico)$",
                    Pattern.CASE_INSENSITIVE);

  /**
   * The command name that find and the generated link agree on.
   */
  private static final String CACHE_CMD = "clearCache";
  private static final String WEB_FILE_CACHE_SPY_NAME = "webFileCache";
  private static final String SPY_NAME = "unauthenticatedCache";
}
