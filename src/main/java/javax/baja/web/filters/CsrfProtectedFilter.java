package javax.baja.web.filters;

import java.io.IOException;
import java.util.Arrays;

import javax.baja.session.CsrfException;
import javax.baja.util.Lexicon;
import javax.baja.web.CsrfUtil;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CsrfProtectedFilter
    implements Filter
{
  public void init(FilterConfig filterConfig)
      throws ServletException
  {
    if (filterConfig != null)
    {
      String httpMethod = filterConfig.getInitParameter("httpMethod");
      if (httpMethod != null)
      {
        // Entries are matched exactly against getMethod, so list them without spaces and in upper
        // case, e.g. "POST,PUT".
        methods = httpMethod.split(",");
      }
    }
  }

  public void destroy()
  {
    
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;
    
    // Requests using unlisted methods pass straight through without any token check.
    if (Arrays.asList(methods).contains(req.getMethod()))
    {
      boolean verified = false;
      try
      {
        // A false result, as opposed to an exception, means the session gave no token to compare.
        // It gets 403.
        if (CsrfUtil.verifyCsrfToken(req))
        {
          verified = true;
        }
        else
        {
          req.getServletContext().log(SESSION_ERROR);
          resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERROR_MESSAGE);
        }
      }
      catch (CsrfException ex)
      {
        // Log CsrfException and send a forbidden error code back with reason
        req.getServletContext().log(ex.getMessage(), ex);

        // Handle redirects in the filter
        if(req.getServletPath().equals("/logout"))
        {
          // On /logout a CSRF failure redirects to the confirm page instead of returning 403, and
          // no request is passed on.
          resp.sendRedirect("/logoutConfirm");
          return;
        }
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
      }
      catch (IOException ie)
      {
        // assume all IOExceptions result from bad token content
        req.getServletContext().log("Problem decoding csrf token from request", ie);
        // Undecodable token content gets 400 rather than 403 and a generic message, and the
        // request stops here.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERROR_MESSAGE);
      }
      catch (Exception e)
      {
        // Return generic error message to the caller and log the actual exception
        req.getServletContext().log("Csrf filter error", e);
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERROR_MESSAGE);
      }

      // the request goes on outside the try, so that a failure after the token is not taken for a bad token
      if (verified)
      {
        chain.doFilter(request, response);
      }
    }
    else
    {
      chain.doFilter(request, response);
    }
  }
  
  private static final Lexicon WEBLEX = Lexicon.make("web");
  private static final String  ERROR_MESSAGE = WEBLEX.get("csrf.token.error");
  private static final String  SESSION_ERROR = "Unauthorized - Niagara session is empty";

  /**
   * Set only by init from the "httpMethod" parameter.
   */
  private String[] methods;
}
