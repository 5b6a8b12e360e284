/*
 * Login form agent: getLoginFormHTML returns the page markup and is told whether a password expiry
 * led there; initialize takes the request and does nothing by default.
 */
package javax.baja.web.authn;

import java.io.IOException;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;

public interface BILoginHTMLForm
    extends BIAgent
{
  default void initialize(HttpServletRequest req, Context cx)
  {
  }

  String getLoginFormHTML(Context cx, boolean fromPasswordExpired)
      throws IOException;

  Type TYPE = Sys.loadType(BILoginHTMLForm.class);
}
