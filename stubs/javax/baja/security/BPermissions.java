// Stand-in for the Niagara runtime's javax.baja.security.BPermissions: a set of permissions, operator "rwi" and admin "RWI".
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPermissions
  extends BSimple
{
  public static final int OPERATOR_READ = 0x01;

  public static final BPermissions none = new BPermissions(0);
  public static final BPermissions all = new BPermissions(0x3f);
  public static final BPermissions operatorRead = new BPermissions(OPERATOR_READ);

  /** From the letters r, w, i (operator) and R, W, I (admin); any other letter is refused. */
  public static BPermissions make(String s)
  {
    int mask = 0;
    for (char ch : s.trim().toCharArray())
    {
      int i = LETTERS.indexOf(ch);
      if (i < 0) throw new IllegalArgumentException("Bad permission letter '" + ch + "' in " + s);
      mask |= 1 << i;
    }
    return make(mask);
  }

  public static BPermissions make(int mask)
  {
    mask &= 0x3f;
    return mask == 0 ? none : mask == 0x3f ? all : new BPermissions(mask);
  }

  private BPermissions(int mask) { this.mask = mask; }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < LETTERS.length(); i++)
      if ((mask & (1 << i)) != 0) s.append(LETTERS.charAt(i));
    return s.toString();
  }

  public BObject decodeFromString(String s) { return make(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissions.class);

  private static final String LETTERS = "rwiRWI";
  private final int mask;
}
