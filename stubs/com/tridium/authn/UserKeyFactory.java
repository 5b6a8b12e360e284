// Stand-in for the Niagara runtime's com.tridium.authn.UserKeyFactory: hands the SCRAM server a user's credentials from the user service.
package com.tridium.authn;

import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

public class UserKeyFactory
{
  /** For the users of the schemes of that type. */
  public UserKeyFactory(Type schemeType)
  {
    this.schemeType = schemeType;
  }

  /**
   * The user's salt, iterations, StoredKey and ServerKey. For an unknown user, or one of
   * another scheme, a made-up credential, the same each time for that name, so that the
   * exchange runs and fails only at the proof.
   */
  public UserKey getUserKey(String username)
  {
    BUser user = findUser(username);
    if (user != null)
      return new UserKey(user.getSalt(), user.getIterations(), user.getStoredKey(), user.getServerKey());
    return fakeKey(username == null ? "" : username);
  }

  private BUser findUser(String username)
  {
    BUserService users = Sys.findService(BUserService.TYPE).map(s -> (BUserService)s).orElse(null);
    BIService authn = Sys.findService(BAuthenticationService.TYPE).orElse(null);
    if (users == null || !(authn instanceof BAuthenticationService)) return null;
    BUser user = users.getUser(username);
    if (user == null || !user.hasPassword()) return null;
    BAuthenticationScheme scheme = ((BAuthenticationService)authn).getScheme(user.getAuthenticationSchemeName());
    return scheme != null && scheme.getType().is(schemeType) ? user : null;
  }

  private static UserKey fakeKey(String username)
  {
    NiagaraStationAlgorithmBundle bundle = NiagaraStationAlgorithmBundle.getInstance();
    try
    {
      byte[] salt = bundle.hmac(SECRET, ("salt:" + username).getBytes(StandardCharsets.UTF_8));
      return new UserKey(
        Arrays.copyOf(salt, bundle.getSaltLength()),
        bundle.getDefaultIterationCount(),
        bundle.hmac(SECRET, ("stored:" + username).getBytes(StandardCharsets.UTF_8)),
        bundle.hmac(SECRET, ("server:" + username).getBytes(StandardCharsets.UTF_8)));
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** A user's SCRAM credentials. */
  public static final class UserKey
  {
    public UserKey(byte[] salt, int iterations, byte[] storedKey, byte[] serverKey)
    {
      this.salt = salt.clone();
      this.iterations = iterations;
      this.storedKey = storedKey.clone();
      this.serverKey = serverKey.clone();
    }

    public byte[] getSalt() { return salt.clone(); }

    public int getIterations() { return iterations; }

    public byte[] getStoredKey() { return storedKey.clone(); }

    public byte[] getServerKey() { return serverKey.clone(); }

    private final byte[] salt;
    private final int iterations;
    private final byte[] storedKey;
    private final byte[] serverKey;
  }

  private static final byte[] SECRET = new byte[32];
  static
  {
    new SecureRandom().nextBytes(SECRET);
  }

  private final Type schemeType;
}
