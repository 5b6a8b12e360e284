package javax.baja.web.js;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;

/**
 * Marker interface for types (such as views) that are implemented in
 * JavaScript and run in the browser.
 */
@NiagaraType
public interface BIJavaScript
  extends BInterface
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static javax.baja.sys.Type TYPE =
    javax.baja.sys.Sys.loadType(BIJavaScript.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
