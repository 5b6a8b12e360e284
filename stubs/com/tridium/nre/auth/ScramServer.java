// Stand-in for the Niagara runtime's com.tridium.nre.auth.ScramServer: a SCRAM-SHA-256 server (RFC 5802 / RFC 7677) on the JDK's crypto.
package com.tridium.nre.auth;

import com.tridium.authn.UserKeyFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.security.sasl.SaslException;

/**
 * One SCRAM conversation, server side: client-first -> server-first,
 * client-final -> server-final. Channel binding is not supported
 * (gs2 flags "n" and "y" are accepted, "p=" is refused).
 */
public class ScramServer
{
  public ScramServer(NiagaraStationAlgorithmBundle bundle, UserKeyFactory keyFactory)
  {
    this.bundle = bundle;
    this.keyFactory = keyFactory;
  }

  /** The user name (the "n=" attribute, =2C and =3D unescaped) of a client-first message. */
  public static String extractUsername(String clientFirstMessage)
    throws SaslException
  {
    return unescape(attribute(bare(clientFirstMessage), 'n'));
  }

  /** Answers the client-first message with "r=client+server nonce,s=salt,i=iterations". */
  public synchronized String createServerFirstMessage(String clientFirstMessage)
    throws SaslException
  {
    if (state != 0) throw new SaslException("SCRAM: client-first message already received");
    state = -1;
    if (clientFirstMessage == null) throw new SaslException("SCRAM: no client-first message");
    if (clientFirstMessage.startsWith("p=")) throw new SaslException("SCRAM: channel binding is not supported");
    if (!clientFirstMessage.startsWith("n,") && !clientFirstMessage.startsWith("y,"))
      throw new SaslException("SCRAM: bad gs2 header");

    clientFirstBare = bare(clientFirstMessage);
    gs2Header = clientFirstMessage.substring(0, clientFirstMessage.length() - clientFirstBare.length());
    if (clientFirstBare.startsWith("m=")) throw new SaslException("SCRAM: mandatory extension not supported");
    username = unescape(attribute(clientFirstBare, 'n'));
    String clientNonce = attribute(clientFirstBare, 'r');
    if (username.isEmpty() || clientNonce.isEmpty()) throw new SaslException("SCRAM: no user name or nonce");
    for (char ch : clientNonce.toCharArray())
      if (ch < 0x21 || ch > 0x7e || ch == ',') throw new SaslException("SCRAM: bad client nonce");

    byte[] serverNonceBytes = new byte[24];
    RANDOM.nextBytes(serverNonceBytes);
    nonce = clientNonce + Base64.getEncoder().encodeToString(serverNonceBytes);

    key = keyFactory.getUserKey(username);
    serverFirst = "r=" + nonce +
      ",s=" + Base64.getEncoder().encodeToString(key.getSalt()) +
      ",i=" + key.getIterations();
    state = 1;
    return serverFirst;
  }

  /**
   * Checks the client-final message (channel binding, nonce, ClientProof) and
   * answers "v=ServerSignature". Throws when the proof is wrong.
   */
  public synchronized String createServerFinalMessage(String clientFinalMessage)
    throws SaslException
  {
    if (state != 1) throw new SaslException("SCRAM: not waiting for a client-final message");
    state = 2; // complete, whatever the outcome
    if (clientFinalMessage == null) throw new SaslException("SCRAM: no client-final message");

    int p = clientFinalMessage.lastIndexOf(",p=");
    if (p < 0) throw new SaslException("SCRAM: no client proof");
    String withoutProof = clientFinalMessage.substring(0, p);
    String cbind = attribute(withoutProof, 'c');
    String expectedCbind = Base64.getEncoder().encodeToString(gs2Header.getBytes(StandardCharsets.UTF_8));
    if (!withoutProof.startsWith("c=") || !cbind.equals(expectedCbind))
      throw new SaslException("SCRAM: channel binding mismatch");
    if (!nonce.equals(attribute(withoutProof, 'r'))) throw new SaslException("SCRAM: nonce mismatch");

    byte[] proof;
    try
    {
      proof = Base64.getDecoder().decode(clientFinalMessage.substring(p + 3));
    }
    catch (IllegalArgumentException e)
    {
      throw new SaslException("SCRAM: bad client proof encoding");
    }

    String authMessage = clientFirstBare + "," + serverFirst + "," + withoutProof;
    byte[] authBytes = authMessage.getBytes(StandardCharsets.UTF_8);
    try
    {
      byte[] clientSignature = bundle.hmac(key.getStoredKey(), authBytes);
      if (proof.length != clientSignature.length) throw new SaslException("SCRAM: authentication failed");
      byte[] clientKey = new byte[proof.length];
      for (int i = 0; i < proof.length; i++) clientKey[i] = (byte)(proof[i] ^ clientSignature[i]);
      if (!MessageDigest.isEqual(bundle.hash(clientKey), key.getStoredKey()))
        throw new SaslException("SCRAM: authentication failed");

      authenticated = true;
      return "v=" + Base64.getEncoder().encodeToString(bundle.hmac(key.getServerKey(), authBytes));
    }
    catch (GeneralSecurityException e)
    {
      throw new SaslException("SCRAM: crypto failure", e);
    }
  }

  /** True once a client-final message with a correct proof has been answered. */
  public synchronized boolean isAuthenticated() { return authenticated; }

  /** True once the client-final message has been handled (successfully or not). */
  public synchronized boolean isComplete() { return state == 2; }

  /** The user name of the conversation (null before the client-first message). */
  public synchronized String getUsername() { return username; }

////////////////////////////////////////////////////////////////
// message parsing
////////////////////////////////////////////////////////////////

  // client-first-message-bare: what follows the gs2 header "flag,[authzid],"
  private static String bare(String clientFirst)
    throws SaslException
  {
    if (clientFirst == null) throw new SaslException("SCRAM: no client-first message");
    int c1 = clientFirst.indexOf(',');
    int c2 = c1 < 0 ? -1 : clientFirst.indexOf(',', c1 + 1);
    if (c2 < 0) throw new SaslException("SCRAM: bad gs2 header");
    return clientFirst.substring(c2 + 1);
  }

  // value of the first "<name>=" attribute of a comma separated message
  private static String attribute(String message, char name)
    throws SaslException
  {
    for (String part : message.split(",", -1))
      if (part.length() >= 2 && part.charAt(0) == name && part.charAt(1) == '=') return part.substring(2);
    throw new SaslException("SCRAM: missing attribute " + name);
  }

  private static String unescape(String saslName)
    throws SaslException
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < saslName.length(); i++)
    {
      char ch = saslName.charAt(i);
      if (ch == '=')
      {
        String esc = saslName.length() >= i + 3 ? saslName.substring(i + 1, i + 3) : "";
        if (esc.equals("2C")) s.append(',');
        else if (esc.equals("3D")) s.append('=');
        else throw new SaslException("SCRAM: bad escape in user name");
        i += 2;
      }
      else
      {
        s.append(ch);
      }
    }
    return s.toString();
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  private final NiagaraStationAlgorithmBundle bundle;
  private final UserKeyFactory keyFactory;
  private int state; // 0 new, 1 server-first sent, 2 complete, -1 failed
  private boolean authenticated;
  private String username;
  private String gs2Header;
  private String clientFirstBare;
  private String serverFirst;
  private String nonce;
  private UserKeyFactory.UserKey key;
}
