// Stand-in for the Niagara runtime's javax.baja.naming.OrdQuery: one "scheme:body" part of an ORD.
package javax.baja.naming;

public interface OrdQuery
{
  String getScheme();

  String getBody();

  /**
   * Make the query for a scheme and body: a ViewQuery for "view", a plain query otherwise.
   */
  static OrdQuery make(String scheme, String body)
  {
    return "view".equals(scheme) ? new ViewQuery(body) : new Basic(scheme, body);
  }

  /**
   * A query kept as it was written; its string is "scheme:body".
   */
  final class Basic
    implements OrdQuery
  {
    public Basic(String scheme, String body)
    {
      this.scheme = scheme;
      this.body = body == null ? "" : body;
    }

    public String getScheme() { return scheme; }
    public String getBody() { return body; }
    public String toString() { return scheme + ':' + body; }
    public boolean equals(Object o) { return o instanceof OrdQuery && toString().equals(o.toString()); }
    public int hashCode() { return toString().hashCode(); }

    private final String scheme;
    private final String body;
  }
}
