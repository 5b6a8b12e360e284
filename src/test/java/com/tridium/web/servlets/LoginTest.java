/*
 * End-to-end tests of the web login flow against the shared TestStation. They cover the prelogin
 * page that collects the user name, the login page it leads to, SCRAM and basic password logins,
 * SSO scheme choice, forced and expiring password changes, and logout guarded by a CSRF token.
 * Each test drives a Browser that keeps cookies between requests, and reads redirect targets
 * through the location helper. A file written to the station home before the class runs serves as
 * the protected resource: it returns 403 before login and its contents after. The SSO scheme and
 * the HTTPS-for-passwords setting are restored in finally blocks, but added users stay in the
 * station.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BBasicAuthenticationScheme;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.web.TestStation;
import com.tridium.web.TestStation.Browser;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest
{
  /**
   * SSO scheme whose login URI is where a chosen SSO login redirects, as the prelogin test
   * asserts.
   */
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
    // Creates hello.txt in the station home before any test, so whether /file/hello.txt is served
    // shows whether the session is logged in.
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
    // Without a chosen user, /login redirects back to /prelogin.
    assertEquals("/prelogin", location(b.get("/login")));

    // Posting the user name sets niagara_userid and the essential-session cookie and redirects to
    // /login. From then on /prelogin itself redirects to /login, and the login page carries the
    // SCRAM client script with the name filled in.
    assertEquals("/login", location(b.form("/prelogin", "j_username=" + TestStation.USER)));
    assertEquals(TestStation.USER, b.cookie("niagara_userid"));
    assertNotNull(b.cookie("niagara_essential_session_support"));
    assertEquals("/login", location(b.get("/prelogin")));
    String login = b.get("/login").body();
    assertTrue(login, login.contains("sendClientFirstMessage") && login.contains("value=\"admin\""));

    // clear=true forgets the chosen user, so the name form is shown again.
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
      // A configured SSO scheme is offered on the prelogin page. Choosing it with
      // rememberSsoChoice stores its name in niagara_sso_scheme, so the next /prelogin goes
      // straight to its login URI.
      assertTrue(b.get("/prelogin").body().contains("value=\"testSso\""));
      assertEquals("/sso/start", location(b.form("/prelogin", "ssoScheme=testSso&rememberSsoChoice=true")));
      assertEquals("testSso", b.cookie("niagara_sso_scheme"));
      assertEquals("/sso/start", location(b.get("/prelogin")));
    }
    finally
    {
      // Removes the scheme so other tests see only the station's own schemes.
      folder.remove("testSso");
    }
  }

  /**
   * Renders the login template for a session that already holds the user name, after storing each
   * name/value pair from attributes on the session. The arguments must alternate a String name and
   * a value, or the cast or the index fails.
   */
  private static String loginPage(Object... attributes)
    throws Exception
  {
    TestStation.get();
    TestStation.Request req = new TestStation.Request();
    req.getSession(true).setAttribute("username", TestStation.USER);
    for (int i = 0; i < attributes.length; i += 2)
      req.getSession(true).setAttribute((String)attributes[i], attributes[i + 1]);
    TestStation.Response resp = new TestStation.Response();
    BLoginTemplate.getLoginTemplate().write(req, resp);
    return resp.getBody();
  }

  @Test
  public void theLoginPageFollowsThePasswordStateOfTheSession()
    throws Exception
  {
    // forceReset shows the reset form with the password rules written as JSON, here a minimum
    // length of 10, and leaves out the SSO form.
    String reset = loginPage("forceReset", Boolean.TRUE);
    assertTrue(reset, reset.contains("id=\"passwordResetForm\"") && reset.contains("\"minimumLength\":10"));
    assertTrue(reset, reset.contains("id=\"resetMessage\"") && !reset.contains("ssoForm"));
    String error = loginPage("forceReset", Boolean.TRUE, "resetError", "The password can't contain the user name.");
    // The reset error reaches the page inside a JavaScript alert, with the apostrophe written as
    // \x27 so it cannot end the single-quoted string.
    assertTrue(error, error.contains("alert('Error resetting password:\\n\\nThe password can\\x27t contain the user name.');"));

    // An expiry one day ahead (86400000 ms) switches to the expiration form, while an unrelated
    // attribute leaves the normal SCRAM page.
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
    // A new browser has no session, so the file is refused with 403. After a successful login it
    // redirects to /, the file is served, and /prelogin then sends to / as well.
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
    // A wrong password redirects to /login with INVALID_CREDENTIALS as the failure cause, and that
    // page shows the matching message.
    assertEquals("/login?loginFailureCause=INVALID_CREDENTIALS", failed);
    assertTrue(b.get(failed).body().contains("Invalid user name or password."));
    assertEquals(403, b.get("/file/hello.txt").statusCode());

    // a final message without a first one breaks off the conversation
    b.form("/prelogin", "j_username=" + TestStation.USER);
    // The POST jumps straight to the final SCRAM step with a made-up message. With no first
    // message on record, the server reports GENERIC rather than INVALID_CREDENTIALS.
    assertEquals("/login?loginFailureCause=GENERIC", location(b.send("POST", "/j_security_check",
      "application/x-niagara-login-support", "action=sendClientFinalMessage&clientFinalMessage=c=biws,r=x,p=y")));
  }

  @Test
  public void logoutNeedsTheSessionsCsrfToken()
    throws Exception
  {
    // A browser without a session gets 403 from logout whatever token it sends.
    assertEquals(403, new Browser().form("/logout", "csrfToken=x").statusCode());

    Browser b = new Browser();
    b.login(TestStation.USER, TestStation.PASSWORD);
    // With a session, a wrong token leads to the logout confirmation page instead of logging out.
    // A PUT with a wrong header token is refused, so the file keeps its contents.
    assertEquals("/logoutConfirm", location(b.form("/logout", "csrfToken=wrong")));
    assertEquals(403, b.send("PUT", "/file/hello.txt", "text/plain", "x", "x-niagara-csrfToken", "wrong").statusCode());
    assertEquals("hello", b.get("/file/hello.txt").body());

    // Only the session's real token, read by ServletsTest.csrfToken, logs out. Afterwards the file
    // is refused again and the confirmation page sends to /prelogin.
    assertEquals("/prelogin", location(b.form("/logout", "csrfToken=" + ServletsTest.csrfToken(b))));
    assertEquals(403, b.get("/file/hello.txt").statusCode());
    assertEquals("/prelogin", location(b.get("/logoutConfirm")));
  }

  /**
   * Both passwords are 12 characters long and contain digits, so they pass the rules that the
   * refused cases below break one at a time.
   */
  private static final String OLD_PASSWORD = "Old-pass1234";
  private static final String NEW_PASSWORD = "New-pass5678";

  private static BUser addUser(String name, String scheme)
    throws Exception
  {
    TestStation.get();
    // Creates the user with OLD_PASSWORD under the named authentication scheme. TestStation.get()
    // runs first so the user service exists.
    return ((BUserService)Sys.getService(BUserService.TYPE)).addUser(name, OLD_PASSWORD, scheme);
  }

  @Test
  public void basicUsersLogInWithTheirPassword()
    throws Exception
  {
    // A basic-scheme user gets a plain password field on /login and logs in by posting name and
    // password to /j_security_check.
    addUser("basic", BBasicAuthenticationScheme.NAME);
    Browser b = new Browser();
    b.form("/prelogin", "j_username=basic");
    assertTrue(b.get("/login").body().contains("name=\"j_password\""));
    assertEquals("/login?loginFailureCause=INVALID_CREDENTIALS", location(b.form("/j_security_check", "j_username=basic&j_password=wrong")));
    assertEquals(403, b.get("/file/hello.txt").statusCode());
    assertEquals("/", location(b.form("/j_security_check", "j_username=basic&j_password=" + OLD_PASSWORD)));
    assertEquals("hello", b.get("/file/hello.txt").body());
  }

  /**
   * Posts a password change and expects a redirect back to /login, with the reset form still shown
   * and the given reason on the page.
   */
  private static void assertResetRefused(Browser b, String current, String newPassword, String confirm, String why)
    throws Exception
  {
    assertEquals("/login", location(b.form("/j_security_check",
      "j_password=" + current + "&j_newPassword=" + newPassword + "&j_confirmPassword=" + confirm)));
    String page = b.get("/login").body();
    assertTrue(page, page.contains("id=\"passwordResetForm\"") && page.contains(why));
  }

  @Test
  public void aForcedResetChangesThePasswordBeforeTheLogin()
    throws Exception
  {
    BUser user = addUser("resetter", BDigestAuthenticationScheme.NAME);
    user.setForceResetAtNextLogin(true);
    Browser b = new Browser();
    // A user flagged for reset is sent back to /login after the right password and is not logged
    // in. The change itself is refused while passwords require HTTPS, because the Browser talks
    // plain http.
    assertEquals("/login", location(b.login("resetter", OLD_PASSWORD)));
    assertEquals(403, b.get("/file/hello.txt").statusCode());
    assertResetRefused(b, OLD_PASSWORD, NEW_PASSWORD, NEW_PASSWORD, "Passwords can only be changed over HTTPS.");

    // The HTTPS requirement is lifted so each password rule can be checked, then restored in
    // finally because the web service is shared.
    BWebService.getMainService().setRequireHttpsForPasswords(false);
    try
    {
      assertResetRefused(b, "wrong", NEW_PASSWORD, NEW_PASSWORD, "The current password is not correct.");
      assertResetRefused(b, OLD_PASSWORD, NEW_PASSWORD, "Other-pass5678", "do not match");
      // Each refusal breaks one rule: a wrong current password, a mismatched confirmation, 7
      // characters against the minimum of 10, or no digit.
      assertResetRefused(b, OLD_PASSWORD, "Short-1", "Short-1", "at least 10 characters");
      assertResetRefused(b, OLD_PASSWORD, "no-digits-here", "no-digits-here", "at least 1 digits");
      assertEquals("/", location(b.form("/j_security_check",
        "j_password=" + OLD_PASSWORD + "&j_newPassword=" + NEW_PASSWORD + "&j_confirmPassword=" + NEW_PASSWORD)));
    }
    finally
    {
      BWebService.getMainService().setRequireHttpsForPasswords(true);
    }
    // A successful change logs the session in and clears the reset flag. Afterwards only the new
    // password works in a fresh browser.
    assertEquals("hello", b.get("/file/hello.txt").body());
    assertFalse(user.getForceResetAtNextLogin());
    assertEquals("/", location(new Browser().login("resetter", NEW_PASSWORD)));
    assertEquals("/login?loginFailureCause=INVALID_CREDENTIALS", location(new Browser().login("resetter", OLD_PASSWORD)));
  }

  @Test
  public void anExpiringPasswordIsChangedOrKeptFromTheDialog()
    throws Exception
  {
    // An expiry three days ahead makes the login stop at the expiration dialog.
    addUser("expiring", BDigestAuthenticationScheme.NAME).setPasswordExpiration(BAbsTime.make(System.currentTimeMillis() + 3 * 86400000L));
    Browser yes = new Browser();
    assertEquals("/login", location(yes.login("expiring", OLD_PASSWORD)));
    assertTrue(yes.get("/login").body().contains("id=\"passwordExpirationForm\""));
    // changePassword=true leads to the reset form without logging in. A separate browser that
    // posts false keeps the old password and is logged in.
    assertEquals("/login", location(yes.form("/j_security_check", "changePassword=true")));
    assertTrue(yes.get("/login").body().contains("id=\"passwordResetForm\""));
    assertEquals(403, yes.get("/file/hello.txt").statusCode());

    Browser no = new Browser();
    assertEquals("/login", location(no.login("expiring", OLD_PASSWORD)));
    assertEquals("/", location(no.form("/j_security_check", "changePassword=false")));
    assertEquals("hello", no.get("/file/hello.txt").body());
  }
}
