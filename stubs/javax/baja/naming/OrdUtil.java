// Stand-in for the Niagara runtime's javax.baja.naming.OrdUtil: ORD helpers.
package javax.baja.naming;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class OrdUtil
{
  private OrdUtil() { }

  /**
   * Fold "." and ".." path steps into the paths of slot:, file:, module: and spy: queries;
   * a relative query that follows one of the same scheme is joined to it first
   * ("slot:/a/b|slot:../c" becomes "slot:/a/c"). An ORD without ".." is returned as is.
   */
  public static BOrd replaceBackups(BOrd ord)
  {
    if (ord.isNull() || !ord.toString().contains(".."))
      return ord;
    List<OrdQuery> out = new ArrayList<>();
    for (OrdQuery q : ord.parse())
    {
      String sc = q.getScheme();
      if (sc.equals("slot") || sc.equals("file") || sc.equals("module") || sc.equals("spy"))
      {
        String body = q.getBody();
        OrdQuery last = out.isEmpty() ? null : out.get(out.size() - 1);
        if (last != null && last.getScheme().equals(sc) && !body.isEmpty() &&
            !body.startsWith("/") && !body.startsWith("^"))
        {
          out.remove(out.size() - 1);
          body = last.getBody() + "/" + body;
        }
        q = OrdQuery.make(sc, collapse(body));
      }
      out.add(q);
    }
    return BOrd.make(out.toArray(new OrdQuery[0]));
  }

  private static String collapse(String body)
  {
    int p = 0;
    while (p < body.length() && (body.charAt(p) == '/' || body.charAt(p) == '^'))
      p++;
    String prefix = body.substring(0, p);
    Deque<String> steps = new ArrayDeque<>();
    for (String step : body.substring(p).split("/"))
    {
      if (step.isEmpty() || step.equals("."))
        continue;
      if (step.equals("..") && !steps.isEmpty() && !steps.peekLast().equals(".."))
        steps.removeLast();
      else if (!step.equals("..") || prefix.isEmpty())
        steps.addLast(step);
    }
    return prefix + String.join("/", steps);
  }
}
