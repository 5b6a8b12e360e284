/*
 * Runs the station's Jetty server on the loopback address and the web service's HTTP port, with a
 * fixed chain of filters in front of the login, file, module, ORD and CSP report servlets. Each
 * request passes SessionFilter, HeadersFilter, AddSubjectFilter and OrdTargetFilter in that order.
 * As a result, the later filters and the servlets see the NiagaraWebSession and, for /ord, /file
 * and /module, the resolved ORD target as request attributes. CSRF checks guard writes under /file
 * and the logout post. start and stop are synchronized on the instance and share the server field,
 * which is null whenever no server is running.
 */
package com.tridium.web;

import com.tridium.net.HttpUtil;
import com.tridium.web.filters.AddSubjectFilter;
import com.tridium.web.filters.WebServletRedirectFilter;
import com.tridium.web.servlets.DefaultServlet;
import com.tridium.web.servlets.FileServlet;
import com.tridium.web.servlets.LoginServlet;
import com.tridium.web.servlets.NWebOp;
import com.tridium.web.servlets.OrdServlet;
import com.tridium.web.servlets.PreloginServlet;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import com.tridium.util.StreamUtil;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.web.BServletView;
import javax.baja.web.BWebService;
import javax.baja.web.filters.CsrfProtectedFilter;
import javax.baja.web.http.BCspHeaderProvider;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

/**
 * The station's embedded web server: a Jetty on the web service's http port (loopback),
 * with the web module's servlets and filters.
 */
public final class WebServer
{
  /**
   * Only keeps the service; nothing listens until start is called, and the port, paths and header
   * providers are read from the service at that moment.
   */
  public WebServer(BWebService service)
  {
    this.service = service;
  }

  public synchronized void start()
    throws Exception
  {
    ServletContextHandler cx = new ServletContextHandler(ServletContextHandler.SESSIONS);
    cx.setContextPath("/");

    // filters, in order
    cx.addFilter(new FilterHolder(new SessionFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    // Jetty runs the matching filters in the order they are added, so SessionFilter's wrapped
    // getSession is already in place here; the headers are set before the chain goes on, so they
    // are present before any servlet commits the response.
    cx.addFilter(new FilterHolder(new HeadersFilter(service)), "/*", EnumSet.of(DispatcherType.REQUEST));
    cx.addFilter(new FilterHolder(new AddSubjectFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    // Mapped to every path, but it only acts on the /ord, /file and /module servlet paths.
    cx.addFilter(new FilterHolder(new OrdTargetFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    // Only the listed methods are checked: GETs of files pass, while POST and PUT under /file must
    // carry the session's token.
    addCsrfFilter(cx, "/file/*", "POST,PUT");
    // The logout form written by LoginServlet's /logoutConfirm page carries the token this filter
    // checks.
    addCsrfFilter(cx, "/logout", "POST");
    // Mapped to /ord only, and added after OrdTargetFilter, so it runs with the target attributes
    // already set.
    cx.addFilter(new FilterHolder(new WebServletRedirectFilter()), "/ord", EnumSet.of(DispatcherType.REQUEST));

    // servlets
    cx.addServlet(new ServletHolder(new DefaultServlet()), "/*");
    cx.addServlet(new ServletHolder(new PreloginServlet()), "/prelogin");
    ServletHolder login = new ServletHolder(new LoginServlet());
    // One holder, hence one LoginServlet instance, serves all six paths; the servlet tells them
    // apart by servlet path.
    for (String path : new String[] { "/login", "/login/logo", "/login/loginCss", "/j_security_check", "/logout", "/logoutConfirm" })
      cx.addServlet(login, path);
    ServletHolder file = new ServletHolder(new FileServlet());
    // Multipart bodies posted to the file servlet are spooled under the JVM's java.io.tmpdir.
    file.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
    cx.addServlet(file, "/file/*");
    cx.addServlet(file, "/module/*");
    cx.addServlet(new ServletHolder(new OrdServlet()), "/ord");
    BCspHeaderProvider csp = service.getHttpHeaderProviders().getContentSecurityPolicy();
    // The report servlet is mapped at whatever reportUri the CSP provider holds when start runs; a
    // later change to it takes effect only after a restart.
    cx.addServlet(new ServletHolder(new CspReportServlet(csp)), csp.getReportUri());

    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(service.getHttpPort());
    server.addConnector(connector);
    server.setHandler(cx);
    server.start();
    // getLocalPort reports the port actually bound, which differs from the configured one when
    // that is 0.
    LOG.info("Web server listening on http://127.0.0.1:" + connector.getLocalPort() + "/");
  }

  public synchronized void stop()
    throws Exception
  {
    // Clearing the field lets a later start build a fresh server; stop on a stopped server does
    // nothing.
    if (server != null) server.stop();
    server = null;
  }

  private static void addCsrfFilter(ServletContextHandler cx, String path, String methods)
  {
    // Each call makes its own filter instance, so each path keeps its own httpMethod list.
    FilterHolder holder = new FilterHolder(new CsrfProtectedFilter());
    holder.setInitParameter("httpMethod", methods);
    cx.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
  }

////////////////////////////////////////////////////////////////
// Filters
////////////////////////////////////////////////////////////////

  private abstract static class HttpFilter
    implements Filter
  {
    public void init(FilterConfig config) {}

    public void destroy() {}

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
      throws IOException, ServletException
    {
      // Casts to the HTTP types so each subclass implements a single doFilter over
      // HttpServletRequest and HttpServletResponse.
      doFilter((HttpServletRequest)req, (HttpServletResponse)resp, chain);
    }

    abstract void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
      throws IOException, ServletException;
  }

  /**
   * Hands the servlets the request's one NiagaraWebSession as its HttpSession.
   */
  public static final class SessionFilter
    extends HttpFilter
  {
    void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
      throws IOException, ServletException
    {
      // Only getSession is overridden; every other call goes to the original request.
      chain.doFilter(new HttpServletRequestWrapper(req)
      {
        public HttpSession getSession(boolean create) { return WebSessionUtil.getSession(req, create); }

        // As in the servlet API, the no-argument form creates a session when none exists.
        public HttpSession getSession() { return getSession(true); }
      }, resp);
    }
  }

  /**
   * Applies the web service's HTTP header providers to every response.
   */
  static final class HeadersFilter
    extends HttpFilter
  {
    HeadersFilter(BWebService service) { this.service = service; }

    void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
      throws IOException, ServletException
    {
      service.getHttpHeaderProviders().applyHeaders(req, resp);
      chain.doFilter(req, resp);
    }

    private final BWebService service;
  }

  /**
   * Resolves the ORD of /ord?&lt;ord&gt;, /file/&lt;path&gt; (file:^&lt;path&gt;) and /module/&lt;path&gt;
   * (module://&lt;path&gt;) as the request's user, and hands the target, the op, the context and,
   * for /ord, the target's views to the servlets as request attributes.
   */
  public static final class OrdTargetFilter
    extends HttpFilter
  {
    void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
      throws IOException, ServletException
    {
      String path = req.getServletPath();
      String pathInfo = req.getPathInfo() == null ? "" : req.getPathInfo();
      String ord = null;
      if (path.equals("/ord") && req.getQueryString() != null) ord = HttpUtil.decodeUrl(req.getQueryString());
      else if (path.equals("/file") && pathInfo.length() > 1) ord = "file:^" + pathInfo.substring(1);
      else if (path.equals("/module") && pathInfo.length() > 1) ord = "module:/" + pathInfo;

      if (path.equals("/ord") || path.equals("/file") || path.equals("/module"))
      {
        // the context is taken as the request's user: file writes check it inside doPrivileged
        req.setAttribute("niagara.context", BOrd.make("local:").resolve());
      }
      if (ord != null)
      {
        try
        {
          // Resolves against the local host with the context set just above; the target then
          // replaces that context, so servlets read the target itself as niagara.context.
          OrdTarget target = BOrd.make(ord).resolve(BLocalHost.INSTANCE, (Context)req.getAttribute("niagara.context"));
          req.setAttribute("niagara.context", target);
          req.setAttribute("niagara.target", target);
          req.setAttribute("niagara.op", new NWebOp(req, resp, target, new WebEnv()));
          if (path.equals("/ord")) setViews(req, target);
        }
        catch (Exception e)
        {
          // A failed resolution is only logged at FINE; the request continues without
          // niagara.target, niagara.op or view attributes, and the servlet decides the response.
          LOG.log(Level.FINE, "Cannot resolve " + ord, e);
        }
      }
      chain.doFilter(req, resp);
    }

    private static void setViews(HttpServletRequest req, OrdTarget target)
    {
      List<AgentInfo> views = new ArrayList<>();
      // Agents of the target's type are kept, in the agent list's order, when they are servlet
      // views or exporters.
      for (AgentInfo agent : target.get().getType().getTypeInfo().getAgents().list())
      {
        if (agent.getAgentType().is(BServletView.TYPE) || agent.getAgentType().is(BExporter.TYPE))
          views.add(agent);
      }
      AgentList all = new AgentList(views);
      // The full list and the required permission are set even when the list is empty or the
      // target can't be read.
      req.setAttribute("niagara.allViewInfos", all);
      req.setAttribute("niagara.viewInfoRequiredPerm", BPermissions.operatorRead);
      // With no views, or no read access to the target, niagara.viewInfo stays unset.
      if (views.isEmpty() || !target.canRead()) return;

      ViewQuery vq = target.getViewQuery();
      String viewId = vq == null ? null : vq.getViewId();
      // The first view is the default, and the loop replaces it with the last agent whose id
      // equals the view query's id: with views a and b, a query for b picks b, while a query for x
      // or none keeps a.
      AgentInfo view = views.get(0);
      for (AgentInfo agent : views)
        if (agent.getAgentId().equals(viewId)) view = agent;
      req.setAttribute("niagara.viewInfo", view);
    }
  }

////////////////////////////////////////////////////////////////
// CSP reports
////////////////////////////////////////////////////////////////

  /**
   * Receives the violation reports that browsers post to the CSP provider's reportUri.
   */
  static final class CspReportServlet
    extends HttpServlet
  {
    CspReportServlet(BCspHeaderProvider csp) { this.csp = csp; }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      // The whole body is read before parsing; a browser report has the form {"csp-report":
      // {...}}.
      String body = StreamUtil.readFully(req.getInputStream());
      try
      {
        // A body that is not JSON, or that lacks the csp-report object, throws and is answered
        // with 400; missing fields inside the object become empty strings through optString.
        JSONObject report = new JSONObject(body).getJSONObject("csp-report");
        // Each report overwrites the provider's violation text, so it holds the most recent one.
        csp.setViolationText(report.optString("violated-directive") + " blocked " +
          report.optString("blocked-uri") + " on " + report.optString("document-uri"));
        LOG.warning("CSP violation: " + csp.getViolationText() + " (status " + csp.getStatus() + ")");
        // 204 tells the browser the report was accepted and there is nothing to return.
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      catch (Exception e)
      {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      }
    }

    private final BCspHeaderProvider csp;
  }

  private static final Logger LOG = Logger.getLogger("web");

  private final BWebService service;
  /**
   * Null before start and after stop.
   */
  private Server server;
}
