// Stand-in for the Niagara runtime's com.tridium.authn.BAuthenticationService: the station's authentication schemes and its login.
package com.tridium.authn;

import com.tridium.nre.auth.ScramServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class BAuthenticationService
  extends BComponent
  implements BIService
{
  /** The schemes, as children; a new service has "DigestScheme" and "BasicScheme". */
  public static final Property authenticationSchemes = newProperty(0, new BAuthenticationSchemeFolder(), null);
  public BAuthenticationSchemeFolder getAuthenticationSchemes() { return (BAuthenticationSchemeFolder)get(authenticationSchemes); }
  public void setAuthenticationSchemes(BAuthenticationSchemeFolder v) { set(authenticationSchemes, v); }

  /** When true the login page lets the user choose the scheme. */
  public static final Property strictAuthentication = newProperty(0, false, null);
  public boolean getStrictAuthentication() { return getBoolean(strictAuthentication); }
  public void setStrictAuthentication(boolean v) { setBoolean(strictAuthentication, v); }

  public static final Property ssoConfiguration = newProperty(0, new BSSOConfiguration(), null);
  public BSSOConfiguration getSsoConfiguration() { return (BSSOConfiguration)get(ssoConfiguration); }
  public void setSsoConfiguration(BSSOConfiguration v) { set(ssoConfiguration, v); }

  public BAuthenticationService()
  {
    BAuthenticationSchemeFolder folder = getAuthenticationSchemes();
    folder.add(BDigestAuthenticationScheme.NAME, new BDigestAuthenticationScheme());
    folder.add(BBasicAuthenticationScheme.NAME, new BBasicAuthenticationScheme());
  }

  public static BAuthenticationService getService()
  {
    return (BAuthenticationService)Sys.getService(TYPE);
  }

////////////////////////////////////////////////////////////////
// Schemes
////////////////////////////////////////////////////////////////

  /** All schemes of the folder, in slot order. */
  public List<BAuthenticationScheme> getSupportedSchemes()
  {
    return List.of(getAuthenticationSchemes().getSchemes());
  }

  /** The scheme with that name in the folder, or null. */
  public BAuthenticationScheme getScheme(String name)
  {
    return getAuthenticationSchemes().getScheme(name);
  }

  /** The schemes that authenticate against another system. */
  public List<BAuthenticationScheme> getRemoteSchemes()
  {
    List<BAuthenticationScheme> list = new ArrayList<>();
    for (BAuthenticationScheme scheme : getSupportedSchemes())
      if (scheme.isRemote()) list.add(scheme);
    return list;
  }

  /** The schemes with an agent of that class, digest schemes first. */
  public List<BAuthenticationScheme> getSchemesWithAgent(Class<?> agentClass)
  {
    List<BAuthenticationScheme> digest = new ArrayList<>();
    List<BAuthenticationScheme> others = new ArrayList<>();
    for (BAuthenticationScheme scheme : getSupportedSchemes())
      if (scheme.getAgentOn(agentClass) != null)
        (scheme instanceof BDigestAuthenticationScheme ? digest : others).add(scheme);
    digest.addAll(others);
    return digest;
  }

  /** The first scheme with an agent of that class (a digest scheme if one has it), or null. */
  public BAuthenticationScheme getDefaultSchemeWithAgent(Class<?> agentClass)
  {
    List<BAuthenticationScheme> schemes = getSchemesWithAgent(agentClass);
    return schemes.isEmpty() ? null : schemes.get(0);
  }

////////////////////////////////////////////////////////////////
// Login
////////////////////////////////////////////////////////////////

  /**
   * Authenticates the user with the user's scheme through the handler, which has
   * done the scheme's conversation with the client: for the digest scheme it must
   * hand over (ScramServerCallback) a SCRAM server that completed with a correct proof
   * for this user; for the basic scheme it gives the name and the password
   * (NameCallback, PasswordCallback). Returns a Subject holding the user's
   * UserPrincipal; any failure throws.
   */
  public Subject login(String username, CallbackHandler handler)
    throws AuthenticationException
  {
    if (username == null || username.isEmpty() || handler == null) throw fail("no user name");
    BUserService users;
    try
    {
      users = (BUserService)Sys.getService(BUserService.TYPE);
    }
    catch (RuntimeException e)
    {
      throw fail("no user service");
    }
    BUser user = users.getUser(username);
    if (user == null || !user.hasPassword()) throw fail("unknown user");
    BAuthenticationScheme scheme = getScheme(user.getAuthenticationSchemeName());
    if (scheme == null) throw fail("the user's scheme is not in the folder");

    boolean ok;
    try
    {
      if (scheme instanceof BDigestAuthenticationScheme)
      {
        ScramServerCallback cb = new ScramServerCallback();
        handler.handle(new Callback[] { cb });
        ScramServer server = cb.getServer();
        ok = server != null && server.isComplete() && server.isAuthenticated() &&
          username.equals(server.getUsername()) &&
          (cb.getUsername() == null || username.equals(cb.getUsername()));
      }
      else if (scheme instanceof BBasicAuthenticationScheme)
      {
        NameCallback name = new NameCallback("username");
        PasswordCallback password = new PasswordCallback("password", false);
        handler.handle(new Callback[] { name, password });
        char[] pw = password.getPassword();
        ok = username.equals(name.getName()) && pw != null && user.checkPassword(new String(pw));
        password.clearPassword();
      }
      else
      {
        throw fail("unsupported scheme " + scheme.getName());
      }
    }
    catch (AuthenticationException e)
    {
      throw e;
    }
    catch (UnsupportedCallbackException | IOException | RuntimeException e)
    {
      throw new AuthenticationException("Login failed: " + e, e);
    }
    if (!ok) throw fail("wrong credentials");
    if (!user.getEnabled()) throw fail("the user is disabled");

    Subject subject = new Subject();
    subject.getPrincipals().add(new UserPrincipal(username));
    subject.setReadOnly();
    return subject;
  }

  private static AuthenticationException fail(String why)
  {
    return new AuthenticationException("Login failed: " + why);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);
}
