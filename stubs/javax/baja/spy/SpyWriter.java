// Stand-in for the Niagara runtime's javax.baja.spy.SpyWriter: writes a spy page's HTML to a Writer.
package javax.baja.spy;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.xml.XWriter;

/**
 * Links starting with '/' are spy paths: they are written with the href prefix in front
 * (for example "/ord?spy:"). Write errors surface as UncheckedIOException.
 */
public class SpyWriter
{
  /**
   * @param hrefPrefix put before spy paths in links.
   * @param path the spy path of the page being written.
   */
  public SpyWriter(Writer out, String hrefPrefix, String path)
  {
    this.out = out;
    this.hrefPrefix = hrefPrefix == null ? "" : hrefPrefix;
    this.path = path == null ? "/" : path;
  }

  public String getPath() { return path; }

  public SpyWriter w(Object s)
  {
    try
    {
      out.write(String.valueOf(s));
      return this;
    }
    catch (IOException e)
    {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /** Write text HTML-escaped. */
  public SpyWriter safe(String s) { return w(XWriter.safeToString(s == null ? "null" : s, false)); }

  public SpyWriter a(String href, String text)
  {
    return w("<a href=\"").safe(link(href)).w("\">").safe(text).w("</a>");
  }

  /** Write " name=\"value\"" (an href is a link as for a()). */
  public SpyWriter attr(String name, String value)
  {
    return w(" ").w(name).w("=\"").safe("href".equals(name) ? link(value) : value).w("\"");
  }

  public SpyWriter startTable(boolean border)
  {
    return w(border ? "<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\">\n" : "<table>\n");
  }

  public SpyWriter endTable() { return w("</table>\n"); }

  public SpyWriter trTitle(String title, int span)
  {
    return w("<tr><th colspan=\"" + span + "\" align=\"left\">").safe(title).w("</th></tr>\n");
  }

  public SpyWriter tr() { return w("<tr>"); }

  /** A row with one escaped cell per value. */
  public SpyWriter tr(Object... cells)
  {
    tr();
    for (Object c : cells)
      w("<td>").safe(String.valueOf(c)).w("</td>");
    return endTr();
  }

  public SpyWriter th() { return w("<th>"); }
  public SpyWriter endTh() { return w("</th>"); }
  public SpyWriter endTr() { return w("</tr>\n"); }

  public void flush() throws IOException { out.flush(); }

  private String link(String href)
  {
    return href != null && href.startsWith("/") ? hrefPrefix + href : href;
  }

////////////////////////////////////////////////////////////////
// CSRF
////////////////////////////////////////////////////////////////

  /** name + "?csrfToken=" + the station's spy token. */
  public static String addCsrfToken(String name) { return name + "?csrfToken=" + TOKEN; }

  /** True iff name is cmd carrying the station's spy token. */
  public static boolean verifyNameAndCsrfToken(String name, String cmd)
  {
    return name != null && cmd != null && MessageDigest.isEqual(
      name.getBytes(StandardCharsets.UTF_8), addCsrfToken(cmd).getBytes(StandardCharsets.UTF_8));
  }

  private static final String TOKEN;
  static
  {
    byte[] b = new byte[16];
    new SecureRandom().nextBytes(b);
    TOKEN = ByteArrayUtil.toHexString(b);
  }

  private final Writer out;
  private final String hrefPrefix;
  private final String path;
}
