/*
 * Turns a request whose resolved target is a web servlet component into a redirect to that
 * servlet's own path. The view id and view parameters are carried over as a URL-encoded query
 * string. The target is read from the "niagara.target" request attribute. A missing target ends
 * the request with 404, and any target that is not a BWebServlet goes down the chain unchanged.
 */
package com.tridium.web.filters;

import java.io.IOException;
import java.net.URLEncoder;

import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BObject;
import javax.baja.web.BWebServlet;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter will handle requests for a given BWebServlet and redirect
 * the browser (using 302) to the real servlet url and retain any of the 
 * view information.
 */
public final class WebServletRedirectFilter
  implements Filter
{

  public WebServletRedirectFilter()
  {
  }

  @Override
  public void init(FilterConfig filterConfig)
    throws ServletException
  {
  }

  @Override
  public void destroy()
  {
  }

  @Override
  public void doFilter(ServletRequest request,
                       ServletResponse response,
                       FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;
    
    OrdTarget target = (OrdTarget)req.getAttribute("niagara.target");
    // Without a target nothing can be resolved, so the chain is not called at all.
    if (target == null)
    {
      req.getServletContext().log("No Target available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    BObject o = target.get();
    if (o instanceof BWebServlet)
    {
      BWebServlet webServlet = (BWebServlet)o;
      
      StringBuilder url = new StringBuilder();
      // The leading slash makes the container resolve the redirect against the server root, not
      // against the current request path.
      url.append("/").append(webServlet.getServletName());
      
      ViewQuery viewQuery = target.getViewQuery();
      if (viewQuery != null)
      {
        String viewId = viewQuery.getViewId();
        String[] paramNames = viewQuery.getParameterNames();
        // A query is appended only when there is a view id or at least one parameter, so a bare
        // servlet redirects to "/name" with no trailing "?".
        if (paramNames.length > 0 || viewId != null)
        {
          StringBuilder query = new StringBuilder();
          if (viewId != null)
          {
            query.append("viewid=").append(URLEncoder.encode(viewId, "UTF-8"));
          }
          for (String name : paramNames)
          {
            // "&" goes only between pairs: view id "v" plus parameter a=1 gives "viewid=v&a=1",
            // while parameters alone start with no separator.
            if (query.length() > 0)
              query.append("&");
            // URLEncoder applies form encoding, so a value "a b" is sent as "a+b".
            query.append(URLEncoder.encode(name, "UTF-8"))
              .append("=")
              .append(URLEncoder.encode(viewQuery.getParameter(name), "UTF-8"));
          }
          url.append("?").append(query);
        }
      }
      // redirect
      resp.sendRedirect(url.toString());
    }
    else
    {
      // pass along
      chain.doFilter(req, resp);
    }
  }
}
