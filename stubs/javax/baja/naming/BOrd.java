// Stand-in for the Niagara runtime's javax.baja.naming.BOrd: an ORD ("scheme:body|scheme:body"), parsed and resolved.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javax.baja.file.BFileScheme;
import javax.baja.spy.BSpy;
import javax.baja.spy.Spy;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Schemes resolved here: local:, station:, slot:/a/b (the station's component tree),
 * module://module/path (a classpath resource), file:^path (under the station home),
 * spy:/a/b (Spy.ROOT) and view: (kept as the target's ViewQuery). ip:, fox:, http: and
 * https: parse but do not resolve.
 */
public final class BOrd
  extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static BOrd make(String s)
  {
    if (s == null)
      return NULL;
    s = s.trim();
    return s.isEmpty() || s.equals("null") ? NULL : new BOrd(s);
  }

  public static BOrd make(OrdQuery[] queries)
  {
    StringJoiner j = new StringJoiner("|");
    for (OrdQuery q : queries)
      j.add(q.toString());
    return make(j.toString());
  }

  private BOrd(String s) { this.s = s; }

  public boolean isNull() { return this == NULL; }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  public OrdQuery[] parse()
  {
    List<OrdQuery> list = new ArrayList<>();
    if (isNull())
      return new OrdQuery[0];
    for (String part : s.split("\\|"))
    {
      part = part.trim();
      if (part.isEmpty())
        continue;
      int c = part.indexOf(':');
      if (c <= 0 || !part.substring(0, c).matches("[A-Za-z][A-Za-z0-9]*"))
        throw new SyntaxException("Invalid ORD query \"" + part + "\" in " + s);
      list.add(OrdQuery.make(part.substring(0, c), part.substring(c + 1)));
    }
    return list.toArray(new OrdQuery[0]);
  }

  /**
   * Drop the queries a later one makes meaningless: a host (local, ip, http, https) starts over,
   * a session (fox, foxs) keeps only the host, a space (station, module, file, spy) keeps only
   * the host and session, an absolute slot: path replaces an earlier one, a relative one is
   * appended to it; the last view query goes to the end.
   */
  public BOrd normalize()
  {
    List<OrdQuery> out = new ArrayList<>();
    OrdQuery view = null;
    for (OrdQuery q : parse())
    {
      String sc = q.getScheme();
      if (q instanceof ViewQuery)
      {
        view = q;
        continue;
      }
      if (isHost(sc))
        out.clear();
      else if (isSession(sc))
        out.removeIf(p -> !isHost(p.getScheme()));
      else if (isSpace(sc))
        out.removeIf(p -> !isHost(p.getScheme()) && !isSession(p.getScheme()));
      else if (sc.equals("slot"))
      {
        OrdQuery last = out.isEmpty() ? null : out.get(out.size() - 1);
        if (q.getBody().startsWith("/"))
          out.removeIf(p -> p.getScheme().equals("slot"));
        else if (last != null && last.getScheme().equals("slot"))
        {
          out.remove(out.size() - 1);
          String b = last.getBody();
          q = OrdQuery.make("slot", b + (b.endsWith("/") ? "" : "/") + q.getBody());
        }
      }
      out.add(q);
    }
    if (view != null)
      out.add(view);
    return make(out.toArray(new OrdQuery[0]));
  }

  /**
   * The ORD without its host and session queries (what follows the last of them).
   */
  public BOrd relativizeToSession()
  {
    OrdQuery[] q = parse();
    int start = 0;
    for (int i = 0; i < q.length; i++)
      if (isHost(q[i].getScheme()) || isSession(q[i].getScheme()))
        start = i + 1;
    if (start == 0 || start >= q.length)
      return this;
    return make(Arrays.copyOfRange(q, start, q.length));
  }

  static boolean isHost(String scheme)
  {
    return scheme.equals("local") || scheme.equals("ip") || scheme.equals("http") || scheme.equals("https");
  }

  static boolean isSession(String scheme) { return scheme.equals("fox") || scheme.equals("foxs"); }

  static boolean isSpace(String scheme)
  {
    return scheme.equals("station") || scheme.equals("module") || scheme.equals("file") || scheme.equals("spy");
  }

////////////////////////////////////////////////////////////////
// Resolving
////////////////////////////////////////////////////////////////

  public BObject get() { return resolve(null, null).get(); }
  public BObject get(BObject base) { return resolve(base, null).get(); }
  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  public OrdTarget resolve() { return resolve(null, null); }
  public OrdTarget resolve(BObject base) { return resolve(base, null); }

  /**
   * Resolve each query in turn from the base (the local host when null). The target
   * records whether the calling Subject is authenticated (see OrdTarget).
   */
  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull())
      throw new UnresolvedException("null ORD");
    BObject obj = base == null ? BLocalHost.INSTANCE : base;
    ViewQuery view = null;
    for (OrdQuery q : parse())
    {
      switch (q.getScheme())
      {
        case "view": view = (ViewQuery)q; break;
        case "local": obj = BLocalHost.INSTANCE; break;
        case "station": obj = station(); break;
        case "slot": obj = resolveSlot(obj, q.getBody()); break;
        case "module": obj = (BObject)BModuleScheme.INSTANCE.resolve(q.getBody()); break;
        case "file": obj = (BObject)BFileScheme.INSTANCE.resolve(q.getBody()); break;
        case "spy": obj = resolveSpy(q.getBody()); break;
        default: throw new UnresolvedException("Cannot resolve \"" + q + "\" in this runtime");
      }
    }
    return new OrdTarget(this, obj, view, cx);
  }

  private static BStation station()
  {
    BStation station = Sys.getStation();
    if (station == null)
      throw new UnresolvedException("No station is running");
    return station;
  }

  private BObject resolveSlot(BObject obj, String path)
  {
    if (path.startsWith("/") || !(obj instanceof BComplex))
    {
      if (obj instanceof BComplex)
        while (((BComplex)obj).getParent() != null)
          obj = ((BComplex)obj).getParent();
      else
        obj = station();
    }
    for (String name : path.split("/"))
    {
      if (name.isEmpty() || name.equals("."))
        continue;
      BObject next = null;
      if (obj instanceof BComplex)
        next = name.equals("..") ? ((BComplex)obj).getParent() : ((BComplex)obj).get(SlotPath.unescape(name));
      if (next == null)
        throw new UnresolvedException("No slot \"" + name + "\" in " + s);
      obj = next;
    }
    return obj;
  }

  private BSpy resolveSpy(String path)
  {
    Spy spy = Spy.ROOT;
    for (String name : path.split("/"))
    {
      if (name.isEmpty())
        continue;
      spy = spy.find(name);
      if (spy == null)
        throw new UnresolvedException("No spy page \"" + name + "\" in " + s);
    }
    return new BSpy(spy);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public String encodeToString() { return s; }
  public BObject decodeFromString(String str) { return make(str); }
  public String toString() { return s; }
  public boolean equals(Object o) { return o instanceof BOrd && s.equals(((BOrd)o).s); }
  public int hashCode() { return s.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String s;
}
