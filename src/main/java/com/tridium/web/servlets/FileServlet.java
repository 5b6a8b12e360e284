/*
 * Serves, uploads and overwrites station files over HTTP. GET and HEAD take the resolved target
 * from the "niagara.target" request attribute and require a readable file that is neither a
 * directory nor a .bog file. They answer 304 when If-Modified-Since covers the file's timestamp,
 * and otherwise set the content type, Cache-Control and gzip Content-Encoding headers. GET then
 * sends the body as a dynamic file, a snooped HTML/CSS page or raw bytes, with a Niagara session's
 * timeout paused. POST replaces a file named by a multipart ord through the default file writer,
 * and PUT pipes the request body into an existing writable text file.
 */
package com.tridium.web.servlets;

import com.tridium.file.types.gzip.BIGzipFile;
import com.tridium.session.NiagaraSession;
import com.tridium.util.StreamUtil;
import com.tridium.web.WebSnoopHtmlWriter;
import com.tridium.web.WebUtil;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.types.text.BITextFile;
import javax.baja.file.zip.BZipSpace;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BIService;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.BIDynamicFile;
import javax.baja.web.BWebService;
import javax.baja.web.WebDev;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.eclipse.jetty.io.EofException;

public final class FileServlet
  extends HttpServlet
{
  /**
   * Loads the web service's cache settings into the static cacheAllFiles and cachePattern fields,
   * which every instance reads. A list such as "js,css" becomes the pattern \.(js|css)$, matched
   * case-insensitively; "*" marks all ords cacheable and "" clears the pattern. Any exception is
   * only logged, leaving both fields as they were.
   */
  @Override
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    try
    {
      Optional<BIService> webService = Sys.findService(BWebService.TYPE);
      if ( webService.isPresent() && ((BWebService) webService.get()).getCacheConfig().getEnabled())
      {
        String cacheFileExtensions = ((BWebService) webService.get()).getCacheConfig().getCachedFileExtensions();

        switch (cacheFileExtensions)
        {
          case "*":
            cacheAllFiles = true;
            break;
          case "":
            cachePattern = null;
            cacheAllFiles = false;
            break;
          default:
            // Commas become regex alternation bars, so "js,CSS" turns into "js|css" and each
            // listed extension is one alternative.
            cacheFileExtensions = cacheFileExtensions.replace(",", "|").toLowerCase(Locale.ENGLISH);
            cachePattern = Pattern.compile("\\.(" + cacheFileExtensions + ")$", Pattern.CASE_INSENSITIVE);
            cacheAllFiles = false;
        }
      }
      else
      {
        // With no web service or caching turned off, no ord qualifies for long-term caching by
        // extension.
        cachePattern = null;
        cacheAllFiles = false;
      }
    }
    catch(Exception e)
    {
      LOGGER.log(Level.SEVERE, "Cannot initialize FileServlet", e);
    }
  }

  //region Web I/O
  
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Headers are applied only after the Last-Modified check passes, so a 304 reply carries no
    // content type or cache headers.
    OrdTarget target = getReadableTarget(req, resp);
    if (target == null)
      return;

    BIFile file = (BIFile)target.get();

    if (!applyLastModified(req, resp, file))
      return;
    String mimeType = getMimeType(file);

    applyContentType(resp, mimeType);
    applyCacheControl(resp, target, file);
    applyContentEncoding(req, resp, file);

    // getSession() creates a session when none exists; the body is sent between pausing and
    // resuming that session's timeout.
    withSessionTimeoutPaused(req.getSession(), () -> sendFileContentToClient(req, resp, target, file, mimeType));
    
  }

  /**
   * Runs the same checks and sets the same headers as doGet, but writes no body and leaves the
   * session timeout alone.
   */
  @Override
  @SuppressWarnings("all")
  protected void doHead(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    OrdTarget target = getReadableTarget(req, resp);
    if (target == null)
      return;

    BIFile file = (BIFile)target.get();

    if (!applyLastModified(req, resp, file))
      return;
    
    applyContentType(resp, getMimeType(file));
    applyCacheControl(resp, target, file);
    applyContentEncoding(req, resp, file);
  }  

  /**
   * Both the ord and the file content come from multipart parts named "ord" and "content". The
   * write runs privileged, and any privileged exception is handed to WebUtil.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    Context cx = (Context)req.getAttribute("niagara.context");
    Part contentPart = req.getPart("content");
    String ord = readFileOrd(req);

    // The bare "file:^" ord has nothing after the caret; it is refused with 400 before any ord is
    // built.
    if ("file:^".equals(ord))
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      throw new IOException("Path length is 0");
    }  

    // Rejects any ord containing "|" or "..", before the content stream is opened.
    if (isForbiddenFileOrd(ord))
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    try (InputStream content = contentPart.getInputStream())
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        writeFile(BOrd.make(ord), content, resp, cx);
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      WebUtil.handleServletPrivilegedException(e);
    }
  }

  /**
   * The target must pass canWrite, so only existing, non-readonly, non-dynamic text files can be
   * overwritten this way.
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    OrdTarget target = getWritableTarget(req, resp);
    if ( target == null )
      return;
    BIFile file = (BIFile) target.get();

    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        overwriteFileContents(req, resp, file);
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      WebUtil.handleServletPrivilegedException(e);
    }

  }

  /**
   * A null result means a 404 or 403 has already been sent, so callers just return.
   */
  private OrdTarget getReadableTarget(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    OrdTarget target = getTarget(req, resp);
    if (target == null)
      return null;

    if (!canRead(target))
    {
      log("Cannot read file");
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return null;
    }

    return target;
  }

  private OrdTarget getWritableTarget(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    OrdTarget target = getTarget(req, resp);
    if (target == null)
      return null;

    if (!canWrite(target))
    {
      log("Cannot write to file");
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return null;
    }
    return target;
  }

  /**
   * A missing "niagara.target" attribute is answered with 404.
   */
  private OrdTarget getTarget(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    OrdTarget target = (OrdTarget)req.getAttribute("niagara.target");
    if (target == null)
    {
      log("Target unavailable");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return null;
    }
    return target;
  }
  
  /**
   * The header is set only when the file is a BIGzipFile and the client's Accept-Encoding contains
   * "gzip"; otherwise no Content-Encoding is sent.
   */
  private static void applyContentEncoding(HttpServletRequest req, HttpServletResponse resp, BIFile file)
  {
    if (isGzipFile(file))
    {
      String accept = req.getHeader(acceptEncodingHeaderName);
      if (accept != null && accept.contains("gzip"))
        resp.setHeader(contentEncodingHeaderName, "gzip");
    }
  }

  /**
   * Returns false after setting 304, telling the caller to stop; otherwise the Last-Modified
   * header is set and true returned.
   */
  private static boolean applyLastModified(HttpServletRequest req, HttpServletResponse resp, BIFile file)
  {
    Long lastModified = getLastModifiedTimestamp(req, file);

    if (lastModified == null)
    {
      resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return false;
    }
      
    resp.setDateHeader("Last-Modified", lastModified);

    return true;
  }

  /**
   * Times are cut to whole seconds, as HTTP dates carry no milliseconds: 12345678 ms becomes
   * 12345000. With If-Modified-Since at 12345000, 12345 <= 12345 gives null, meaning not modified.
   * getDateHeader returns -1 when the header is absent, and a zero modification time skips the
   * comparison, so the file is always sent.
   */
  private static Long getLastModifiedTimestamp(HttpServletRequest req, BIFile file)
  {
    long lastModified = AccessController.doPrivileged((PrivilegedAction<Long>)() -> file.getLastModified().getMillis());
    lastModified = lastModified / 1000 * 1000;
    if (lastModified > 0)
    {
      long ifModified = req.getDateHeader("If-Modified-Since");
      if (ifModified > 0 && (lastModified / 1000) <= (ifModified / 1000))
        return null;  // it has not changed.
    }
    
     return lastModified;
  }
  
  private static void applyContentType(HttpServletResponse resp, String mimeType)
  {
    resp.setContentType(mimeType);
  }

  private static void applyCacheControl(HttpServletResponse resp, OrdTarget target, BIFile file)
  {
    resp.setHeader(cacheControlHeaderName, getCacheControlHeader(target, file));
  }

  /**
   * Three tiers: "no-cache, no-store" when caching is disabled; max-age=0 with revalidation when
   * neither the file space nor the ord qualifies; otherwise 2592000 seconds, that is 30 × 86400,
   * or 30 days.
   */
  private static String getCacheControlHeader(OrdTarget target, BIFile file)
  {
    if (isCachingDisabled(file))
      return noCacheControlHeaderValue;
    else if (!isLongTermCacheable(file) && !isLongTermCacheable(target.getOrd()))
      return cacheControlHeaderRevalidate;
    else
      return cacheControlHeaderValue;
  }

  /**
   * Caching is off in web dev mode, when niagara.web.addExpires is not "true", or for any dynamic
   * file.
   */
  private static boolean isCachingDisabled(BIFile file)
  {
    return webDev.isEnabled() || !addExpires || isDynamicFile(file);
  }

  private static boolean isDynamicFile(BIFile file)
  {
    return file instanceof BIDynamicFile;
  }

  private static boolean isGzipFile(BIFile file)
  {
    return (file instanceof BIGzipFile);
  }

  /**
   * Gzip and dynamic files report their own MIME types; other files fall back to UTF-8 plain text
   * when getMimeType returns null.
   */
  private static String getMimeType(BIFile file)
  {
    if (isGzipFile(file))
      return ((BIGzipFile) file).getGzippedMimeType();
    else if (isDynamicFile(file))
      return ((BIDynamicFile) file).getDynamicMimeType();
    else
      return Objects.toString(file.getMimeType(), "text/plain; charset=UTF-8");
  }

  /**
   * A file with no file space, or one inside a zip space or a module, counts as long-term
   * cacheable.
   */
  private static boolean isLongTermCacheable(BIFile file)
  {
    BFileSpace space = file.getFileSpace();
    return (space == null || space instanceof BZipSpace || space instanceof BModule);
  }

  /**
   * find() on the whole ord string with the $-anchored pattern means the extension must end the
   * ord.
   */
  private static boolean isLongTermCacheable(BOrd ord)
  {
      return cacheAllFiles || 
             cachePattern != null && cachePattern.matcher(ord.toString()).find();
  }

  /**
   * Only exact "text/html" or "text/css" qualifies, and only when niagara.web.snoop is "true". The
   * "snoop" request attribute overrides the parameter; if both are absent snooping is on, and any
   * value other than "true" turns it off.
   */
  private static boolean isSnoopingEnabled(HttpServletRequest req, String mimeType)
  {
    if (useSnoop && isSnoopableMimeType(mimeType))
    {
      String snoop = (String)req.getAttribute("snoop");
      if (snoop == null)
        snoop = req.getParameter("snoop");
      return snoop == null || "true".equals(snoop);
    }
    else
    {
      return false;
    }
  }

  private static boolean isSnoopableMimeType(String mimeType)
  {
    return "text/html".equals(mimeType) || "text/css".equals(mimeType);
  }

  /**
   * Dynamic files take precedence over snooping, and snooping over the plain byte copy.
   */
  private void sendFileContentToClient(HttpServletRequest req, HttpServletResponse resp, OrdTarget target, BIFile file, String mimeType)
  {
    if (isDynamicFile(file))
      sendDynamicFile(resp, target, (BIDynamicFile)file);
    else if (isSnoopingEnabled(req, mimeType))
      sendSnoopedFile(req, resp, target, file);
    else
      sendStaticFile(req, resp, target, file);
  }

  /**
   * The dynamic file writes through the response writer with a null context; status 200 is set
   * only after writing succeeds.
   */
  private void sendDynamicFile(HttpServletResponse resp, OrdTarget target, BIDynamicFile file)
  {
    try
    {
      file.write(null, target, resp.getWriter());
      resp.setStatus(HttpServletResponse.SC_OK);
    }
    catch (Exception e)
    {
      handleResponseError("Dynamic Web File Writing", e, resp);
    }
  }

  private void sendSnoopedFile(HttpServletRequest req, HttpServletResponse resp, OrdTarget target, BIFile file)
  {
    // The charset must be set before getWriter() is called, or the writer would not use UTF-8.
    resp.setCharacterEncoding("UTF-8");
    
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      try(InputStream in = file.getInputStream();
          Writer out = resp.getWriter()) 
      {
        WebSnoopHtmlWriter.pipe(target, req, in, out);
        resp.setStatus(HttpServletResponse.SC_OK);
      }
      catch (Exception e)
      {
        handleResponseError("Snoop Web File Writing", e, resp);
      }
      
      return null;
    });

  }

  /**
   * The served file may be a theme override chosen by handleThemeIcon; its bytes are piped
   * unchanged to the output stream.
   */
  private void sendStaticFile(HttpServletRequest req, HttpServletResponse resp, OrdTarget target, BIFile file)
  {
    BIFile f = handleThemeIcon(file, target, req);
    resp.setCharacterEncoding("UTF-8");
    
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      try( InputStream in = f.getInputStream();
              OutputStream out = resp.getOutputStream();) 
      {
        FileUtil.pipe(in, out);
        resp.setStatus(HttpServletResponse.SC_OK);
      }
      catch ( Exception e )
      {
        handleResponseError("Web File Writing", e, resp);
      }

      return null;
    });
  }

  //endregion
 
  //region Web File Writing

  private static String readFileOrd(HttpServletRequest req)
    throws IOException, ServletException
  {
    return readFully(req.getPart("ord"));
  }

  private static String readFully(Part part)
    throws IOException
  {
    try (InputStream in = part.getInputStream())
    {
       return StreamUtil.readFully(in);
    }
  }
  
  /**
   * Matches a literal "|" or two consecutive dots anywhere in the ord.
   */
  private static boolean isForbiddenFileOrd(String fileOrd)
  {
    return forbiddenFilePattern.matcher(fileOrd).find();
  }

  private void writeFile(BOrd fileOrd, InputStream content, HttpServletResponse resp, Context cx)
    throws IOException
  {
    // The IOException thrown after the 403 leaves doPrivileged as a PrivilegedActionException,
    // which doPost hands to WebUtil.
    if (fileWriter.isWritable(fileOrd, cx))
      fileWriter.replaceFile(fileOrd, content, cx);
    else
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);

      throw new IOException(); // kick out to prevent the return being sent
    }
  }
  //endregion
  
  //region Web File Writing
  
  private void overwriteFileContents(HttpServletRequest req, HttpServletResponse resp, BIFile file)
  {
    // The whole request body replaces the file's content; any failure goes to handleResponseError,
    // which sends 400 if the response is still uncommitted.
    try (InputStream in = req.getInputStream();
         OutputStream out = file.getOutputStream())
    {
      FileUtil.pipe(in, out);
    }
    catch (Exception e)
    {
      handleResponseError("Web File Writing", e, resp);
    }
  }
  //endregion

  //region Helpers
  
  private static void withSessionTimeoutPaused(HttpSession session, Runnable r)
  {
    // The token from pauseSessionTimeout is passed back to resumeSessionTimeout in finally, so the
    // timeout resumes even if r throws; for other session types r simply runs.
    Object pauseToken = null;
    try
    {
      if (session instanceof NiagaraSession)
        pauseToken = ((NiagaraSession)session).pauseSessionTimeout();
      r.run();
    }
    finally
    {
      if (session instanceof NiagaraSession)
        ((NiagaraSession)session).resumeSessionTimeout(pauseToken);
    }
  }

  /**
   * EofException is logged only at FINE, while other errors go to the servlet log. A 400 is sent
   * only if the response is not yet committed, and an IOException from sendError is ignored.
   */
  private void handleResponseError(String msg, Exception e, HttpServletResponse resp)
  {
    if (e instanceof EofException)
      LOGGER.log(Level.FINE, msg, e);
    else 
      log(msg, e);

    try
    {
      if (!resp.isCommitted())
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
    catch (IOException ignore)
    {
    }
  }
  
  /**
   * Non-file targets, directories and names ending in .bog or .bog.gz (any case) are refused even
   * when the target itself permits reading.
   */
  public static boolean canRead(OrdTarget target)
  {
    BObject obj = target.get();
    if (!(obj instanceof BIFile))
      return false;

    BIFile file = (BIFile)obj;

    String fileName = file.getFileName().toLowerCase(Locale.ENGLISH);

    return
      target.canRead() &&
        !file.isDirectory() &&
        !fileName.endsWith(".bog") &&
        !fileName.endsWith(".bog.gz");
  }

  /**
   * Beyond canRead's checks, the file must be permitted for writing, not readonly, a text file and
   * not a dynamic file.
   */
  public static boolean canWrite(OrdTarget target)
  {
    BObject obj = target.get();
    if (!(obj instanceof BIFile))
      return false;
  
    BIFile file = (BIFile)obj;

    String fileName = file.getFileName().toLowerCase(Locale.ENGLISH);
    
    return 
      target.canWrite() &&
          !file.isDirectory() &&
          !file.isReadonly() &&
             file instanceof BITextFile &&
        !(file instanceof BIDynamicFile) && // dynamic files are not overwritten
          !fileName.endsWith(".bog") &&
        !fileName.endsWith(".bog.gz");
  }

  private static BIFile handleThemeIcon(BIFile file, OrdTarget target, HttpServletRequest req)
  {
    BFileSpace space = file.getFileSpace();
    if(BModule.isModuleFileSpace(space))
    {
      String ordStr = target.getOrd().toString();
      if(themeImagePattern.matcher(ordStr).find())
      {
        NiagaraWebSession session = WebSessionUtil.getSession(req, false);
        if(session != null)
        {
          Object themeName = session.getAttribute("themeName");
          if(themeName != null)
          {
            try
            {
              BOrd newOrd = BOrd.make(
                "module://theme" + themeName.toString()
                  + "/imageOverrides/" + ordStr.substring(9));


              file = (BIFile) newOrd.get(BLocalHost.INSTANCE, target);
            }
            catch(Exception ignored)
            {
            }
          }
        }
      }
    }
    
    return file;
  }

  //endregion

  //region Fields
  
  private final BajaFileUtil.BajaFileWriter fileWriter = BajaFileUtil.getDefaultFileWriter();
  /**
   * Static and written by init, so every instance shares the cache settings last loaded.
   */
  private static boolean cacheAllFiles;
  private static Pattern cachePattern;
  private static final Pattern themeImagePattern = Pattern.compile("\\.(png|svg|gif|jpg|jpeg)$", Pattern.CASE_INSENSITIVE);
  private static final Pattern forbiddenFilePattern = Pattern.compile("[|]|([.][.])");
  /**
   * Read once at class load; an unset property counts as "true".
   */
  private static final boolean addExpires= 
    AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> "true".equals(System.getProperty("niagara.web.addExpires", "true")));
  private static final boolean useSnoop= 
    AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> "true".equals(System.getProperty("niagara.web.snoop", "true")));

  //endregion

  //region WebDev

  public static final WebDev webDev = WebDev.get("fileServlet");

  // Long-term caching: max-age = 30 days
  public static final String cacheControlHeaderName = "Cache-Control";

  /**
   * "private" limits storage to the client's own cache; each value is chosen by
   * getCacheControlHeader.
   */
  public static final String
    cacheControlHeaderValue = 
      "private, must-revalidate, max-age=2592000",
    cacheControlHeaderRevalidate = 
      "private, must-revalidate, max-age=0",
    noCacheControlHeaderValue = 
      "no-cache, no-store";

  public static final String acceptEncodingHeaderName = "Accept-Encoding";
  public static final String contentEncodingHeaderName = "Content-Encoding";
  
  private static final Logger LOGGER = Logger.getLogger("web");
  
  //endregion
  
}
