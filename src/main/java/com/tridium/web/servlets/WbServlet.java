package com.tridium.web.servlets;

import com.tridium.web.WebUtil;

import java.io.IOException;

import javax.baja.agent.AgentInfo;
import javax.servlet.http.HttpServletResponse;

/**
 * WbServlet serves the views that run in Workbench (Px and Workbench
 * views, and full-screen JavaScript views hosted by it). This station
 * has no Workbench, so such views are not available.
 */
public final class WbServlet
{
  private WbServlet() {}

  /**
   * Serve the view for the op: answers 404, view not available.
   */
  public static void serviceView(AgentInfo viewInfo, NWebOp op)
    throws IOException
  {
    WebUtil.sendSafeErrorToUser(op.getResponse(), HttpServletResponse.SC_NOT_FOUND,
      "view not available: " + viewInfo.getAgentId());
  }
}
