// Stand-in for the Niagara runtime's javax.baja.sys.LocalizableException: an exception with a localizable message.
package javax.baja.sys;

public class LocalizableException
  extends RuntimeException
  implements Localizable
{
  public LocalizableException(String message)
  {
    super(message);
  }

  public LocalizableException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public String toString(Context cx)
  {
    return getMessage();
  }
}
