package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tridium.authn.UserPrincipal;
import com.tridium.web.TestStation;
import com.tridium.web.TestStation.Browser;
import com.tridium.web.WebServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BExporter;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BBlob;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.baja.web.http.BCspHeaderProvider;
import javax.security.auth.Subject;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServletsTest
{
  /**
   * Its properties are set from view parameters. export writes the title and the byte length of
   * data.
   */
  public static final class BTextExporter extends BExporter
  {
    public static final Property title = newProperty(0, "", null);
    public static final Property data = newProperty(0, BBlob.make(new byte[] { 1 }), null);
    public String getFileMimeType() { return "text/csv"; }
    public String getFileExtension() { return "csv"; }
    public void export(Context op) throws Exception
    {
      ((NWebOp)op).getResponse().getWriter().print(getString(title) + "," + ((BBlob)get(data)).copyBytes().length);
    }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTextExporter.class);
  }

  public static final class BHelloServlet extends BWebServlet
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHelloServlet.class);
  }

  /**
   * Shared by all tests: one browser never logs in, the other logs in once in start(), and
   * csrfToken belongs to that session.
   */
  private static Browser anonymous;
  private static Browser user;
  private static String csrfToken;

  @BeforeClass
  public static void start()
    throws Exception
  {
    Files.writeString(TestStation.home("hello.txt").toPath(), "hello");
    Files.writeString(TestStation.home("page.html").toPath(), "<link href=\"module://web/rc/a.css\">");
    Files.writeString(TestStation.home("old.bog").toPath(), "<bog/>");
    // Holds the only files the login resources may come from.
    TestStation.home("public").mkdir();
    Files.write(TestStation.home("public/logo.png").toPath(), new byte[] { 'P', 'N', 'G' });
    // Lets a test check that a .gz file is sent with gzip Content-Encoding when the client accepts
    // it.
    Files.write(TestStation.home("app.js.gz").toPath(), new byte[] { 31, -117, 8, 0 });
    anonymous = new Browser();
    user = new Browser();
    // The login must redirect before the token page can be read.
    assertEquals(302, user.login(TestStation.USER, TestStation.PASSWORD).statusCode());
    csrfToken = csrfToken(user);
  }

  /**
   * Reads the hidden token of the logout confirmation page; the browser must be logged in or the
   * match fails.
   */
  public static String csrfToken(Browser browser)
    throws Exception
  {
    Matcher m = Pattern.compile("name=\"csrfToken\" value=\"([^\"]+)\"").matcher(browser.get("/logoutConfirm").body());
    assertTrue(m.find());
    return m.group(1);
  }

  private static BWebService web()
  {
    return BWebService.getMainService();
  }

  @Test
  public void robotsAndFaviconAreServedToAnyoneWithTheSecurityHeaders()
    throws Exception
  {
    HttpResponse<String> robots = anonymous.get("/robots.txt");
    assertEquals(DefaultServlet.robotsTxt, robots.body());
    assertEquals("nosniff", robots.headers().firstValue("X-Content-Type-Options").get());
    assertEquals("DENY", robots.headers().firstValue("X-Frame-Options").get());
    assertEquals("1; mode=block", robots.headers().firstValue("X-XSS-Protection").get());
    // The test station's policy allows WebSocket connections to the loopback address.
    assertTrue(robots.headers().firstValue("Content-Security-Policy").get().contains("ws://127.0.0.1:"));

    HttpResponse<String> icon = anonymous.get("/favicon.ico");
    assertEquals(200, icon.statusCode());
    assertEquals("image/x-icon", icon.headers().firstValue("Content-Type").get());
  }

  @Test
  public void cspReportsFaultTheProvider()
    throws Exception
  {
    BCspHeaderProvider csp = web().getHttpHeaderProviders().getContentSecurityPolicy();
    // A violation report faults the provider and records the violation text, and a malformed body
    // gets 400. The fault is cleared because the provider is shared.
    HttpResponse<String> r = anonymous.send("POST", "/csp-reports", "application/csp-report",
      "{\"csp-report\":{\"violated-directive\":\"script-src\",\"blocked-uri\":\"http://evil.test/x.js\"}}");
    assertEquals(204, r.statusCode());
    assertEquals(BStatus.fault, csp.getStatus());
    assertTrue(csp.getViolationText().startsWith("script-src blocked http://evil.test/x.js"));
    assertEquals(400, anonymous.send("POST", "/csp-reports", "application/csp-report", "nonsense").statusCode());
    csp.clearFaultStatus();
  }

  @Test
  public void loginResourcesComeOnlyFromModulesOrPublicFiles()
    throws Exception
  {
    Files.write(TestStation.home("secret.png").toPath(), new byte[] { 'S' });
    try
    {
      // A logo from the public folder is served to anyone. One pointing at another station file
      // gives 404 even though the file exists.
      web().add("logo", BOrd.make("file:^^public/logo.png"));
      assertEquals("PNG", anonymous.get("/login/logo").body());
      web().set("logo", BOrd.make("file:^secret.png"));
      assertEquals(404, anonymous.get("/login/logo").statusCode());
      web().add("favicon", BOrd.make("file:^^public/logo.png"));
      assertEquals("PNG", anonymous.get("/favicon.ico").body());

      // A favicon served without login lands in the unauthenticated cache, which only a logged-in
      // user may inspect.
      HttpResponse<String> spy = user.get("/ord?spy:/webFileCache/unauthenticatedCache");
      assertTrue(spy.body(), spy.body().contains("Unauthenticated Cache [1]") && spy.body().contains("/favicon.ico"));
      assertEquals(403, anonymous.get("/ord?spy:/webFileCache/unauthenticatedCache").statusCode());
    }
    finally
    {
      web().remove("logo");
      if (web().get("favicon") != null) web().remove("favicon");
    }
    // With the custom favicon removed, the default one is served again.
    assertEquals(1150, anonymous.get("/favicon.ico").body().length());
  }

  @Test
  public void requestsRunAsTheirSessionsUser()
    throws Exception
  {
    assertEquals(403, anonymous.get("/file/hello.txt").statusCode());
    assertEquals("hello", user.get("/file/hello.txt").body());
  }

  @Test
  public void filesAreReadWithTheirCacheHeaders()
    throws Exception
  {
    HttpResponse<String> r = user.get("/file/hello.txt");
    String lastModified = r.headers().firstValue("Last-Modified").get();
    assertEquals(FileServlet.cacheControlHeaderRevalidate, r.headers().firstValue("Cache-Control").get());
    // Sending Last-Modified back as If-Modified-Since gives 304. HEAD gives 200 with an empty
    // body.
    assertEquals(304, user.get("/file/hello.txt", "If-Modified-Since", lastModified).statusCode());
    HttpResponse<String> head = user.send("HEAD", "/file/hello.txt", null, null);
    assertEquals(200, head.statusCode());
    assertEquals("", head.body());

    r = user.get("/module/web/com/tridium/web/rc/logoN4.vm");
    // Module files get the long cache header, and station files the revalidate one.
    assertEquals(FileServlet.cacheControlHeaderValue, r.headers().firstValue("Cache-Control").get());
    assertEquals("gzip", user.get("/file/app.js.gz", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").get());
    // Module ords in served HTML are rewritten to versioned /module URLs.
    assertTrue(user.get("/file/page.html").body().contains("href=\"/module/web/rc/a.css?version="));
  }

  @Test
  public void filesThatMayNotBeServedAreRefused()
    throws Exception
  {
    // .bog files and directories give 403 and a missing file gives 404. Module files cannot be
    // written even with a valid token.
    assertEquals(403, user.get("/file/old.bog").statusCode());
    assertEquals(403, user.get("/file/public").statusCode());
    assertEquals(404, user.get("/file/missing.txt").statusCode());
    assertEquals(403, user.send("PUT", "/module/web/com/tridium/web/rc/logoN4.vm", "text/plain", "x",
      "x-niagara-csrfToken", csrfToken).statusCode());
    // An ord leading outside the station home is refused. An empty ord gives 400 for a reason
    // other than the token.
    assertEquals(403, upload("file:^../outside.txt").statusCode());
    HttpResponse<String> empty = upload("file:^");
    assertEquals(400, empty.statusCode());
    assertFalse(empty.body(), empty.body().contains("CSRF token"));
  }

  /**
   * Multipart body with boundary "b": the "ord" field names the target, and the "content" part
   * carries "uploaded".
   */
  private static HttpResponse<String> upload(String ord)
    throws Exception
  {
    String body = "--b\r\nContent-Disposition: form-data; name=\"ord\"\r\n\r\n" + ord +
      "\r\n--b\r\nContent-Disposition: form-data; name=\"content\"; filename=\"x\"\r\n\r\nuploaded\r\n--b--\r\n";
    return user.send("POST", "/file/", "multipart/form-data; boundary=b", body, "x-niagara-csrfToken", csrfToken);
  }

  @Test
  public void filesAreWrittenByUploadAndPut()
    throws Exception
  {
    assertEquals(200, upload("file:^up.txt").statusCode());
    File up = TestStation.home("up.txt");
    assertEquals("uploaded", Files.readString(up.toPath()));
    assertEquals(200, user.send("PUT", "/file/up.txt", "text/plain", "replaced", "x-niagara-csrfToken", csrfToken).statusCode());
    assertEquals("replaced", Files.readString(up.toPath()));
  }

  @Test
  public void aFileIsSentWithTheSessionTimeoutPaused()
    throws Exception
  {
    // A hand-built request, so FileServlet runs behind the same filters as in the server.
    TestStation.Request req = new TestStation.Request()
    {
      public String getMethod() { return "GET"; }
      public String getServletPath() { return "/file"; }
      public String getPathInfo() { return "/hello.txt"; }
    };
    req.getSession().setMaxInactiveInterval(1800);
    // An array so the anonymous stream can record the timeout seen while writing.
    int[] whileSent = { 0 };
    TestStation.Response resp = new TestStation.Response()
    {
      public ServletOutputStream getOutputStream()
      {
        return new ServletOutputStream()
        {
          public void write(int b) { whileSent[0] = req.getSession().getMaxInactiveInterval(); }
          public boolean isReady() { return true; }
          public void setWriteListener(WriteListener listener) {}
        };
      }
    };
    // The filters run as the user through Subject.doAs, as for a logged-in request.
    Subject subject = new Subject();
    subject.getPrincipals().add(new UserPrincipal(TestStation.USER));
    Subject.doAs(subject, (PrivilegedExceptionAction<Void>)() -> {
      new WebServer.SessionFilter().doFilter(req, resp, (q, r) ->
        new WebServer.OrdTargetFilter().doFilter(q, r, (q2, r2) -> new FileServlet().service(q2, r2)));
      return null;
    });
    // The timeout is -1 while bytes are written, so a long download cannot expire the session.
    // Afterwards it is back at 1800.
    assertEquals(-1, whileSent[0]);
    assertEquals(1800, req.getSession().getMaxInactiveInterval());
  }

  @Test
  public void theOrdServletNeedsALicenceExceptForSpyPages()
    throws Exception
  {
    // A station slot ord gives 403 to this user and a missing slot gives 404. Spy pages open only
    // after login.
    assertEquals(403, user.get("/ord?station:%7Cslot:/Services").statusCode());
    assertEquals(404, user.get("/ord?station:%7Cslot:/nothing").statusCode());
    assertTrue(user.get("/ord?spy:/").body().contains("webFileCache"));
    assertEquals(403, anonymous.get("/ord?spy:/").statusCode());
  }

  @Test
  public void exportersTakeTheViewParameters()
    throws Exception
  {
    // Parameters after "?" in the view, separated by ";", set exporter properties of the same
    // name. fileName names the download, with the exporter's extension added.
    HttpResponse<String> r = user.get("/ord?spy:/%7Cview:webTest:TextExporter?title=Hi;data=AgI=;fileName=report");
    assertEquals("Hi,1", r.body());
    assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/csv"));
    assertTrue(r.headers().firstValue("Content-Disposition").get().contains("report.csv"));
  }

  @Test
  public void webServletTargetsRedirectToTheirServlet()
    throws Exception
  {
    BHelloServlet servlet = new BHelloServlet();
    servlet.setServletName("hello");
    TestStation.get().add("hello", servlet);
    try
    {
      HttpResponse<String> r = anonymous.get("/ord?station:%7Cslot:/hello%7Cview:main?a=b%20c");
      assertEquals(302, r.statusCode());
      // Redirects to the servlet's name with the view as viewid. Other parameters are kept, with
      // the space encoded as "+".
      assertTrue(r.headers().firstValue("Location").get().endsWith("/hello?viewid=main&a=b+c"));
    }
    finally
    {
      TestStation.get().remove("hello");
    }
  }
}
