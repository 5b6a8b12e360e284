// Stand-in for the Niagara runtime's javax.baja.session.CsrfException: a request's CSRF token is missing or wrong.
package javax.baja.session;

public class CsrfException
  extends RuntimeException
{
  public CsrfException(String message)
  {
    super(message);
  }
}
