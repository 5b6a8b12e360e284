package com.tridium.web;

/**
 * Utilities for the URLs of the JavaScript and other module resources
 * that browsers load.
 */
public final class RequireJsUtil
{
  private RequireJsUtil() {}

  /**
   * The version appended to module resource URLs ("?version=..."). It is
   * the time at which this station process started, so that browsers
   * cache module resources for as long as the process runs and fetch
   * them anew after a restart (which may come with updated modules).
   *
   * @return the url version string.
   */
  public static String getUrlVersion()
  {
    return URL_VERSION;
  }

  private static final String URL_VERSION = Long.toString(System.currentTimeMillis(), 36);
}
