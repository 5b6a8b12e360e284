// Stand-in for the Niagara runtime's javax.baja.space.BComponentSpace: a component tree and its type subscribers.
package javax.baja.space;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeSubscriber;

public class BComponentSpace
  extends BObject
{
  public BComponentSpace(BComponent root)
  {
    root.setComponentSpace(this);
  }

  public void addSubscriber(TypeSubscriber s) { subscribers.add(s); }

  /**
   * Hand the event to each subscriber of the source component's type.
   */
  public void fire(BComponentEvent event)
  {
    for (TypeSubscriber s : subscribers)
    {
      Type t = s.getSubscribedType();
      if (t == null || event.getSourceComponent().getType().is(t)) s.event(event);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

  private final List<TypeSubscriber> subscribers = new CopyOnWriteArrayList<>();
}
