package javax.baja.web;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BClientEnvironments holds the client environments (such as
 * {@link javax.baja.web.mobile.BMobileClientEnvironment}) that the web
 * service recognizes its clients by.
 */
@NiagaraType
public class BClientEnvironments
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientEnvironments.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
