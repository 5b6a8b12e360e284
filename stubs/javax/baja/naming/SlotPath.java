// Stand-in for the Niagara runtime's javax.baja.naming.SlotPath: slot name escaping ("$xx" / "$uxxxx" hex).
package javax.baja.naming;

public final class SlotPath
{
  private SlotPath() { }

  /**
   * Turn each "$xx" (two hex digits) or "$uxxxx" (four) back into its character;
   * a '$' not followed by hex stays as it is.
   */
  public static String unescape(String s)
  {
    if (s == null || s.indexOf('$') < 0)
      return s;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$')
      {
        if (i + 1 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4))
        {
          sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
          i += 5;
          continue;
        }
        if (isHex(s, i + 1, 2))
        {
          sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private static boolean isHex(String s, int from, int n)
  {
    if (from + n > s.length())
      return false;
    for (int i = from; i < from + n; i++)
      if (Character.digit(s.charAt(i), 16) < 0)
        return false;
    return true;
  }
}
