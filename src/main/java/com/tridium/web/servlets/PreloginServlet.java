/*
 * Shows the pre-login page that lets users pick an authentication scheme and sends them on to the
 * login page. GET redirects already-authenticated users to the root, processes username and scheme
 * cookies, and handles clear=true by removing the remembered username and scheme from the session
 * and cookies. Otherwise it redirects to /login once a username is known, lets SSO handling take
 * over, or renders the login template. POST gives SSO handling the first chance and then stores
 * the username and scheme cookies.
 */
package com.tridium.web.servlets;

import com.tridium.web.CookieUtil;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;

import javax.baja.web.BLoginTemplate;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The purpose of this servlet is to show the list of available auth schemes & forward the user on to the appropriate login page accordingly.
 */
public final class PreloginServlet extends UnauthenticatedServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Authenticated users never see the pre-login page and are sent to the root.
    if (LoginSupport.hasAuthenticatedSession(request))
    {
      response.sendRedirect("/");
      return;
    }

    // Cookies are processed before the clear check, so a clear request still removes whatever
    // these calls stored.
    LoginSupport.handleUsernameCookie(request, response);
    LoginSupport.handleSchemeCookie(request, response);

    String query = request.getQueryString();
    // The raw query string is searched as a substring, not parsed, so clear=true anywhere in it
    // triggers the reset.
    if (query != null && query.contains("clear=true"))
    {
      NiagaraWebSession existingSession = WebSessionUtil.getSession(request, false);
      if (existingSession != null)
      {
        existingSession.removeAttribute("username");
        existingSession.removeAttribute("selectedScheme");
      }

      // A max age of 0 makes the browser drop the user id, encrypted user id and scheme cookies;
      // the redirect then reloads the page without the clear flag.
      response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_USERID, "", 0));
      response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_ENCRYPTED_USERID, "", 0));
      response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_AUTH_SCHEME, "", 0));
      response.sendRedirect("/prelogin");
      return;
    }

    String username = LoginSupport.getRequestedUsername(request);
    // A known username means the scheme step is done, so the user goes straight to the login page.
    if (username != null)
    {
      response.sendRedirect("/login");
      return;
    }

    // When SSO handling returns true it has already written the response, so nothing more may be
    // written here.
    if (LoginSupport.handleSSOCookie(request, response))
    {
      return;
    }

    response.setContentType("text/html; charset=utf-8");
    BLoginTemplate.getLoginTemplate().write(request, response);
    // Cleanup runs only after the template has been written.
    LoginSupport.cleanup(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    if (LoginSupport.handleSSOPost(request, response))
    {
      return;
    }

    // Reached only when SSO handling did not take the POST.
    LoginSupport.handleUsernameAndSchemeCookies(request, response);
  }
}
