package com.tridium.web.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Static methods to get the Niagara session of a web request.
 */
public final class WebSessionUtil
{
  private WebSessionUtil() {}

  /**
   * Get the Niagara session of the request: the one NiagaraWebSession over
   * the request's HttpSession, kept as an attribute of the HttpSession.
   *
   * @param req the request.
   * @param create true to create the session when the request has none.
   * @return the session, or null when the request has none and create is false.
   */
  public static NiagaraWebSession getSession(HttpServletRequest req, boolean create)
  {
    HttpSession httpSession = req.getSession(create);
    if (httpSession == null)
    {
      return null;
    }

    synchronized (httpSession)
    {
      Object session = httpSession.getAttribute(SESSION_ATTRIBUTE);
      if (session instanceof NiagaraWebSession)
      {
        return (NiagaraWebSession)session;
      }

      NiagaraWebSession niagaraSession = new NiagaraWebSession(httpSession);
      httpSession.setAttribute(SESSION_ATTRIBUTE, niagaraSession);
      return niagaraSession;
    }
  }

  private static final String SESSION_ATTRIBUTE = "niagara.session";
}
