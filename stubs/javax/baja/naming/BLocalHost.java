// Stand-in for the Niagara runtime's javax.baja.naming.BLocalHost: the local host, the base ORDs resolve from.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLocalHost
  extends BObject
{
  public static final BLocalHost INSTANCE = new BLocalHost();

  private BLocalHost() { }

  public String toString() { return "local:"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHost.class);
}
