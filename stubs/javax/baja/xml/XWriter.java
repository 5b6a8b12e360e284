// Stand-in for the Niagara runtime's javax.baja.xml.XWriter: here only its XML/HTML escaping.
package javax.baja.xml;

public final class XWriter
{
  private XWriter() { }

  /**
   * Escape &amp; &lt; &gt; " ' (and other control characters as numeric entities);
   * with escapeWhitespace also newline, carriage return and tab.
   */
  public static String safeToString(String s, boolean escapeWhitespace)
  {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#x27;"); break;
        default:
          boolean ws = c == '\n' || c == '\r' || c == '\t';
          if ((c < 0x20 && (!ws || escapeWhitespace)) || c == 0x7f)
            sb.append("&#x").append(Integer.toHexString(c)).append(';');
          else
            sb.append(c);
      }
    }
    return sb.toString();
  }
}
