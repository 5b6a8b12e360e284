// Stand-in for the Niagara runtime's javax.baja.authn.BSSOAuthenticationScheme: a single sign-on scheme, offered as a button on the login page.
package javax.baja.authn;

import java.util.Optional;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSSOAuthenticationScheme
  extends BAuthenticationScheme
{
  /** The text of the login button ("" = "Log in with <display name>"). */
  public static final Property loginButtonText = newProperty(0, "", null);
  public String getLoginButtonText()
  {
    String text = getString(loginButtonText);
    return text.isEmpty() ? "Log in with " + getDisplayName(null) : text;
  }

  /** Help shown next to the button, as HTML; none by default. */
  public Optional<String> getHelpHTML()
  {
    return Optional.empty();
  }

  /** The URI the browser is sent to to start this scheme's login. */
  public abstract String getLoginUri();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSSOAuthenticationScheme.class);
}
