// Stand-in for the Niagara runtime's javax.baja.security.AuthenticationException: an authentication failed (an IOException).
package javax.baja.security;

import java.io.IOException;

public class AuthenticationException
  extends IOException
{
  public AuthenticationException(String message)
  {
    super(message);
  }

  public AuthenticationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
