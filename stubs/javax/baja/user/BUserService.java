// Stand-in for the Niagara runtime's javax.baja.user.BUserService: the station's users (child BUser components named by user name).
package javax.baja.user;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.sys.license.BSMANotificationSettings;

import java.util.Optional;
import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserService
  extends BComponent
  implements BIService
{
  public static final Property userPrototypes = newProperty(0, new BUserPrototypes(), null);
  public BUserPrototypes getUserPrototypes() { return (BUserPrototypes)get(userPrototypes); }
  public void setUserPrototypes(BUserPrototypes v) { set(userPrototypes, v); }

  public static final Property smaNotificationSettings = newProperty(0, new BSMANotificationSettings(), null);
  public BSMANotificationSettings getSMANotificationSettings() { return (BSMANotificationSettings)get(smaNotificationSettings); }
  public void setSMANotificationSettings(BSMANotificationSettings v) { set(smaNotificationSettings, v); }

  /** Adds a user of the digest scheme with that password. */
  public BUser addUser(String name, String password)
  {
    return addUser(name, password, BDigestAuthenticationScheme.NAME);
  }

  /** Adds a user of the named scheme (a slot name in the authentication service's scheme folder) with that password. */
  public BUser addUser(String name, String password, String schemeName)
  {
    if (name == null || name.isEmpty()) throw new IllegalArgumentException("A user needs a name");
    if (get(name) != null) throw new IllegalArgumentException("Name already used: " + name);
    BUser user = new BUser();
    user.setAuthenticationSchemeName(schemeName);
    user.setPassword(password);
    add(name, user);
    return user;
  }

  /** The user with that name, or null. */
  public BUser getUser(String name)
  {
    BValue v = name == null || name.isEmpty() ? null : get(name);
    return v instanceof BUser ? (BUser)v : null;
  }

  public BUser[] getUsers()
  {
    return getChildren(BUser.class);
  }

  /**
   * The user's scheme from the authentication service's folder; the default (digest)
   * scheme for an unknown or null name, or when the user's scheme is not in the folder.
   */
  public BAuthenticationScheme getAuthenticationSchemeForUser(String name)
  {
    BUser user = getUser(name);
    Optional<BAuthenticationService> authn = Sys.findService(BAuthenticationService.TYPE).map(s -> (BAuthenticationService)s);
    if (user != null && authn.isPresent())
    {
      BAuthenticationScheme scheme = authn.get().getScheme(user.getAuthenticationSchemeName());
      if (scheme != null) return scheme;
    }
    if (authn.isPresent())
    {
      for (BAuthenticationScheme scheme : authn.get().getSupportedSchemes())
        if (scheme instanceof BDigestAuthenticationScheme) return scheme;
    }
    return new BDigestAuthenticationScheme();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserService.class);
}
