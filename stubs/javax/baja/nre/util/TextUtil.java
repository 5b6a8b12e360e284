// Stand-in for the Niagara runtime's javax.baja.nre.util.TextUtil: text helpers.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TextUtil
{
  private TextUtil() { }

  /** Split on a character, keeping empty parts; an empty string gives no parts. */
  public static String[] split(String s, char sep)
  {
    List<String> parts = new ArrayList<>();
    if (s == null || s.isEmpty())
      return new String[0];
    int from = 0;
    for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, from))
    {
      parts.add(s.substring(from, i));
      from = i + 1;
    }
    parts.add(s.substring(from));
    return parts.toArray(new String[0]);
  }

  /** Lower case independent of the default locale. */
  public static String toLowerCase(String s) { return s == null ? null : s.toLowerCase(Locale.ENGLISH); }
}
