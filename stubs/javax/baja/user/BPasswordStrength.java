// Stand-in for the Niagara runtime's javax.baja.user.BPasswordStrength: the minimum composition of a password.
package javax.baja.user;

import java.util.Locale;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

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

  /** The baja lexicon text of the first rule the password breaks, or null when it meets them all. */
  public String checkPassword(String password, Locale locale)
  {
    int digits = 0, lower = 0, upper = 0, special = 0;
    for (char c : password.toCharArray())
    {
      if (Character.isDigit(c)) digits++;
      else if (Character.isLowerCase(c)) lower++;
      else if (Character.isUpperCase(c)) upper++;
      else if (!Character.isLetter(c)) special++;
    }
    Lexicon lex = Lexicon.make("baja", locale);
    if (password.length() < getMinimumLength()) return lex.getText("user.password.notLongEnough", new Object[] { getMinimumLength() });
    if (digits < getMinimumDigits()) return lex.getText("user.password.notEnoughDigits", new Object[] { getMinimumDigits() });
    if (lower < getMinimumLowerCase()) return lex.getText("user.password.notEnoughLowerCase", new Object[] { getMinimumLowerCase() });
    if (upper < getMinimumUpperCase()) return lex.getText("user.password.notEnoughUpperCase", new Object[] { getMinimumUpperCase() });
    if (special < getMinimumSpecial()) return lex.getText("user.password.notEnoughSpecial", new Object[] { getMinimumSpecial() });
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);
}
