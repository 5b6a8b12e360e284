// Stand-in for the Niagara runtime's com.tridium.nre.auth.NiagaraStationAlgorithmBundle: the station's SCRAM and PBKDF2 algorithms (JDK crypto).
package com.tridium.nre.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class NiagaraStationAlgorithmBundle
{
  public static NiagaraStationAlgorithmBundle getInstance() { return INSTANCE; }

  private NiagaraStationAlgorithmBundle() {}

  public String getScramHashAlgorithm() { return "SHA-256"; }

  public String getScramMacAlgorithm() { return "HmacSHA256"; }

  public String getPbkdf2Algorithm() { return "PBKDF2WithHmacSHA256"; }

  public int getDefaultIterationCount() { return 10000; }

  public int getSaltLength() { return 16; }

  /** H(data) with the SCRAM hash. */
  public byte[] hash(byte[] data)
    throws GeneralSecurityException
  {
    return MessageDigest.getInstance(getScramHashAlgorithm()).digest(data);
  }

  /** HMAC(key, data) with the SCRAM MAC. */
  public byte[] hmac(byte[] key, byte[] data)
    throws GeneralSecurityException
  {
    Mac mac = Mac.getInstance(getScramMacAlgorithm());
    mac.init(new SecretKeySpec(key, getScramMacAlgorithm()));
    return mac.doFinal(data);
  }

  /** RFC 5802 SaltedPassword = Hi(password, salt, i), i.e. PBKDF2 with the SCRAM MAC (the password as UTF-8). */
  public byte[] saltedPassword(char[] password, byte[] salt, int iterations)
    throws GeneralSecurityException
  {
    if (password.length == 0) throw new GeneralSecurityException("empty password");
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
    try
    {
      return SecretKeyFactory.getInstance(getPbkdf2Algorithm()).generateSecret(spec).getEncoded();
    }
    finally
    {
      spec.clearPassword();
    }
  }

  private static final NiagaraStationAlgorithmBundle INSTANCE = new NiagaraStationAlgorithmBundle();
}
