package javax.baja.web.http;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@link BIHttpHeaderProvider} interface.
 */
@NiagaraType
public interface BIHttpHeaderProvider
  extends BInterface {

  // --------------------------------------------------------------------------
  // Types
  // --------------------------------------------------------------------------

  Type TYPE = Sys.loadType(BIHttpHeaderProvider.class);

  // --------------------------------------------------------------------------
  // Methods
  // --------------------------------------------------------------------------

  /**
   * Write headers to the HttpServletResponse provided.
   */
  void applyHeaders(HttpServletRequest req, HttpServletResponse resp);

}
