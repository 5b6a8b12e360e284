// Stand-in for the Niagara runtime's javax.baja.spy.SpyDir: a spy page with named child pages.
package javax.baja.spy;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpyDir
  extends Spy
{
  public synchronized void add(String name, Spy spy) { children.put(name, spy); }

  public synchronized Spy find(String name) { return children.get(name); }

  public synchronized String[] list() { return children.keySet().toArray(new String[0]); }

  /** Lists the children as links. */
  public void write(SpyWriter out) throws Exception
  {
    String base = out.getPath().endsWith("/") ? out.getPath() : out.getPath() + "/";
    out.startTable(true);
    for (String name : list())
      out.w("<tr><td>").a(base + name, name).w("</td></tr>\n");
    out.endTable();
  }

  private final Map<String, Spy> children = new LinkedHashMap<>();
}
