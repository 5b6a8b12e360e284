// Stand-in for the Niagara runtime's javax.baja.sys.BBoolean: the boolean simple.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BBoolean
  extends BSimple
  implements BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;

  public static BBoolean make(boolean b) { return b ? TRUE : FALSE; }

  private BBoolean(boolean b) { this.b = b; }

  public boolean getBoolean() { return b; }

  public String encodeToString() { return String.valueOf(b); }

  public BObject decodeFromString(String s) { return make("true".equalsIgnoreCase(s.trim())); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  private final boolean b;
}
