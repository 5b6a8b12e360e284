package com.tridium.web.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class DefaultServlet
  extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    String pathInfo = req.getPathInfo();
    String uri = req.getRequestURI();
    if (pathInfo == null)
      pathInfo = "/";
    
    // Path and URI are lowercased, so "/Favicon.ico" matches too, and the cache lookup always gets
    // the lowercased URI.
    pathInfo = pathInfo.toLowerCase();
    uri = uri.toLowerCase();

    if (pathInfo.equals("/favicon.ico"))
    {
      // first check and make sure we have a unauthcache enabled for the favicon
      UnauthenticatedCache.Content c = UnauthenticatedCache.getContent(uri);

      if (c == null)
      {
        //Can't seem to resolve the ord of the favicon.  Fall through here and she'll be right
        return;
      }
      else
      {
        try
        {
          UnauthenticatedCache.send(resp, c);
        }
        catch (Exception e)
        {
          // Any failure while sending the cached favicon is logged and answered with 403.
          this.log(getServletName() + ": " + e.getMessage(), e);
          resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
      }

    }
    else if (pathInfo.equals("/robots.txt"))
    {
      resp.setContentType("text/plain");
      resp.setHeader("Connection", "close");
      resp.getWriter().write(robotsTxt);
    }
  }

  /**
   * Tells every crawler to stay out of the whole site.
   */
  public static final String robotsTxt =
    "User-agent: *\n" +
    "Disallow: /\n"
    ;

  public static final String favicon = "favicon";
}
