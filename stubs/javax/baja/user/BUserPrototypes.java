// Stand-in for the Niagara runtime's javax.baja.user.BUserPrototypes: the user service's prototypes for new users.
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserPrototypes
  extends BComponent
{
  /** The prototype of new users (its children, e.g. web profile configs, give the defaults). */
  public static final Property defaultPrototype = newProperty(0, new BUser(), null);
  public BUser getDefaultPrototype() { return (BUser)get(defaultPrototype); }
  public void setDefaultPrototype(BUser v) { set(defaultPrototype, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototypes.class);
}
