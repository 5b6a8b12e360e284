package javax.baja.web;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;

/**
 * Marker interface for views that take up the whole of the display
 * (the largest form factor).
 */
@NiagaraType
public interface BIFormFactorMax
  extends BInterface
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static javax.baja.sys.Type TYPE =
    javax.baja.sys.Sys.loadType(BIFormFactorMax.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
