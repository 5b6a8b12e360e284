/*
 * Runs the rest of the servlet chain as the authenticated subject of the caller's existing
 * session, if there is one. doFilter looks up the session without creating it. With a session, it
 * fetches the subject by the session's super id inside a privileged block and calls chain.doFilter
 * inside Subject.doAs. Without a session, it calls the chain directly with no subject. Checked
 * exceptions from either action arrive wrapped in PrivilegedActionException and are passed to
 * WebUtil.handleServletPrivilegedException.
 */
package com.tridium.web.filters;

import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;
import com.tridium.web.WebUtil;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AddSubjectFilter
  implements Filter
{
  public void init(FilterConfig fc)
    throws ServletException
  {
  }

  public void doFilter(final ServletRequest req,
                       final ServletResponse res,
                       final FilterChain chain)
    throws IOException, ServletException
  {
    final HttpServletRequest hreq = (HttpServletRequest)req;

    try
    {
      // Passing false means anonymous requests never get a new session, so a null here takes the
      // plain branch below.
      final NiagaraSession niagaraSession = WebSessionUtil.getSession(hreq, false);
      if (niagaraSession != null)
      {
        // doPrivileged makes the subject lookup run with this class's own permissions rather than
        // those of the callers on the stack.
        AccessController.doPrivileged(
            new PrivilegedExceptionAction<Object>()
            {
              @Override
              public Object run() throws Exception
              {
                final Subject subject =
                  SessionManager.getAuthenticatedSubjectFromSession(niagaraSession.getSuperId());

                // Downstream filters and servlets run inside doAs, so access checks made there see
                // this subject.
                Subject.doAs(subject,
                    new PrivilegedExceptionAction<Object>()
                    {
                      @Override
                      public Object run() throws Exception
                      {
                        chain.doFilter(hreq, res);
                        return null;
                      }
                    }
                );
                return null;
              }
            }
        );
      }
      else
      {
        chain.doFilter(hreq, res);
      }
    }
    catch (PrivilegedActionException err)
    {
      WebUtil.handleServletPrivilegedException(err);
    }
  }

  public void destroy()
  {
  }
  
  static final Logger LOGGER = Logger.getLogger("web");
}
