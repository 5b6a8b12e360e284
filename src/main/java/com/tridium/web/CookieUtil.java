package com.tridium.web;

import com.tridium.nre.security.Aes256PasswordManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.baja.nre.util.ByteArrayUtil;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Static methods for help with cookies.
 *
 * @include
 *
 */
public class CookieUtil
{

  /**
   * Find a cookie of the request by name.
   *
   * @param req The request holding the cookies.
   * @param cname The cookie name.
   * @return the Cookie, or null if none matches
   */
  public static Cookie getCookieFromName(HttpServletRequest req, String cname)
  {
    // Defaults to encoded = true, which matches createCookie(name, value, age).
    return getCookieFromName(req, cname, true);
  }

  public static Cookie getCookieFromName(HttpServletRequest req, String cname, boolean encoded)
  {
    // The servlet API returns null, not an empty array, when the request has no cookies.
    Cookie[] ck = req.getCookies();
    if (ck == null) return null;

    for (int i = 0; i < ck.length; i++)
    {
      String theCookieName = ck[i].getName();
      try {
        // If the name cannot be decoded, it is compared exactly as it was sent.
        if (encoded) theCookieName = URLDecoder.decode(theCookieName, "UTF-8");
      } catch(Exception e) {}

      // The first cookie with a matching name wins and later duplicates are ignored. cname must
      // not be null.
      if (cname.equals(theCookieName))
      {
        if (encoded)
        {
          try {
            String theCookieValue = ck[i].getValue();
            theCookieValue = URLDecoder.decode(theCookieValue, "UTF-8");
            // Builds a new cookie with the decoded name and value, then copies over the attributes
            // of the received cookie.
            Cookie c = new Cookie(theCookieName, theCookieValue);

            c.setMaxAge(ck[i].getMaxAge());
            c.setSecure(ck[i].getSecure());
            c.setHttpOnly(ck[i].isHttpOnly());

            if (ck[i].getDomain() != null) c.setDomain(ck[i].getDomain());
            if (ck[i].getComment() != null) c.setComment(ck[i].getComment());
            if (ck[i].getPath() != null) c.setPath(ck[i].getPath());

            return c;
          }
          catch(Exception e)
          {}
        }

        // Reached when encoded is false or when decoding the value failed; in both cases the
        // cookie is returned as received.
        return ck[i];
      }
    }

    return null;
  }

  /**
   * The cookie will be HttpOnly
   */
  public static Cookie createCookie(String cookieName, String cookieValue, int age)
  {
    return createCookie(cookieName, cookieValue, age, true);
  }

  /**
   * The cookie will be HttpOnly
   */
  public static Cookie createCookie(String cookieName, String cookieValue, int age, boolean encoded)
  {
    Cookie cookie = null;

    if (encoded)
      try
      {
        // The name and value are URL-encoded with UTF-8; if that fails, the raw strings are used
        // instead.
        cookie = new Cookie(URLEncoder.encode(cookieName, "UTF-8"), URLEncoder.encode(cookieValue, "UTF-8"));
      }
      catch (Exception e)
      {
        cookie = new Cookie(cookieName, cookieValue);
      }
    else
      cookie = new Cookie(cookieName, cookieValue);

    // Path "/" makes the browser send the cookie for every path on the server. age follows
    // Cookie.setMaxAge: a negative value keeps the cookie only for the browser session, and zero
    // deletes it.
    cookie.setHttpOnly(true);
    cookie.setMaxAge(age);
    cookie.setPath("/");

    return cookie;
  }

  /**
   * Creates a cookie whose value is encrypted with a per-process key.
   * The value is stored as the hex IV and the hex cipher text separated by ':'.
   */
  public static Cookie createEncryptedCookie(String cookieName, String cookieValue, int age) throws IOException
  {
      try {
          // Each cookie gets a fresh random 16-byte IV, so equal values encrypt differently. The
          // IV is sent in clear before the ':'.
          byte[] ivBytes = new byte[16];
          SECURE_RANDOM.nextBytes(ivBytes);

          byte[] encryptedCookieBytes = Aes256PasswordManager.encrypt(cookieValue.getBytes(StandardCharsets.UTF_8), ivBytes, getEncryptionKey());
          // Written without URL encoding, since the value holds only hex text and ':'.
          return createCookie(cookieName, ByteArrayUtil.toHexString(ivBytes) + ":" + ByteArrayUtil.toHexString(encryptedCookieBytes), age, false);
      }
      catch (Exception e) {
          throw new IOException("Failed to encrypt cookie value");
      }
  }

  /**
   * Returns the decrypted value of a cookie created by createEncryptedCookie.
   */
  public static String getDecryptedCookieValue(Cookie cookie) throws IOException
  {
    try {
      String cookieValue = cookie.getValue();
      // A value without ':' makes splitCookie[1] throw; like any other failure, this comes out as
      // an IOException.
      String[] splitCookie = cookieValue.split(":");

      byte[] ivBytes = ByteArrayUtil.hexStringToBytes(splitCookie[0]);
      byte[] cipher = ByteArrayUtil.hexStringToBytes(splitCookie[1]);

      return new String(Aes256PasswordManager.decrypt(getEncryptionKey(), cipher, ivBytes), StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      throw new IOException("Failed to decrypt cookie value");
    }
  }

  /**
   * The key is 32 random bytes made on first use and kept only in this process's memory. Cookies
   * encrypted before a restart cannot be decrypted afterwards. The method is synchronized so that
   * concurrent first callers share one key.
   */
  private static synchronized byte[] getEncryptionKey() {
    if (encryptionKey == null)
    {
      encryptionKey = new byte[32];
      SECURE_RANDOM.nextBytes(encryptionKey);
    }

    return encryptionKey;
  }

  /**
   * Creates a copy of the given cookie by URL encoding its name and
   * value. All other properties are copied into the new cookie.
   *
   * @param cookie The cookie to copy.
   * @return the copy of the cookie.
   */
  public static Cookie encodeCookie(Cookie cookie)
  {
    try
    {
      Cookie newCookie = new Cookie(
        URLEncoder.encode(cookie.getName(), "UTF-8"),
        URLEncoder.encode(cookie.getValue(), "UTF-8"));

      newCookie.setComment(cookie.getComment());
      if (cookie.getDomain() != null)
        newCookie.setDomain(cookie.getDomain());
      newCookie.setHttpOnly(cookie.isHttpOnly());
      newCookie.setMaxAge(cookie.getMaxAge());
      if (cookie.getPath() != null)
        newCookie.setPath(cookie.getPath());
      newCookie.setSecure(cookie.getSecure());
      newCookie.setVersion(cookie.getVersion());

      return newCookie;
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported by the JVM.
      throw new IllegalStateException(e);
    }
  }

  public static final String CNAME_USERID =          "niagara_userid";
  public static final String CNAME_ENCRYPTED_USERID = "niagara_essential_session_support";
  public static final String CNAME_AUTH_SCHEME =     "niagara_auth_scheme";

  public static final String CNAME_SESSIONID =       "jsessionid";
  public static final String CNAME_SUPER_SESSION_ID = "super_session_id";
  public static final String CNAME_SSO_SCHEME =      "niagara_sso_scheme";
  public static final String CNAME_CURRENT_SSO_SCHEME = "niagara_current_sso_scheme";
  public static final String CNAME_CURRENT_FORM_ID = "niagara_cfid";

  public static final String CNAME_CURRENT_SCHEME_ID = "niagara_csid";
  public static final String CNAME_ORIGIN_URI =      "niagara_origin_uri";
  public static final String CNAME_FAILURE_CAUSE =   "niagara_failure_cause";
  public static final String CNAME_FAILURE_INFO =    "niagara_failure_info";

  /**
   * 365 days in seconds: 365 × 86,400 = 31,536,000.
   */
  public static final int COOKIE_AGE = (int)TimeUnit.DAYS.toSeconds(365);

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();
  private static byte[] encryptionKey = null;

}
