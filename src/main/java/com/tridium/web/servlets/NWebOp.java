package com.tridium.web.servlets;

import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.web.IWebEnv;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * NWebOp is one web operation: a request for an ord target, with its
 * response and the web environment it is served in. It is the Context
 * that views and exporters serve the request with: its facets are the
 * target's, its language the request's.
 */
public class NWebOp
  implements Context
{
  public NWebOp(HttpServletRequest request, HttpServletResponse response, OrdTarget target, IWebEnv webEnv)
  {
    this.request = request;
    this.response = response;
    this.target = target;
    this.webEnv = webEnv;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public HttpServletRequest getRequest()
  {
    return request;
  }

  public HttpServletResponse getResponse()
  {
    return response;
  }

  public OrdTarget getTarget()
  {
    return target;
  }

  /**
   * The target object.
   */
  public BObject get()
  {
    return target == null ? null : target.get();
  }

  public IWebEnv getWebEnv()
  {
    return webEnv;
  }

  /**
   * The permissions the request's user has on the target.
   */
  public BPermissions getPermissionsForTarget()
  {
    return target == null ? BPermissions.none : target.getPermissionsForTarget();
  }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  @Override
  public BObject getFacet(String name)
  {
    return target == null ? null : target.getFacet(name);
  }

  /**
   * The language tag of the request's locale.
   */
  @Override
  public String getLanguage()
  {
    return request.getLocale().toLanguageTag();
  }

  public String toString()
  {
    return request.getMethod() + " " + request.getRequestURI() + " -> " + target;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final OrdTarget target;
  private final IWebEnv webEnv;
}
