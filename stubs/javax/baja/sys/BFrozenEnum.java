// Stand-in for the Niagara runtime's javax.baja.sys.BFrozenEnum: an enum whose tags are the names of its static fields.
package javax.baja.sys;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Tags come by reflection over static fields; the ordinal only feeds hashCode, with no getOrdinal
 * as in Niagara's enums.
 */
public abstract class BFrozenEnum
  extends BSimple
{
  protected BFrozenEnum(int ordinal)
  {
    this.ordinal = ordinal;
  }

  public String getTag()
  {
    if (tag == null)
    {
      for (Field f : getClass().getDeclaredFields())
      {
        try
        {
          if (Modifier.isStatic(f.getModifiers()) && !f.getName().equals("DEFAULT") && f.get(null) == this)
          {
            tag = f.getName();
            break;
          }
        }
        catch (IllegalAccessException ignore)
        {
        }
      }
    }
    return tag;
  }

  public String encodeToString() { return getTag(); }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      Field f = getClass().getField(s.trim());
      if (f.getType() == getClass()) return (BObject)f.get(null);
    }
    catch (ReflectiveOperationException ignore)
    {
    }
    throw new IOException("Unknown tag " + s + " of " + getType());
  }

  public boolean equals(Object o) { return this == o; }

  public int hashCode() { return ordinal; }

  private final int ordinal;
  private String tag;
}
