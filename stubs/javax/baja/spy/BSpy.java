// Stand-in for the Niagara runtime's javax.baja.spy.BSpy: a spy page as the object an ORD ("spy:/a/b") resolves to.
package javax.baja.spy;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSpy
  extends BObject
{
  public BSpy(Spy spy) { this.spy = spy; }

  public Spy getSpy() { return spy; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpy.class);

  private final Spy spy;
}
