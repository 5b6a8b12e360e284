// Stand-in for the Niagara runtime's javax.baja.sys.BSimple: an immutable value with a string encoding.
package javax.baja.sys;

import java.io.IOException;

public abstract class BSimple
  extends BValue
{
  public abstract String encodeToString() throws IOException;

  public abstract BObject decodeFromString(String s) throws IOException;

  public boolean equals(Object o)
  {
    return o != null && o.getClass() == getClass() && toString().equals(o.toString());
  }

  public int hashCode()
  {
    return toString().hashCode();
  }

  public String toString()
  {
    try
    {
      return encodeToString();
    }
    catch (IOException e)
    {
      return super.toString();
    }
  }
}
