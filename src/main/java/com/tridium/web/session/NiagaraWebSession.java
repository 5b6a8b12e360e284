package com.tridium.web.session;

import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * NiagaraWebSession is the station's session over the web container's
 * HttpSession. There is one per HttpSession (see
 * {@link WebSessionUtil#getSession}); it keeps its state as attributes of
 * the HttpSession, so that it lives and dies with it:
 * <ul>
 *   <li>the super id under which the SessionManager keeps the session's
 *       authenticated Subject ({@value #SUPER_ID_ATTRIBUTE}),</li>
 *   <li>the session's CSRF token ({@value #CSRF_TOKEN_ATTRIBUTE}).</li>
 * </ul>
 * When the HttpSession ends (logout or timeout) the super id is removed
 * from the SessionManager. It is itself an HttpSession over the container's
 * one, which the web server hands to the servlets as the request's session.
 */
@SuppressWarnings("deprecation")
public final class NiagaraWebSession
  implements NiagaraSession, HttpSession, HttpSessionBindingListener
{
  NiagaraWebSession(HttpSession httpSession)
  {
    this.httpSession = httpSession;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  @Override
  public Object getAttribute(String name)
  {
    return httpSession.getAttribute(name);
  }

  @Override
  public void setAttribute(String name, Object value)
  {
    httpSession.setAttribute(name, value);
  }

  @Override
  public void removeAttribute(String name)
  {
    httpSession.removeAttribute(name);
  }

  @Override
  public Enumeration<String> getAttributeNames()
  {
    return httpSession.getAttributeNames();
  }

  @Override
  public Object getValue(String name)
  {
    return httpSession.getValue(name);
  }

  @Override
  public String[] getValueNames()
  {
    return httpSession.getValueNames();
  }

  @Override
  public void putValue(String name, Object value)
  {
    httpSession.putValue(name, value);
  }

  @Override
  public void removeValue(String name)
  {
    httpSession.removeValue(name);
  }

////////////////////////////////////////////////////////////////
// Super id
////////////////////////////////////////////////////////////////

  /**
   * The id under which the SessionManager keeps this session's
   * authenticated Subject, or null when the session is not authenticated.
   */
  @Override
  public String getSuperId()
  {
    return (String)httpSession.getAttribute(SUPER_ID_ATTRIBUTE);
  }

  public void setSuperId(String superId)
  {
    this.superId = superId;
    httpSession.setAttribute(SUPER_ID_ATTRIBUTE, superId);
  }

////////////////////////////////////////////////////////////////
// CSRF token
////////////////////////////////////////////////////////////////

  /**
   * The session's CSRF token, or null when none has been created.
   */
  public String getCsrfToken()
  {
    return (String)httpSession.getAttribute(CSRF_TOKEN_ATTRIBUTE);
  }

  /**
   * Make a new random CSRF token for the session, replacing any earlier one.
   *
   * @return the new token.
   */
  public String createCsrfToken()
  {
    byte[] bytes = new byte[CSRF_TOKEN_BYTES];
    RANDOM.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    httpSession.setAttribute(CSRF_TOKEN_ATTRIBUTE, token);
    return token;
  }

////////////////////////////////////////////////////////////////
// Session timeout
////////////////////////////////////////////////////////////////

  /**
   * Keep the session from timing out (for example while a long download
   * runs) until every token returned by this method has been passed to
   * {@link #resumeSessionTimeout(Object)}.
   */
  @Override
  public synchronized Object pauseSessionTimeout()
  {
    Object token = new Object();
    if (pauseTokens.isEmpty())
    {
      savedMaxInactiveInterval = httpSession.getMaxInactiveInterval();
      httpSession.setMaxInactiveInterval(-1);
    }
    pauseTokens.add(token);
    return token;
  }

  /**
   * Give back a token of {@link #pauseSessionTimeout()}; when it is the
   * last one, the session's timeout is restored. Unknown tokens are ignored.
   */
  @Override
  public synchronized void resumeSessionTimeout(Object token)
  {
    if (token == null || !pauseTokens.remove(token))
    {
      return;
    }

    if (pauseTokens.isEmpty())
    {
      try
      {
        httpSession.setMaxInactiveInterval(savedMaxInactiveInterval);
      }
      catch (IllegalStateException ignore)
      {
        // the session was invalidated meanwhile
      }
    }
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * End the session.
   */
  @Override
  public void invalidate()
  {
    try
    {
      httpSession.invalidate();
    }
    catch (IllegalStateException ignore)
    {
      // already invalidated
    }
  }

  @Override
  public long getCreationTime()
  {
    return httpSession.getCreationTime();
  }

  @Override
  public String getId()
  {
    return httpSession.getId();
  }

  @Override
  public long getLastAccessedTime()
  {
    return httpSession.getLastAccessedTime();
  }

  @Override
  public ServletContext getServletContext()
  {
    return httpSession.getServletContext();
  }

  @Override
  public void setMaxInactiveInterval(int interval)
  {
    httpSession.setMaxInactiveInterval(interval);
  }

  @Override
  public int getMaxInactiveInterval()
  {
    return httpSession.getMaxInactiveInterval();
  }

  @Override
  public javax.servlet.http.HttpSessionContext getSessionContext()
  {
    return httpSession.getSessionContext();
  }

  @Override
  public boolean isNew()
  {
    return httpSession.isNew();
  }

  /**
   * The web container's session under this session.
   */
  public HttpSession getHttpSession()
  {
    return httpSession;
  }

  @Override
  public void valueBound(HttpSessionBindingEvent event)
  {
  }

  /**
   * Called when the HttpSession ends (or drops this session): the
   * session's Subject is no longer kept by the SessionManager.
   */
  @Override
  public void valueUnbound(HttpSessionBindingEvent event)
  {
    // the super id attribute may already be gone when the session is
    // invalidated, so the last one set is kept in a field too
    SessionManager.removeSession(superId);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final String SUPER_ID_ATTRIBUTE = "niagara.superId";
  public static final String CSRF_TOKEN_ATTRIBUTE = "niagara.csrfToken";

  private static final int CSRF_TOKEN_BYTES = 32;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpSession httpSession;
  private final Set<Object> pauseTokens = Collections.newSetFromMap(new IdentityHashMap<>());
  private int savedMaxInactiveInterval;
  private volatile String superId;
}
