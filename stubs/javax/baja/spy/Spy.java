// Stand-in for the Niagara runtime's javax.baja.spy.Spy: a diagnostics page, found by path under ROOT.
package javax.baja.spy;

public abstract class Spy
{
  /** The root of the spy tree ("spy:/"). */
  public static final SpyDir ROOT = new SpyDir();

  /** The child page of that name, or null. */
  public Spy find(String name) { return null; }

  /** Write the page as HTML. */
  public abstract void write(SpyWriter out) throws Exception;
}
