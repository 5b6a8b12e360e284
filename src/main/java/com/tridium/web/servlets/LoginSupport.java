package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BSSOConfiguration;
import com.tridium.session.SessionManager;
import com.tridium.web.CookieUtil;
import com.tridium.web.authn.FormsAndSchemesHandler;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.web.BWebService;
import javax.baja.web.authn.BILoginHTMLForm;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LoginSupport holds the steps of the login pages that come before the
 * credentials are checked: who is logging in, with which scheme, and
 * where to go afterwards.
 * <p>
 * The user name and the chosen scheme of a login in progress are kept in
 * the Niagara session ({@value #USERNAME_ATTRIBUTE},
 * {@value #SELECTED_SCHEME_ATTRIBUTE}) and in cookies:
 * <ul>
 *   <li>{@code niagara_userid}: the remembered user name (kept for a
 *       year, only while the web service allows username autocomplete),</li>
 *   <li>{@code niagara_essential_session_support}: the user name of the
 *       login in progress, encrypted (until the browser closes),</li>
 *   <li>{@code niagara_auth_scheme}: the chosen scheme,</li>
 *   <li>{@code niagara_sso_scheme}: the remembered single sign-on scheme.</li>
 * </ul>
 */
public final class LoginSupport
{
  private LoginSupport() {}

////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

  /**
   * Return true if the request's session belongs to an authenticated user.
   */
  public static boolean hasAuthenticatedSession(HttpServletRequest req)
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    return session != null &&
           SessionManager.getAuthenticatedSubjectFromSession(session.getSuperId()) != null;
  }

  /**
   * The user name of the login in progress, or null when none is known.
   */
  public static String getRequestedUsername(HttpServletRequest req)
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    if (session == null)
    {
      return null;
    }
    Object username = session.getAttribute(USERNAME_ATTRIBUTE);
    return username instanceof String ? (String)username : null;
  }

  /**
   * The authentication scheme chosen for the login in progress: the
   * scheme of the authentication service whose name the session holds,
   * else the default scheme that has a login form.
   */
  public static BAuthenticationScheme getSelectedAuthenticationScheme(HttpServletRequest req)
  {
    BAuthenticationService authnService = BAuthenticationService.getService();

    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    Object name = session == null ? null : session.getAttribute(SELECTED_SCHEME_ATTRIBUTE);
    BAuthenticationScheme scheme = name instanceof String ? authnService.getScheme((String)name) : null;

    return scheme != null ? scheme : authnService.getDefaultSchemeWithAgent(BILoginHTMLForm.class);
  }

  /**
   * The URI the user asked for before being sent to log in (cookie
   * {@code niagara_origin_uri}), or null. Only a path of this station
   * is returned, so that it is safe to redirect to.
   */
  public static String getOriginUri(HttpServletRequest req)
  {
    Cookie cookie = CookieUtil.getCookieFromName(req, CookieUtil.CNAME_ORIGIN_URI);
    if (cookie == null)
    {
      return null;
    }
    String uri = cookie.getValue();
    return isStationPath(uri) ? uri : null;
  }

  private static boolean isStationPath(String uri)
  {
    return uri != null &&
           uri.startsWith("/") &&
           !uri.startsWith("//") &&
           !uri.startsWith("/\\") &&
           uri.indexOf('\r') < 0 &&
           uri.indexOf('\n') < 0;
  }

////////////////////////////////////////////////////////////////
// Remembered cookies
////////////////////////////////////////////////////////////////

  /**
   * When the session holds no user name, take it from the encrypted
   * cookie of a login in progress, else from the remembered user name
   * cookie (when the web service allows username autocomplete).
   */
  public static void handleUsernameCookie(HttpServletRequest req, HttpServletResponse res)
  {
    if (getRequestedUsername(req) != null)
    {
      return;
    }

    String username = null;

    Cookie encrypted = CookieUtil.getCookieFromName(req, CookieUtil.CNAME_ENCRYPTED_USERID);
    if (encrypted != null && !encrypted.getValue().isEmpty())
    {
      try
      {
        username = CookieUtil.getDecryptedCookieValue(encrypted);
      }
      catch (IOException e)
      {
        // made by an earlier run of the station (another key), or altered
        LOG.log(Level.FINE, "Ignoring a cookie that cannot be decrypted", e);
        res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_ENCRYPTED_USERID, "", 0));
      }
    }

    if (isEmpty(username) && isUsernameRemembered())
    {
      Cookie remembered = CookieUtil.getCookieFromName(req, CookieUtil.CNAME_USERID);
      username = remembered == null ? null : remembered.getValue();
    }

    if (!isEmpty(username))
    {
      WebSessionUtil.getSession(req, true).setAttribute(USERNAME_ATTRIBUTE, username);
    }
  }

  /**
   * When the session holds no chosen scheme, take it from the
   * {@code niagara_auth_scheme} cookie, if that names a scheme of the
   * authentication service.
   */
  public static void handleSchemeCookie(HttpServletRequest req, HttpServletResponse res)
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    if (session != null && session.getAttribute(SELECTED_SCHEME_ATTRIBUTE) != null)
    {
      return;
    }

    Cookie cookie = CookieUtil.getCookieFromName(req, CookieUtil.CNAME_AUTH_SCHEME);
    if (cookie == null || cookie.getValue().isEmpty())
    {
      return;
    }

    BAuthenticationScheme scheme = BAuthenticationService.getService().getScheme(cookie.getValue());
    if (scheme == null)
    {
      res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_AUTH_SCHEME, "", 0));
      return;
    }

    WebSessionUtil.getSession(req, true).setAttribute(SELECTED_SCHEME_ATTRIBUTE, scheme.getName());
  }

  /**
   * Reset the cookies that step through the login forms of remote
   * schemes.
   */
  public static void cleanup(HttpServletRequest req, HttpServletResponse res)
  {
    FormsAndSchemesHandler.getInstance().clearFormAndSchemeCookies(res);
  }

////////////////////////////////////////////////////////////////
// Single sign-on
////////////////////////////////////////////////////////////////

  /**
   * When the user has remembered a single sign-on scheme (cookie
   * {@code niagara_sso_scheme}), redirect to that scheme's login.
   *
   * @return true if the response was redirected.
   */
  public static boolean handleSSOCookie(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    Cookie cookie = CookieUtil.getCookieFromName(req, CookieUtil.CNAME_SSO_SCHEME);
    if (cookie == null || cookie.getValue().isEmpty())
    {
      return false;
    }

    BSSOAuthenticationScheme scheme = getSSOScheme(cookie.getValue());
    if (scheme == null)
    {
      res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_SSO_SCHEME, "", 0));
      return false;
    }

    res.sendRedirect(scheme.getLoginUri());
    return true;
  }

  /**
   * Handle the choice of a single sign-on scheme on the login page (the
   * {@value #SSO_SCHEME_PARAMETER} parameter): remember it in the
   * {@code niagara_sso_scheme} cookie when the
   * {@value #REMEMBER_SSO_PARAMETER} parameter asks for it, and redirect
   * to the scheme's login.
   *
   * @return true if the request was such a choice (and has been answered).
   */
  public static boolean handleSSOPost(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    String schemeName = req.getParameter(SSO_SCHEME_PARAMETER);
    if (schemeName == null)
    {
      return false;
    }

    BSSOAuthenticationScheme scheme = getSSOScheme(schemeName);
    if (scheme == null)
    {
      res.sendRedirect(PRELOGIN_PATH);
      return true;
    }

    if (isChecked(req.getParameter(REMEMBER_SSO_PARAMETER)))
    {
      Cookie cookie = CookieUtil.createCookie(CookieUtil.CNAME_SSO_SCHEME, scheme.getName(), CookieUtil.COOKIE_AGE);
      BSSOConfiguration ssoConfiguration = BAuthenticationService.getService().getSsoConfiguration();
      String domain = ssoConfiguration.getRememberMyChoiceDomain();
      if (domain != null && !domain.isEmpty())
      {
        cookie.setDomain(domain);
      }
      res.addCookie(cookie);
    }

    res.sendRedirect(scheme.getLoginUri());
    return true;
  }

  // The supported single sign-on scheme of that name, or null.
  private static BSSOAuthenticationScheme getSSOScheme(String name)
  {
    BAuthenticationScheme scheme = BAuthenticationService.getService().getScheme(name);
    return scheme instanceof BSSOAuthenticationScheme ? (BSSOAuthenticationScheme)scheme : null;
  }

////////////////////////////////////////////////////////////////
// Prelogin form
////////////////////////////////////////////////////////////////

  /**
   * Handle the prelogin form (POST /prelogin): keep the user name
   * ({@value #USERNAME_PARAMETER}) and the chosen scheme
   * ({@value #SCHEME_PARAMETER}, when strict authentication lets the user
   * choose) in the session and in cookies, then redirect to the login
   * page. Without a user name the prelogin page is shown again.
   */
  public static void handleUsernameAndSchemeCookies(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    String username = req.getParameter(USERNAME_PARAMETER);
    if (username == null || username.trim().isEmpty())
    {
      res.sendRedirect(PRELOGIN_PATH);
      return;
    }

    boolean remember = isUsernameRemembered();
    int age = remember ? CookieUtil.COOKIE_AGE : -1;

    NiagaraWebSession session = WebSessionUtil.getSession(req, true);
    session.setAttribute(USERNAME_ATTRIBUTE, username);

    if (remember)
    {
      res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_USERID, username, CookieUtil.COOKIE_AGE));
    }
    else
    {
      res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_USERID, "", 0));
    }
    res.addCookie(CookieUtil.createEncryptedCookie(CookieUtil.CNAME_ENCRYPTED_USERID, username, -1));

    String schemeName = req.getParameter(SCHEME_PARAMETER);
    BAuthenticationScheme scheme = isEmpty(schemeName) ? null : BAuthenticationService.getService().getScheme(schemeName);
    if (scheme != null)
    {
      session.setAttribute(SELECTED_SCHEME_ATTRIBUTE, scheme.getName());
      res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_AUTH_SCHEME, scheme.getName(), age));
    }
    else
    {
      session.removeAttribute(SELECTED_SCHEME_ATTRIBUTE);
      res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_AUTH_SCHEME, "", 0));
    }

    res.sendRedirect(LOGIN_PATH);
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  // The user name is remembered across logins only while the web service
  // allows username autocomplete.
  private static boolean isUsernameRemembered()
  {
    return BWebService.getMainService().getAllowUsernameAutocomplete();
  }

  private static boolean isEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  private static boolean isChecked(String value)
  {
    return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Session attribute: the user name of the login in progress. */
  public static final String USERNAME_ATTRIBUTE = "username";
  /** Session attribute: the name of the chosen authentication scheme. */
  public static final String SELECTED_SCHEME_ATTRIBUTE = "selectedScheme";

  /** Prelogin form field: the user name. */
  public static final String USERNAME_PARAMETER = "j_username";
  /** Prelogin form field: the chosen authentication scheme (strict authentication only). */
  public static final String SCHEME_PARAMETER = "scheme";
  /** Single sign-on form field: the name of the chosen single sign-on scheme. */
  public static final String SSO_SCHEME_PARAMETER = "ssoScheme";
  /** Single sign-on form field: "true" (or a checked checkbox, "on") to remember the choice. */
  public static final String REMEMBER_SSO_PARAMETER = "rememberSsoChoice";

  private static final String PRELOGIN_PATH = "/prelogin";
  private static final String LOGIN_PATH = "/login";

  private static final Logger LOG = Logger.getLogger("web");
}
