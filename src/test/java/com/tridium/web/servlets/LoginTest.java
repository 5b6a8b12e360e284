package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.web.TestStation;
import com.tridium.web.TestStation.Browser;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BLoginTemplate;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest
{
  public static final class BTestSsoScheme extends BSSOAuthenticationScheme
  {
    public String getLoginUri() { return "/sso/start"; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestSsoScheme.class);
  }

  @BeforeClass
  public static void start()
    throws Exception
  {
    Files.writeString(TestStation.home("hello.txt").toPath(), "hello");
  }

  private static String location(HttpResponse<String> r)
  {
    assertEquals(302, r.statusCode());
    return r.headers().firstValue("Location").get().replaceFirst("^http://[^/]+", "");
  }

  @Test
  public void preloginAsksForTheUserThenSendsToTheLogin()
    throws Exception
  {
    Browser b = new Browser();
    assertTrue(b.get("/prelogin").body().contains("name=\"j_username\""));
    assertEquals("/prelogin", location(b.get("/login")));

    assertEquals("/login", location(b.form("/prelogin", "j_username=" + TestStation.USER)));
    assertEquals(TestStation.USER, b.cookie("niagara_userid"));
    assertNotNull(b.cookie("niagara_essential_session_support"));
    assertEquals("/login", location(b.get("/prelogin")));
    String login = b.get("/login").body();
    assertTrue(login, login.contains("sendClientFirstMessage") && login.contains("value=\"admin\""));

    assertEquals("/prelogin", location(b.get("/prelogin?clear=true")));
    assertTrue(b.get("/prelogin").body().contains("name=\"j_username\""));
  }

  @Test
  public void aChosenSsoSchemeIsRememberedAndLogsInThere()
    throws Exception
  {
    BAuthenticationSchemeFolder folder = BAuthenticationService.getService().getAuthenticationSchemes();
    folder.add("testSso", new BTestSsoScheme());
    try
    {
      Browser b = new Browser();
      assertTrue(b.get("/prelogin").body().contains("value=\"testSso\""));
      assertEquals("/sso/start", location(b.form("/prelogin", "ssoScheme=testSso&rememberSsoChoice=true")));
      assertEquals("testSso", b.cookie("niagara_sso_scheme"));
      assertEquals("/sso/start", location(b.get("/prelogin")));
    }
    finally
    {
      folder.remove("testSso");
    }
  }

  private static String loginPage(String attribute, Object value)
    throws Exception
  {
    TestStation.get();
    TestStation.Request req = new TestStation.Request();
    req.getSession(true).setAttribute("username", TestStation.USER);
    req.getSession(true).setAttribute(attribute, value);
    TestStation.Response resp = new TestStation.Response();
    BLoginTemplate.getLoginTemplate().write(req, resp);
    return resp.getBody();
  }

  @Test
  public void theLoginPageFollowsThePasswordStateOfTheSession()
    throws Exception
  {
    String reset = loginPage("forceReset", Boolean.TRUE);
    assertTrue(reset, reset.contains("id=\"passwordResetForm\"") && reset.contains("\"minimumLength\":10"));
    assertTrue(reset, reset.contains("id=\"resetMessage\"") && !reset.contains("ssoForm"));

    String expiring = loginPage("passwordExpires", System.currentTimeMillis() + 86400000L);
    assertTrue(expiring, expiring.contains("id=\"passwordExpirationForm\""));

    String normal = loginPage("other", "x");
    assertTrue(normal.contains("sendClientFirstMessage") && !normal.contains("resetMessage\""));
  }

  @Test
  public void scramLoginAuthenticatesTheSession()
    throws Exception
  {
    Browser b = new Browser();
    assertEquals(403, b.get("/file/hello.txt").statusCode());
    assertEquals("/", location(b.login(TestStation.USER, TestStation.PASSWORD)));
    assertEquals("hello", b.get("/file/hello.txt").body());
    assertEquals("/", location(b.get("/prelogin")));
  }

  @Test
  public void aWrongPasswordSendsBackToTheLoginPage()
    throws Exception
  {
    Browser b = new Browser();
    String failed = location(b.login(TestStation.USER, "wrong-password"));
    assertEquals("/login?loginFailureCause=INVALID_CREDENTIALS", failed);
    assertTrue(b.get(failed).body().contains("Invalid user name or password."));
    assertEquals(403, b.get("/file/hello.txt").statusCode());

    // a final message without a first one breaks off the conversation
    b.form("/prelogin", "j_username=" + TestStation.USER);
    assertEquals("/login?loginFailureCause=GENERIC", location(b.send("POST", "/j_security_check",
      "application/x-niagara-login-support", "action=sendClientFinalMessage&clientFinalMessage=c=biws,r=x,p=y")));
  }

  @Test
  public void logoutNeedsTheSessionsCsrfToken()
    throws Exception
  {
    assertEquals(403, new Browser().form("/logout", "csrfToken=x").statusCode());

    Browser b = new Browser();
    b.login(TestStation.USER, TestStation.PASSWORD);
    assertEquals("/logoutConfirm", location(b.form("/logout", "csrfToken=wrong")));
    assertEquals(403, b.send("PUT", "/file/hello.txt", "text/plain", "x", "x-niagara-csrfToken", "wrong").statusCode());
    assertEquals("hello", b.get("/file/hello.txt").body());

    assertEquals("/prelogin", location(b.form("/logout", "csrfToken=" + ServletsTest.csrfToken(b))));
    assertEquals(403, b.get("/file/hello.txt").statusCode());
    assertEquals("/prelogin", location(b.get("/logoutConfirm")));
  }
}
