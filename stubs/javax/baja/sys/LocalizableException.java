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

  /**
   * Ignores cx and gives the plain message, while Niagara's LocalizableException gives its text in
   * the context's language.
   */
  public String toString(Context cx)
  {
    return getMessage();
  }
}
