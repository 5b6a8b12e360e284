// Stand-in for the Niagara runtime's javax.baja.sys.Context: facets and language that travel with a call.
package javax.baja.sys;

public interface Context
{
  BObject getFacet(String name);

  String getLanguage();
}
