// Stand-in for the Niagara runtime's javax.baja.sys.Property: a slot holding a value, with its default.
package javax.baja.sys;

public final class Property
  extends Slot
{
  Property(Class<?> owner, String name, int flags, BValue defaultValue, BFacets facets)
  {
    super(owner, name, flags, facets);
    this.defaultValue = defaultValue;
  }

  public BValue getDefaultValue() { return defaultValue; }

  private final BValue defaultValue;
}
