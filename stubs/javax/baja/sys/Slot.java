// Stand-in for the Niagara runtime's javax.baja.sys.Slot: a named member of a complex.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class Slot
{
  Slot(Class<?> owner, String name, int flags, BFacets facets)
  {
    this.owner = owner;
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  /**
   * The name of a frozen slot is the name of the static field that holds it.
   */
  public String getName()
  {
    if (name == null)
    {
      for (Field f : owner.getDeclaredFields())
      {
        try
        {
          if (Modifier.isStatic(f.getModifiers()) && Slot.class.isAssignableFrom(f.getType()))
          {
            f.setAccessible(true);
            if (f.get(null) == this) name = f.getName();
          }
        }
        catch (IllegalAccessException ignore)
        {
        }
      }
    }
    return name;
  }

  public int getFlags() { return flags; }

  public BFacets getFacets() { return facets; }

  public boolean isDynamic() { return owner == null; }

  public String toString() { return getName(); }

  private final Class<?> owner;
  String name;
  private final int flags;
  private final BFacets facets;
}
