// Stand-in for the Niagara runtime's javax.baja.naming.ViewQuery: "view:id?a=b;c=d".
package javax.baja.naming;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ViewQuery
  implements OrdQuery
{
  /**
   * @param body the query without its scheme, like "id?a=b;c=d" or "?browser=true".
   */
  public ViewQuery(String body)
  {
    this.body = body == null ? "" : body;
    int q = this.body.indexOf('?');
    String id = q < 0 ? this.body : this.body.substring(0, q);
    viewId = id.isEmpty() ? null : id;
    if (q < 0)
      return;
    for (String pair : this.body.substring(q + 1).split(";"))
    {
      if (pair.isEmpty())
        continue;
      int eq = pair.indexOf('=');
      params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
    }
  }

  public String getScheme() { return "view"; }
  public String getBody() { return body; }

  /** The view id, or null when the query names none. */
  public String getViewId() { return viewId; }

  public String getParameter(String name) { return params.get(name); }

  public String getParameter(String name, String def)
  {
    String v = params.get(name);
    return v == null ? def : v;
  }

  /** The parameters in the order they were written. */
  public Map<String, String> getParameters() { return Collections.unmodifiableMap(params); }

  public String[] getParameterNames() { return params.keySet().toArray(new String[0]); }

  public String toString() { return "view:" + body; }
  public boolean equals(Object o) { return o instanceof OrdQuery && toString().equals(o.toString()); }
  public int hashCode() { return toString().hashCode(); }

  private final String body;
  private final String viewId;
  private final Map<String, String> params = new LinkedHashMap<>();
}
