// Stand-in for the Niagara runtime's javax.baja.sys.Localizable: something with a text for a context's language.
package javax.baja.sys;

public interface Localizable
{
  String toString(Context cx);
}
