// Stand-in for the Niagara runtime's javax.baja.sys.BString: the string simple.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BString
  extends BSimple
  implements BIDataValue
{
  public static final BString DEFAULT = new BString("");

  public static BString make(String s) { return s.isEmpty() ? DEFAULT : new BString(s); }

  private BString(String s) { this.s = s; }

  public String getString() { return s; }

  public String encodeToString() { return s; }

  public BObject decodeFromString(String s) { return make(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);

  private final String s;
}
