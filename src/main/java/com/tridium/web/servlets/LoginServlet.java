/*
 * Serves the form-based login: GET /login shows the login template for a requested user, and each
 * POST to /j_security_check advances a login conversation whose state lives in the web session.
 * The conversation's BWebCallbackHandler is kept under HANDLER_ATTRIBUTE between posts. Once the
 * handler reports completion, the authentication service makes a Subject, which either completes
 * the login at once or waits under PENDING_LOGIN_ATTRIBUTE for a password reset or the expiration
 * dialog. Completing registers the Subject with SessionManager under the session's superId and
 * creates the CSRF token that the logout confirmation form carries to POST /logout.
 */
package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.authn.UserPrincipal;
import com.tridium.session.SessionManager;
import com.tridium.web.CookieUtil;
import com.tridium.web.WebUtil;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * The login pages after the prelogin: /login (the user's login form), /login/logo and
 * /login/loginCss (from the UnauthenticatedCache), /j_security_check (the scheme's
 * conversation through the user's BWebCallbackHandler, then the login, or first the
 * password reset or the expiration dialog of the user), /logoutConfirm and /logout.
 */
public final class LoginServlet extends UnauthenticatedServlet
{
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    switch (req.getServletPath())
    {
      case "/login":
        // An authenticated session goes to the root; a request with no requested user name has not
        // passed the prelogin, so it is sent there.
        if (LoginSupport.hasAuthenticatedSession(req))
          resp.sendRedirect("/");
        else if (LoginSupport.getRequestedUsername(req) == null)
          resp.sendRedirect("/prelogin");
        else
        {
          // Called for its side effect: a pending login of a different user is dropped before the
          // form is drawn.
          getPendingLogin(req, WebSessionUtil.getSession(req, false));
          resp.setContentType("text/html; charset=utf-8");
          BLoginTemplate.getLoginTemplate().write(req, resp);
        }
        return;
      case "/login/logo":
      case "/login/loginCss":
        // Content is looked up by servlet path, and nothing cached for that path answers 404.
        UnauthenticatedCache.Content content = UnauthenticatedCache.getContent(req.getServletPath());
        if (content == null)
        {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        try
        {
          UnauthenticatedCache.send(resp, content);
        }
        catch (Exception e)
        {
          // Failures while sending are rethrown as ServletException for the container to handle.
          throw new ServletException(e);
        }
        return;
      case "/logoutConfirm":
        writeLogoutConfirm(req, resp);
        return;
      // GETs of /j_security_check and /logout land here and are sent to the logout confirmation.
      default:
        resp.sendRedirect("/logoutConfirm");
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // Only POSTs of /logout and /j_security_check are served; the other mapped paths get 405.
    if (req.getServletPath().equals("/logout"))
      logout(req, resp);
    else if (req.getServletPath().equals("/j_security_check"))
      securityCheck(req, resp);
    else
      resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  /**
   * One step of the login conversation: the user's callback handler (kept in the session
   * from the first step) answers the request; once it is done the authentication service
   * turns it into a Subject.
   */
  private static void securityCheck(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    String username = LoginSupport.getRequestedUsername(req);
    if (username == null)
    {
      resp.sendRedirect("/prelogin");
      return;
    }
    // The session is created here because the handler and any pending login must survive between
    // posts.
    NiagaraWebSession session = WebSessionUtil.getSession(req, true);
    Subject pending = getPendingLogin(req, session);
    // A waiting login turns this post into a password step instead of a new conversation.
    if (pending != null)
    {
      passwordStep(req, resp, session, pending);
      return;
    }
    BWebCallbackHandler handler = (BWebCallbackHandler)session.getAttribute(HANDLER_ATTRIBUTE);
    if (handler == null)
    {
      BAuthenticationService authn = BAuthenticationService.getService();
      // Under strict authentication the scheme selected on the request is used, otherwise the one
      // configured for the user. No scheme, or no web callback handler agent on it, fails with the
      // generic cause.
      BAuthenticationScheme scheme = authn.getStrictAuthentication() ?
        LoginSupport.getSelectedAuthenticationScheme(req) :
        ((BUserService)Sys.getService(BUserService.TYPE)).getAuthenticationSchemeForUser(username);
      handler = scheme == null ? null : scheme.getAgentOn(BWebCallbackHandler.class);
      if (handler == null)
      {
        fail(req, resp, LoginFailureCause.GENERIC);
        return;
      }
      // Stored so later posts of a multi-step scheme reuse this same handler and the state it has
      // gathered.
      session.setAttribute(HANDLER_ATTRIBUTE, handler);
    }

    int result;
    try
    {
      // 0 means the conversation is done; BWebBasicCallbackHandler reads j_username and j_password
      // and returns 0 on the first post.
      result = handler.handleRequest(req, resp);
    }
    catch (IOException e)
    {
      LOG.log(Level.FINE, "Login conversation failed", e);
      // Dropping the handler makes the next post start a new conversation.
      session.removeAttribute(HANDLER_ATTRIBUTE);
      fail(req, resp, LoginFailureCause.GENERIC);
      return;
    }
    // 1 means more steps follow: the handler stays in the session and the response is left as the
    // handler made it. Any other non-zero value ends the conversation as a failure.
    if (result != 0)
    {
      if (result != 1)
      {
        session.removeAttribute(HANDLER_ATTRIBUTE);
        fail(req, resp, LoginFailureCause.GENERIC);
      }
      return;
    }

    // Removed before the login call so the next post starts over, whether the login succeeds or
    // fails.
    session.removeAttribute(HANDLER_ATTRIBUTE);
    Subject subject;
    try
    {
      // The handler serves as the JAAS callback handler, answering the name and password callbacks
      // with the values it read.
      subject = BAuthenticationService.getService().login(username, handler);
    }
    catch (Exception e)
    {
      // Any login exception counts as invalid credentials, and only its message is logged, at
      // INFO.
      LOG.log(Level.INFO, "Login failed for " + username + ": " + e.getMessage());
      fail(req, resp, LoginFailureCause.INVALID_CREDENTIALS);
      return;
    }

    // a forced reset, or a password that expires soon, comes before the login completes
    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    BUser user = users.getUser(username);
    BAuthenticationScheme scheme = users.getAuthenticationSchemeForUser(username);
    // A forced reset takes priority over an expiring password. An expiration of 0 is skipped;
    // otherwise the dialog is shown when the time left is under the warning period. For example,
    // with a 7-day period, 3 days left shows the dialog and 10 days left does not; a negative time
    // left also shows it.
    long expires = user.getPasswordExpiration().getMillis();
    if (user.getForceResetAtNextLogin())
      session.setAttribute("forceReset", Boolean.TRUE);
    else if (expires != 0 && scheme instanceof BPasswordAuthenticationScheme && expires - System.currentTimeMillis() <
      ((BPasswordAuthenticationScheme)scheme).getGlobalPasswordConfiguration().getWarningPeriod().getMillis())
      session.setAttribute("passwordExpires", expires);
    else
    {
      completeLogin(req, resp, session, subject);
      return;
    }
    // The authenticated Subject waits in the session, and the user's next post reaches
    // passwordStep.
    session.setAttribute(PENDING_LOGIN_ATTRIBUTE, subject);
    resp.sendRedirect("/login");
  }

  /**
   * The Subject of the session's login that waits for a password reset or the expiration
   * dialog, or null; a pending login of another user than the requested one is dropped.
   */
  private static Subject getPendingLogin(HttpServletRequest req, NiagaraWebSession session)
  {
    Subject pending = session == null ? null : (Subject)session.getAttribute(PENDING_LOGIN_ATTRIBUTE);
    // A pending login is kept only while its principals include a UserPrincipal of the requested
    // name; otherwise it is removed along with its reset and dialog attributes.
    if (pending == null || pending.getPrincipals().contains(new UserPrincipal(LoginSupport.getRequestedUsername(req))))
      return pending;
    for (String name : new String[] { PENDING_LOGIN_ATTRIBUTE, "forceReset", "passwordExpires", "resetError" })
      session.removeAttribute(name);
    return null;
  }

  /**
   * A post of the expiration dialog (changePassword=true|false) or of the reset form.
   */
  private static void passwordStep(HttpServletRequest req, HttpServletResponse resp, NiagaraWebSession session, Subject pending)
    throws IOException
  {
    // The expiration flag is removed first, so the dialog is answered once; changePassword=true
    // turns it into a forced reset, and any other value completes the login.
    if (session.getAttribute("passwordExpires") != null)
    {
      session.removeAttribute("passwordExpires");
      if ("true".equals(req.getParameter("changePassword")))
      {
        session.setAttribute("forceReset", Boolean.TRUE);
        resp.sendRedirect("/login");
      }
      else
        completeLogin(req, resp, session, pending);
      return;
    }

    // The user name comes from the first UserPrincipal of the pending Subject, not from the
    // request.
    String error = resetPassword(req, pending.getPrincipals(UserPrincipal.class).iterator().next().getName());
    if (error != null)
    {
      // The pending login stays, so the user can retry the reset form with the error shown.
      session.setAttribute("resetError", error);
      resp.sendRedirect("/login");
      return;
    }
    session.removeAttribute("forceReset");
    completeLogin(req, resp, session, pending);
  }

  /**
   * Changes the user's password to the new one of the reset form.
   *
   * @return why the password was not changed, or null when it was.
   */
  private static String resetPassword(HttpServletRequest req, String username)
  {
    // The checks run in order and return the first failure's message: password change allowed for
    // this request, current password correct, new password equal to its confirmation, then the
    // scheme's strength rule.
    Lexicon lex = Lexicon.make("web", req.getLocale());
    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    BUser user = users.getUser(username);
    String newPassword = req.getParameter("j_newPassword");
    if (!WebUtil.isPasswordChangeAllowed(req))
      return lex.get("login.password.reset.httpsRequired");
    if (!user.checkPassword(req.getParameter("j_password")))
      return lex.get("login.password.reset.wrongPassword");
    if (newPassword == null || !newPassword.equals(req.getParameter("j_confirmPassword")))
      return lex.get("login.password.reset.mismatch");
    BPasswordAuthenticationScheme scheme = (BPasswordAuthenticationScheme)users.getAuthenticationSchemeForUser(username);
    String weak = scheme.getGlobalPasswordConfiguration().getPasswordStrength().checkPassword(newPassword, req.getLocale());
    if (weak != null)
      return weak;
    // A successful change also clears the forced reset and the expiration, so the next login
    // completes without a detour.
    user.setPassword(newPassword);
    user.setForceResetAtNextLogin(false);
    user.setPasswordExpiration(BAbsTime.NULL);
    return null;
  }

  private static void completeLogin(HttpServletRequest req, HttpServletResponse resp, NiagaraWebSession session, Subject subject)
    throws IOException
  {
    session.removeAttribute(PENDING_LOGIN_ATTRIBUTE);
    // A new session id after authentication keeps an id issued before login from referring to the
    // logged-in session.
    req.changeSessionId();
    // The superId links the web session to its SessionManager entry; WebEnv finds a request's user
    // through it.
    session.setSuperId(SessionManager.registerAuthenticatedSubject(subject));
    // The logout confirmation form posts this token, and the CSRF filters check it.
    session.createCsrfToken();
    String origin = LoginSupport.getOriginUri(req);
    // The origin cookie is rewritten empty with age 0, so a later login does not reuse it.
    resp.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_ORIGIN_URI, "", 0));
    resp.sendRedirect(origin == null ? "/" : origin);
  }

  private static void fail(HttpServletRequest req, HttpServletResponse resp, LoginFailureCause cause)
    throws IOException
  {
    // The failure cause is sent both in a cookie of age -1 and in the redirect's query string.
    resp.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_FAILURE_CAUSE, cause.name(), -1));
    resp.sendRedirect("/login?loginFailureCause=" + cause.name());
  }

  private static void writeLogoutConfirm(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    String token = session == null ? null : session.getCsrfToken();
    // No token means no logged-in session, so there is nothing to log out of.
    if (token == null)
    {
      resp.sendRedirect("/prelogin");
      return;
    }
    resp.setContentType("text/html; charset=utf-8");
    Lexicon lex = Lexicon.make("web", req.getLocale());
    // Lexicon text is taken HTML-safe, and the token is encoded for the attribute it sits in.
    resp.getWriter().print("<!DOCTYPE html><html><head><title>" + lex.getHtmlSafe("logout") + "</title></head><body>" +
      "<form method=\"post\" action=\"/logout\"><p>" + lex.getHtmlSafe("logout.confirm") + "</p>" +
      "<input type=\"hidden\" name=\"csrfToken\" value=\"" + Encode.forHtmlAttribute(token) + "\">" +
      "<button type=\"submit\">" + lex.getHtmlSafe("logout") + "</button></form></body></html>");
  }

  /**
   * Ends the session (the CSRF filter has checked its token) and goes back to the prelogin.
   */
  private static void logout(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    if (session != null) session.invalidate();
    resp.sendRedirect("/prelogin");
  }

  /**
   * Session attribute that holds the conversation's callback handler between posts.
   */
  private static final String HANDLER_ATTRIBUTE = "niagara.webCallbackHandler";
  /**
   * Session attribute that holds the authenticated Subject while a reset or the expiration dialog
   * is pending.
   */
  private static final String PENDING_LOGIN_ATTRIBUTE = "niagara.pendingLogin";
  private static final Logger LOG = Logger.getLogger("web.login");
}
