// Stand-in for the Niagara runtime's javax.baja.naming.OrdQueryList: a growable list of ORD queries.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdQueryList
{
  public OrdQueryList() { }

  public OrdQueryList(OrdQuery[] queries)
  {
    list.addAll(Arrays.asList(queries));
  }

  public void add(OrdQuery query) { list.add(query); }

  public OrdQuery[] toArray() { return list.toArray(new OrdQuery[0]); }

  private final List<OrdQuery> list = new ArrayList<>();
}
