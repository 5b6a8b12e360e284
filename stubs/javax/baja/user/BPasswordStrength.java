// Stand-in for the Niagara runtime's javax.baja.user.BPasswordStrength: the minimum composition of a password.
package javax.baja.user;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPasswordStrength
  extends BStruct
{
  public static final Property minimumLength = newProperty(0, 10, null);
  public int getMinimumLength() { return getInt(minimumLength); }
  public void setMinimumLength(int v) { setInt(minimumLength, v); }

  public static final Property minimumDigits = newProperty(0, 1, null);
  public int getMinimumDigits() { return getInt(minimumDigits); }
  public void setMinimumDigits(int v) { setInt(minimumDigits, v); }

  public static final Property minimumLowerCase = newProperty(0, 1, null);
  public int getMinimumLowerCase() { return getInt(minimumLowerCase); }
  public void setMinimumLowerCase(int v) { setInt(minimumLowerCase, v); }

  public static final Property minimumUpperCase = newProperty(0, 1, null);
  public int getMinimumUpperCase() { return getInt(minimumUpperCase); }
  public void setMinimumUpperCase(int v) { setInt(minimumUpperCase, v); }

  public static final Property minimumSpecial = newProperty(0, 0, null);
  public int getMinimumSpecial() { return getInt(minimumSpecial); }
  public void setMinimumSpecial(int v) { setInt(minimumSpecial, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);
}
