package javax.baja.web;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;

/**
 * Marker interface for web-only types.
 *
 */
@NiagaraType
public interface BIWebOnly
  extends BInterface
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static javax.baja.sys.Type TYPE =
    javax.baja.sys.Sys.loadType(BIWebOnly.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
