package javax.baja.web;

import com.tridium.web.BDefaultLoginTemplate;

import java.io.IOException;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BLoginTemplate writes the station's login page.
 */
@NiagaraType
public abstract class BLoginTemplate
  extends BSingleton
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLoginTemplate.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * The login template the station uses.
   */
  public static BLoginTemplate getLoginTemplate()
  {
    return BDefaultLoginTemplate.INSTANCE;
  }

  /**
   * Write the login page for the request to the response.
   */
  public abstract void write(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException;

  /**
   * The log of the login templates.
   */
  protected static final Logger log = Logger.getLogger("web.login");
}
