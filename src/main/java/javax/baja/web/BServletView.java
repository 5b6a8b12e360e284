package javax.baja.web;

import com.tridium.web.servlets.NWebOp;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServletView is a view, registered as an agent on the types it views,
 * that serves the HTTP request for its target itself.
 */
@NiagaraType
public abstract class BServletView
  extends BObject
  implements BIAgent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServletView.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Serve the request of the op (its request, response and target).
   */
  public abstract void service(NWebOp op)
    throws Exception;
}
