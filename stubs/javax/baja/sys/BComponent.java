// Stand-in for the Niagara runtime's javax.baja.sys.BComponent: a complex in the component tree, with dynamic slots.
package javax.baja.sys;

import javax.baja.space.BComponentSpace;

/**
 * Dynamic properties are added and removed here, and only those two changes reach the component
 * space as events, and only when the value is itself a component; Niagara also reports property
 * changes.
 */
public class BComponent
  extends BComplex
{
  public Property add(String name, BValue value)
  {
    return add(name, value, 0, null, null);
  }

  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if (name == null)
    {
      int i = 1;
      while (getProperty(value.getType().getTypeName() + i) != null) i++;
      name = value.getType().getTypeName() + i;
    }
    if (getProperty(name) != null)
      throw new IllegalArgumentException("Duplicate name: " + name);
    Property prop = addSlot(new Property(null, name, flags, null, facets), value);
    changed(prop, cx);
    fire(BComponentEvent.COMPONENT_ADDED, value);
    return prop;
  }

  public void remove(String name)
  {
    remove(getProperty(name));
  }

  public void remove(Property prop)
  {
    if (prop == null || !prop.isDynamic())
      throw new IllegalArgumentException("Not a dynamic property: " + prop);
    BValue old = get(prop);
    removeSlot(prop);
    fire(BComponentEvent.COMPONENT_REMOVED, old);
    changed(prop, null);
  }

  /**
   * The space of the tree this component is in: the one its root was mounted in, or null.
   */
  public BComponentSpace getComponentSpace()
  {
    BComplex root = this;
    while (root.getParent() != null) root = root.getParent();
    return root instanceof BComponent ? ((BComponent)root).space : null;
  }

  public void setComponentSpace(BComponentSpace space)
  {
    this.space = space;
  }

  private void fire(int id, BValue value)
  {
    BComponentSpace space = getComponentSpace();
    if (space != null && value instanceof BComponent)
      space.fire(new BComponentEvent(id, (BComponent)value));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

  private BComponentSpace space;
}
