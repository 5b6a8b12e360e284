// Stand-in for the Niagara runtime's com.tridium.nre.security.Aes256PasswordManager: AES-256/CBC/PKCS5Padding with a caller-given IV (JDK crypto).
package com.tridium.nre.security;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes256PasswordManager
{
  private Aes256PasswordManager() {}

  /** Encrypts plain with the 32-byte key and the 16-byte IV. */
  public static byte[] encrypt(byte[] plain, byte[] iv, byte[] key)
    throws GeneralSecurityException
  {
    return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
  }

  /** Decrypts what encrypt made with the same key and IV (note the argument order). */
  public static byte[] decrypt(byte[] key, byte[] cipher, byte[] iv)
    throws GeneralSecurityException
  {
    return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(cipher);
  }

  private static Cipher cipher(int mode, byte[] key, byte[] iv)
    throws GeneralSecurityException
  {
    if (key == null || key.length != 32) throw new GeneralSecurityException("AES-256 needs a 32-byte key");
    if (iv == null || iv.length != 16) throw new GeneralSecurityException("AES/CBC needs a 16-byte IV");
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c;
  }
}
