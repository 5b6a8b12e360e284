// Stand-in for the Niagara runtime's javax.baja.sys.TypeSubscriber: hears of components of a type added, removed or renamed in a space.
package javax.baja.sys;

import javax.baja.space.BComponentSpace;

public abstract class TypeSubscriber
{
  public TypeSubscriber(BComponentSpace space)
  {
    this.space = space;
  }

  public void subscribe(Type type, Context cx)
  {
    this.type = type;
    if (space != null) space.addSubscriber(this);
  }

  public Type getSubscribedType() { return type; }

  public abstract void event(BComponentEvent event);

  private final BComponentSpace space;
  private Type type;
}
