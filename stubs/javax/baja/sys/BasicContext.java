// Stand-in for the Niagara runtime's javax.baja.sys.BasicContext: a context of facets and a language over a base context.
package javax.baja.sys;

public class BasicContext
  implements Context
{
  public BasicContext()
  {
    this(null, BFacets.NULL, null);
  }

  public BasicContext(Context base, String language)
  {
    this(base, BFacets.NULL, language);
  }

  public BasicContext(Context base, BFacets facets)
  {
    this(base, facets, null);
  }

  public BasicContext(Context base, BFacets facets, String language)
  {
    this.base = base;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.language = language;
  }

  public BObject getFacet(String name)
  {
    BObject v = facets.get(name);
    return v == null && base != null ? base.getFacet(name) : v;
  }

  public String getLanguage()
  {
    if (language != null) return language;
    return base == null ? null : base.getLanguage();
  }

  private final Context base;
  private final BFacets facets;
  private final String language;
}
