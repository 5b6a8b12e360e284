package javax.baja.web.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UnauthenticatedServlet is the base of the servlets that serve pages to
 * clients that have not logged in (such as the login pages). Their pages
 * carry the state of one client's login, so they are never cached.
 */
public abstract class UnauthenticatedServlet
  extends HttpServlet
{
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    resp.setHeader("Cache-Control", "no-cache, no-store");
    resp.setHeader("Pragma", "no-cache");
    // Set before dispatching, so the headers exist before doGet or doPost write anything.
    super.service(req, resp);
  }
}
