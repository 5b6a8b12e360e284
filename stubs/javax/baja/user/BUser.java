// Stand-in for the Niagara runtime's javax.baja.user.BUser: a station user with its authentication scheme and SCRAM-SHA-256 credentials (never the password).
package javax.baja.user;

import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser
  extends BComponent
{
  /** The slot name of the user's scheme in the authentication service's scheme folder. */
  public static final Property authenticationSchemeName = newProperty(0, BDigestAuthenticationScheme.NAME, null);
  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }
  public void setAuthenticationSchemeName(String v) { setString(authenticationSchemeName, v); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v); }

  /** When true the user must change the password at the next login. */
  public static final Property forceResetAtNextLogin = newProperty(0, false, null);
  public boolean getForceResetAtNextLogin() { return getBoolean(forceResetAtNextLogin); }
  public void setForceResetAtNextLogin(boolean v) { setBoolean(forceResetAtNextLogin, v); }

  /** When the password expires; BAbsTime.NULL for never. */
  public static final Property passwordExpiration = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getPasswordExpiration() { return (BAbsTime)get(passwordExpiration); }
  public void setPasswordExpiration(BAbsTime v) { set(passwordExpiration, v); }

  /** The user name: the user's slot name in the user service. */
  public String getUsername() { return getName(); }

////////////////////////////////////////////////////////////////
// Credentials (RFC 5802)
////////////////////////////////////////////////////////////////

  /**
   * Replaces the credentials: a new random salt, SaltedPassword = PBKDF2-HMAC-SHA256(password, salt, i),
   * StoredKey = SHA256(HMAC(SaltedPassword, "Client Key")), ServerKey = HMAC(SaltedPassword, "Server Key").
   */
  public void setPassword(String password)
  {
    if (password == null || password.isEmpty()) throw new IllegalArgumentException("A user needs a non-empty password");
    NiagaraStationAlgorithmBundle bundle = NiagaraStationAlgorithmBundle.getInstance();
    byte[] newSalt = new byte[bundle.getSaltLength()];
    RANDOM.nextBytes(newSalt);
    int newIterations = bundle.getDefaultIterationCount();
    try
    {
      byte[][] keys = keys(password, newSalt, newIterations);
      synchronized (this)
      {
        salt = newSalt;
        iterations = newIterations;
        storedKey = keys[0];
        serverKey = keys[1];
      }
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException("Cannot compute SCRAM credentials", e);
    }
  }

  /** True once a password has been set. */
  public synchronized boolean hasPassword() { return storedKey != null; }

  /** True when the password gives this user's StoredKey (used by the basic scheme). */
  public boolean checkPassword(String password)
  {
    byte[] s;
    int i;
    byte[] stored;
    synchronized (this)
    {
      s = salt;
      i = iterations;
      stored = storedKey;
    }
    if (stored == null || password == null || password.isEmpty()) return false;
    try
    {
      return MessageDigest.isEqual(keys(password, s, i)[0], stored);
    }
    catch (GeneralSecurityException e)
    {
      return false;
    }
  }

  public synchronized byte[] getSalt() { return salt == null ? null : salt.clone(); }

  public synchronized int getIterations() { return iterations; }

  public synchronized byte[] getStoredKey() { return storedKey == null ? null : storedKey.clone(); }

  public synchronized byte[] getServerKey() { return serverKey == null ? null : serverKey.clone(); }

  /** A copy keeps the credentials. */
  public BComplex newCopy()
  {
    BUser copy = (BUser)super.newCopy();
    synchronized (this)
    {
      copy.salt = salt;
      copy.iterations = iterations;
      copy.storedKey = storedKey;
      copy.serverKey = serverKey;
    }
    return copy;
  }

  // { StoredKey, ServerKey }
  private static byte[][] keys(String password, byte[] salt, int iterations)
    throws GeneralSecurityException
  {
    NiagaraStationAlgorithmBundle bundle = NiagaraStationAlgorithmBundle.getInstance();
    byte[] salted = bundle.saltedPassword(password.toCharArray(), salt, iterations);
    byte[] clientKey = bundle.hmac(salted, "Client Key".getBytes(StandardCharsets.UTF_8));
    return new byte[][] {
      bundle.hash(clientKey),
      bundle.hmac(salted, "Server Key".getBytes(StandardCharsets.UTF_8)) };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  private static final SecureRandom RANDOM = new SecureRandom();

  private byte[] salt;
  private int iterations;
  private byte[] storedKey;
  private byte[] serverKey;
}
