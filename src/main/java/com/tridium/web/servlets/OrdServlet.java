/*
 * Serves every HTTP method from one handler that reads the target, web op, view list and chosen
 * view from request attributes, answering 404 or 403 when any is absent. License flags for "ui"
 * and "ui.wb" are read once in init from the web service's license feature and checked per
 * request. Spy targets skip the license checks. The chosen view is then dispatched three ways: px,
 * wb and form-factor JavaScript views go to WbServlet.serviceView, servlet views serve themselves,
 * and exporters on GET write a file. Before an exporter runs, view query parameters are copied
 * into its simple properties.
 */
package com.tridium.web.servlets;

import com.tridium.web.HttpHeaderUtil;
import com.tridium.web.WebEnv;
import com.tridium.web.WebUtil;
import com.tridium.web.warmup.BWebWarmupConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.license.Feature;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.ViewQuery;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.spy.BSpy;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIUnlinkable;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BServletView;
import javax.baja.web.BWebService;
import javax.baja.web.IWebEnv;
import javax.baja.web.js.BIJavaScript;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OrdServlet handles all viewing of nav nodes (whether as a rel/abs ORD, as a /ord, or as a normal request).
 * Queries are resolved to a target instance, and views are resolved from that.
 */
public final class OrdServlet
  extends HttpServlet
{

  /**
   * If the service lookup or feature read throws, the exception is swallowed and any flag not yet
   * assigned keeps its default of false, so every non-spy request then gets 403.
   */
  @Override
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    try
    {
      BWebService webService = (BWebService) Sys.getService(BWebService.TYPE);
      Feature feature = webService.getLicenseFeature();
      licenseUi = feature.getb("ui", false);
      licenseWb = feature.getb("ui.wb", false);
    }
    catch (Throwable ex)
    {
    }
  }

  /**
   * Resets both flags, so a servlet that is not initialized again rejects all non-spy requests.
   */
  public void destroy()
  {
    licenseUi = false;
    licenseWb = false;
  }

  /////////////////////////////////////////////////////////////////
  // servicing
  /////////////////////////////////////////////////////////////////

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Every HTTP method goes through doService; only the exporter branch looks at the method and
    // requires GET.
    doService(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

////////////////////////////////////////////////////////////////
// Servicing
////////////////////////////////////////////////////////////////

  /**
   * Handle the GET/POST/etc request.
   */
  private void doService(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Called before any check, so requests that are later rejected still register as web activity.
    BWebWarmupConfig.webActivity();

    // get Target from webOp
    OrdTarget target = (OrdTarget) req.getAttribute("niagara.target");
    // The target must already be stored under "niagara.target" before this servlet runs; without
    // it there is nothing to view.
    if (target == null)
    {
      log("No Target available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // get WebOp
    NWebOp op = (NWebOp) req.getAttribute("niagara.op");
    if (op == null)
    {
      log("No WebOp available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Check license for ui and ui.wb
    IWebEnv env = op.getWebEnv();
    // Spy targets bypass both license checks, so spy pages stay reachable with no UI license.
    boolean isSpy = (target.get() instanceof BSpy);
    if (!isSpy)
    {
      if (!licenseUi)
      {
        // log is static and only created here, so the severe message is written for the first
        // rejection only; later unlicensed requests get a silent 403.
        if (log == null)
        {
          log = Logger.getLogger("web");
          log.severe("web ui not licensed");
        }
        resp.sendError(403);
        return;
      }
      // The ui.wb check applies only when a workbench profile type is known and the user's
      // resolved profile is of that type; other profiles need just the ui flag.
      if (!licenseWb && WebEnv.wbProfile != null)
      {
        BIWebProfile p = env.getWebProfile(op);
        if (p != null && p.getType().is(WebEnv.wbProfile))
        {
          if (log == null)
          {
            log = Logger.getLogger("web");
            log.severe("web ui.wb not licensed");
          }
          resp.sendError(403);
          return;
        }
      }
    }

    // get list of views
    AgentList allViewInfos = (AgentList) req.getAttribute("niagara.allViewInfos");
    // An empty view list is treated the same as a missing one.
    if (allViewInfos == null || allViewInfos.size() == 0)
    {
      log("No views available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // get view info
    AgentInfo viewInfo = (AgentInfo)req.getAttribute("niagara.viewInfo");
    // A null view info is taken to mean the user lacks permission. The log shows the user's actual
    // permissions against the required ones, which default to all when the attribute is unset.
    if (viewInfo == null)
    {
      BPermissions actual = op.getPermissionsForTarget();
      BPermissions required = (BPermissions) req.getAttribute("niagara.viewInfoRequiredPerm");
      if (required == null) required = BPermissions.all;
      log("User has no permissions to access view: '" + actual + "' < '" + required + "'");
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // attempt to service the servlet view
    try
    {
      TypeInfo viewTypeInfo = viewInfo.getAgentType();

      // Check if the view service should be handled by WbServlet's serviceView
      if (viewTypeInfo.is(WebEnv.pxView)
        || (WebEnv.wbView != null && viewInfo.getAgentType().is(WebEnv.wbView))
        || (viewTypeInfo.is(BIFormFactorMax.TYPE) && viewTypeInfo.is(BIJavaScript.TYPE)))
      {
        WbServlet.serviceView(viewInfo, op);
        return;
      }

      BObject view = viewInfo.getInstance();
      if (view instanceof BServletView)
      {
        ((BServletView) view).service(op);
      }
      else if (view instanceof BExporter && "GET".equals(req.getMethod()))
      {
        BExporter exporter = (BExporter) view;
        // The content type is set before headers and export output so it comes ahead of the body.
        resp.setContentType(exporter.getFileMimeType());

        Map<String, String> parameters = getViewParameters(target);
        if (!parameters.isEmpty())
        {
          // Parameters are applied before export so the exporter sees them. For example,
          // fileName=report with a "csv" extension adds a Content-Disposition naming report.csv.
          applyParametersToProperties(parameters, exporter, op);
          if (parameters.containsKey(FILE_NAME_PARAMETER_KEY))
          {
            String fileName = makeDownloadFileName(parameters.get(FILE_NAME_PARAMETER_KEY),
              exporter.getFileExtension());
            setDownloadFileNameOnResponse(fileName, resp);
          }
        }
        exporter.export(op);
      }
      else
      {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
    catch(Throwable e)
    {
      // Any throwable from dispatch, property decoding or export is logged and turned into a 404
      // through WebUtil.sendSafeErrorToUser.
      log(e.getMessage(), e);
      WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_NOT_FOUND, e, op);
    }
  }

  private static Map<String, String> getViewParameters(final OrdTarget target)
  {
    ViewQuery viewQuery = target.getViewQuery();
    // Without a view query an empty map is returned, which makes the caller skip property setting
    // and the file name header.
    return viewQuery == null ? Collections.emptyMap() : viewQuery.getParameters();
  }

  private static void setDownloadFileNameOnResponse(final String fileName,
                                                    final HttpServletResponse response)
  {
    response.setHeader("Content-Disposition",
      HttpHeaderUtil.getContentDispositionFileName(fileName, true));
  }

  private static String makeDownloadFileName(final String fileName,
                                             final String fileExtension)
  {
    // Always appends the exporter's extension, so "trend" with "csv" gives "trend.csv", and
    // "trend.csv" would give "trend.csv.csv".
    return fileName + '.' + fileExtension;
  }

  private static void applyParametersToProperties(
    final Map<String, String> parameters,
    final BComponent component,
    final Context cx)
    throws IOException
  {
    // Boolean.valueOf is true only for "true", ignoring case, so a missing or other "ve" value
    // leaves all parameter values unescaped.
    boolean isValueEscaped = Boolean.valueOf(parameters.get("ve"));
    // Each key is looked up as a property name; keys that match no property are ignored, fileName
    // included unless the component has such a property.
    for (String name : parameters.keySet())
    {
      // Keys cannot be escaped so they do not go through decoding.
      Property property = component.getProperty(name);
      if (property != null)
      {
        BValue value = component.get(property);
        if (isValueDecodableFromParameter(value))
        {
          String paramValue = parameters.get(name);
          // The "ve" flag's own value is never unescaped; every other value is passed through
          // SlotPath.unescape when the flag is true.
          if (!name.equals("ve") && isValueEscaped)
          {
            paramValue = SlotPath.unescape(paramValue);
          }

          // The new value is decoded with the current value's simple type, so it keeps that type;
          // a malformed string throws, and doService turns that into a 404.
          BValue newValue = (BValue) value.asSimple().decodeFromString(paramValue);
          component.set(property, newValue, cx);
        }
      }
    }
  }

  /**
   * Only simple values may be set from parameters, and BIUnlinkable or BBlob values are excluded
   * even when simple.
   */
  private static boolean isValueDecodableFromParameter(final BValue value)
  {
    if (!value.isSimple())
    {
      return false;
    }
    return !isSecuritySensitive(value);
  }

  private static boolean isSecuritySensitive(final BValue value)
  {
    // Any instance of BIUnlinkable or BBlob is not decodable from a parameter.
    return value instanceof BIUnlinkable || value instanceof BBlob;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Logger log = null;
  /**
   * Both flags are per instance and written only in init and destroy.
   */
  private boolean licenseUi;
  private boolean licenseWb;

  /**
   * Query parameter naming the download file; it also passes through the property-setting loop
   * like any other key.
   */
  public static final String FILE_NAME_PARAMETER_KEY = "fileName";

}
