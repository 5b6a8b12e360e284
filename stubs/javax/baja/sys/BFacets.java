// Stand-in for the Niagara runtime's javax.baja.sys.BFacets: an immutable name/value map that is also a Context.
package javax.baja.sys;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * decodeFromString turns every value into a BString and drops pairs that have no name, so values
 * of other types do not survive encoding and decoding; Niagara's encoding keeps each value's type.
 */
public final class BFacets
  extends BSimple
  implements Context
{
  public static final String SECURITY = "security";
  public static final String MULTI_LINE = "multiLine";

  public static final BFacets NULL = new BFacets(Collections.emptyMap());
  public static final BFacets DEFAULT = NULL;

  public static BFacets make(String name, BObject value)
  {
    return make(new String[] { name }, new BObject[] { value });
  }

  public static BFacets make(String name, String value)
  {
    return make(name, BString.make(value));
  }

  public static BFacets make(String[] names, Object[] values)
  {
    Map<String, BObject> map = new LinkedHashMap<>();
    for (int i = 0; i < names.length; i++)
      map.put(names[i], (BObject)values[i]);
    return new BFacets(map);
  }

  public static BFacets make(BFacets a, BFacets b)
  {
    if (a == null) return b;
    if (b == null) return a;
    Map<String, BObject> map = new LinkedHashMap<>(a.map);
    map.putAll(b.map);
    return new BFacets(map);
  }

  private BFacets(Map<String, BObject> map)
  {
    this.map = map;
  }

  public BObject get(String name) { return map.get(name); }

  public BObject getFacet(String name) { return get(name); }

  public String getLanguage() { return null; }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (s.length() > 0) s.append('|');
      s.append(e.getKey()).append('=').append(e.getValue());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    Map<String, BObject> map = new LinkedHashMap<>();
    for (String pair : s.split("\\|"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0) map.put(pair.substring(0, eq), BString.make(pair.substring(eq + 1)));
    }
    return new BFacets(map);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final Map<String, BObject> map;
}
