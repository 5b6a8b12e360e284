// Stand-in for the Niagara runtime's javax.baja.naming.SyntaxException: an ORD string that does not parse.
package javax.baja.naming;

public class SyntaxException
  extends RuntimeException
{
  public SyntaxException(String msg) { super(msg); }
}
