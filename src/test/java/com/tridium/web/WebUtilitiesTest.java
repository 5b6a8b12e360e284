/*
 * Unit tests for static web helpers: encrypted cookies and cookie lookup, template substitution,
 * URI and redirect building for ords, JavaScript string escaping, detection of aborted-connection
 * exceptions, user-agent parsing and error pages. Most tests build a StubHttpServletRequest
 * directly and call the helper. Only the error-page test starts the shared TestStation, because it
 * reads the main web service. That test also changes the service's show-stack-trace flag, which is
 * the one piece of shared state, and restores it in a finally block.
 */
package com.tridium.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tridium.web.stub.StubHttpServletRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.servlet.http.Cookie;

import org.eclipse.jetty.io.EofException;
import org.junit.Test;

public class WebUtilitiesTest
{
  @Test
  public void encryptedCookieRoundTripsAndRejectsTampering()
    throws Exception
  {
    // The cookie is made with a lifetime argument of 60. The test checks that the plain value is
    // hidden, that the HttpOnly flag is set and that decryption gives the value back.
    Cookie cookie = CookieUtil.createEncryptedCookie("niagara_essential_session_support", "admin", 60);
    assertFalse(cookie.getValue().contains("admin"));
    assertTrue(cookie.isHttpOnly());
    assertEquals("admin", CookieUtil.getDecryptedCookieValue(cookie));

    String value = cookie.getValue();
    // Replaces the last two characters with "00", or with "11" when they already were "00", so the
    // value always changes; decryption must then fail with IOException rather than return other
    // text.
    cookie.setValue(value.substring(0, value.length() - 2) + (value.endsWith("00") ? "11" : "00"));
    try
    {
      CookieUtil.getDecryptedCookieValue(cookie);
      fail("a tampered cookie decrypted");
    }
    catch (IOException expected)
    {
    }
  }

  @Test
  public void cookiesAreFoundByTheirDecodedName()
  {
    StubHttpServletRequest req = new StubHttpServletRequest();
    // The raw header holds a percent-encoded value. The default lookup decodes it to "x&y", the
    // lookup with false keeps it raw, and a name that only matches the end of a cookie name finds
    // nothing.
    req.setHeader("Cookie", "other=1; niagara_userid=x%26y");
    assertEquals("x&y", CookieUtil.getCookieFromName(req, "niagara_userid").getValue());
    assertEquals("x%26y", CookieUtil.getCookieFromName(req, "niagara_userid", false).getValue());
    assertEquals(null, CookieUtil.getCookieFromName(req, "userid"));
  }

  @Test
  public void templateReplacesKnownKeysOnly()
    throws Exception
  {
    Map<String, String> map = new HashMap<>();
    // The replacement holds a dollar sign and a backslash, and both must come out literally rather
    // than act as group references. A key missing from the map is left in the text as written.
    map.put("name", "$1 \\o/");
    assertEquals("Hi $1 \\o/, $unknown.", Template.process(map, "Hi $name, $unknown."));

    // Processing the resource by ord alone still leaves its $schemes placeholder in the output.
    String form = Template.process(BOrd.make("module://web/com/tridium/web/rc/schemeSelect.vm"));
    assertTrue(form.contains("$schemes"));
  }

  @Test
  public void urisForOrds()
  {
    StubHttpServletRequest req = new StubHttpServletRequest();
    // Module ords become /module/ paths with the current RequireJS url version appended, https
    // ords pass through unchanged, and station ords are routed through the /ord? servlet.
    assertEquals("/module/web/rc/a.css?version=" + RequireJsUtil.getUrlVersion(),
      WebUtil.toUri(null, req, BOrd.make("module://web/rc/a.css")));
    assertEquals("https://h/x", WebUtil.toUri(null, req, BOrd.make("https://h/x")));
    assertTrue(WebUtil.toUri(null, req, BOrd.make("station:|slot:/Services")).startsWith("/ord?station:"));

    req.setScheme("https");
    req.setServerName("h");
    req.setServerPort(443);
    // The redirect leaves out the port when it is 443 for https and writes it otherwise, as the
    // 8443 case shows.
    assertEquals("https://h/prelogin", WebUtil.getRedirect(req, "/prelogin"));
    req.setServerPort(8443);
    assertEquals("https://h:8443/prelogin", WebUtil.getRedirect(req, "/prelogin"));
  }

  @Test
  public void jsStringLiteralsAreEscaped()
  {
    assertEquals("\\u003c/script\\u003e\\'\\\"\\\\\\n\\u2028",
      WebUtil.escapeJsStringLiteral("</script>'\"\\\n\u2028"));
  }

  @Test
  public void abortExceptionsAreFoundInCauses()
  {
    // The check walks the cause chain, so a Jetty EofException two levels down counts. An
    // IOException carrying the aborted-connection message also counts, but one with any other
    // message does not.
    assertTrue(WebUtil.isAbortException(new RuntimeException(new IOException(new EofException()))));
    assertTrue(WebUtil.isAbortException(new IOException("An established connection was aborted by the software in your host machine")));
    assertFalse(WebUtil.isAbortException(new IOException("other")));
  }

  @Test
  public void userAgentProductsAndComments()
  {
    // The parse yields two comments and Niagara4 as the second product, after Mozilla/5.0 as the
    // first; that pairing is what marks a Niagara4 WebStart agent.
    UserAgent ua = new UserAgent("Mozilla/5.0 (Windows NT 10.0; Win64) Niagara4/WebStart [en]");
    assertTrue(ua.isMozilla());
    assertEquals("5.0", ua.getProduct().versionString);
    assertEquals(2, ua.getComments().length);
    assertEquals("Niagara4", ua.getProducts()[1].name);
    assertTrue(ua.isNiagara4WebStart());

    // An MSIE comment makes MSIE the reported product, and this agent is not treated as Mozilla
    // even though its string starts with Mozilla/4.0. An empty agent string parses without error
    // and is not Mozilla either.
    UserAgent ie = new UserAgent("Mozilla/4.0 (compatible; MSIE 8.0)");
    assertEquals("MSIE", ie.getProduct().name);
    assertFalse(ie.isMozilla());
    assertFalse(ua.isNiagaraWebLauncher());
    assertFalse(new UserAgent("").isMozilla());
  }

  @Test
  public void safeErrorsTakeANiceMessageWithoutAThrowable()
    throws Exception
  {
    // The shared station must be running so the main web service exists. Stack traces are switched
    // on to exercise that path with a null throwable, and switched back off in finally so later
    // tests see them off.
    TestStation.get();
    BWebService.getMainService().setShowStackTrace(true);
    try
    {
      TestStation.Response resp = new TestStation.Response();
      WebUtil.sendSafeErrorToUser(resp, 404, null, "No such file", null);
      assertEquals(404, resp.getStatus());
    }
    finally
    {
      BWebService.getMainService().setShowStackTrace(false);
    }
  }
}
