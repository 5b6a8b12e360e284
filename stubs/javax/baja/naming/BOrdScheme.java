// Stand-in for the Niagara runtime's javax.baja.naming.BOrdScheme: the id of an ORD scheme.
package javax.baja.naming;

import javax.baja.sys.BSingleton;

public abstract class BOrdScheme
  extends BSingleton
{
  protected BOrdScheme(String id) { this.id = id; }

  public String getId() { return id; }

  public String toString() { return id + ":"; }

  private final String id;
}
