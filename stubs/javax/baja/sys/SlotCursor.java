// Stand-in for the Niagara runtime's javax.baja.sys.SlotCursor: walks the slots of a complex.
package javax.baja.sys;

public class SlotCursor<T extends Slot>
{
  SlotCursor(BComplex owner, T[] slots)
  {
    this.owner = owner;
    this.slots = slots;
  }

  public boolean next()
  {
    return ++index < slots.length;
  }

  /**
   * Advance to the next property whose value is an instance of the class.
   */
  public boolean next(Class<?> valueClass)
  {
    while (next())
    {
      if (valueClass.isInstance(get())) return true;
    }
    return false;
  }

  public BValue get() { return owner.get((Property)slots[index]); }

  private final BComplex owner;
  private final T[] slots;
  private int index = -1;
}
