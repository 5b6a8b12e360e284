// Stand-in for the Niagara runtime's javax.baja.sys.BInteger: the int simple.
package javax.baja.sys;

import java.io.IOException;

import javax.baja.data.BIDataValue;

public final class BInteger
  extends BSimple
  implements BIDataValue
{
  public static final BInteger DEFAULT = new BInteger(0);

  public static BInteger make(int i) { return new BInteger(i); }

  private BInteger(int i) { this.i = i; }

  public int getInt() { return i; }

  public String encodeToString() { return String.valueOf(i); }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      return make(Integer.parseInt(s.trim()));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Not an integer: " + s);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int i;
}
