// Stand-in for the Niagara runtime's javax.baja.naming.UnresolvedException: an ORD that names nothing reachable.
package javax.baja.naming;

public class UnresolvedException
  extends RuntimeException
{
  public UnresolvedException(String msg) { super(msg); }
}
