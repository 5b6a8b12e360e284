package javax.baja.web;

import javax.baja.sys.Context;

/**
 * IWebEnv is the environment a web request is served in.
 */
public interface IWebEnv
{
  /**
   * The web profile to serve the request's user with, or null when none
   * applies.
   *
   * @param op the context of the request (its web operation).
   */
  BIWebProfile getWebProfile(Context op);
}
