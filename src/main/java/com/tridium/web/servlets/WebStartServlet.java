package com.tridium.web.servlets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * WebStartServlet holds the paths by which the Niagara Web Launcher
 * (Workbench started from a browser) is reached.
 */
public final class WebStartServlet
{
  private WebStartServlet() {}

  /**
   * Make the path that starts the Web Launcher at the given initial
   * path of the station, e.g. "/webstart/nwl?start=%2Ford%3Fstation%3A%7Cslot%3A%2F".
   *
   * @param initialPath the station path to open (such as "/" or an origin URI).
   * @return the Web Launcher path.
   */
  public static String makeWbLitePath(String initialPath)
  {
    if (initialPath == null || initialPath.isEmpty())
    {
      initialPath = "/";
    }
    try
    {
      return WB_LITE_PATH + "?start=" + URLEncoder.encode(initialPath, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported by the JVM.
      throw new IllegalStateException(e);
    }
  }

  private static final String WB_LITE_PATH = "/webstart/nwl";
}
