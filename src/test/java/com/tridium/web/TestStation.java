/*
 * Starts one station that all tests share, and gives the tests two ways to reach it. get launches
 * the station once, under the class lock, in a new temporary home directory and on a port it finds
 * free. Browser sends real HTTP requests to that port through one client that keeps cookies and
 * does not follow redirects, and its login runs the prelogin and the SCRAM-SHA-256 exchange.
 * Request and Response are servlet objects for code called directly, outside the server; they keep
 * the session attributes, cookies and body in memory.
 */
package com.tridium.web;

import com.tridium.sys.station.StationLauncher;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BStation;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The station all tests share, started once with the station launcher on a free port, and a
 * browser-like client: it keeps cookies, follows no redirects and can log in with SCRAM-SHA-256.
 */
public final class TestStation
{
  public static final String USER = "admin";
  public static final String PASSWORD = "Secret-pass1";

  public static synchronized BStation get()
    throws Exception
  {
    if (station == null)
    {
      // Binding port 0 lets the operating system pick a free port; the socket closes at the end of
      // the try block so the station can bind that port itself.
      try (ServerSocket s = new ServerSocket(0))
      {
        port = s.getLocalPort();
      }
      home = Files.createTempDirectory("station").toFile();
      station = StationLauncher.launch("test", port, home, USER, PASSWORD);
    }
    return station;
  }

  public static File home(String path)
    throws Exception
  {
    get();
    // home is set only when the station is launched, so the get() call above must run first.
    return new File(home, path);
  }

  public static final class Browser
  {
    public Browser()
      throws Exception
    {
      // Launching the station here means port is set before the first send.
      TestStation.get();
    }

    public HttpResponse<String> send(String method, String path, String contentType, String body, String... headers)
      throws Exception
    {
      HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (contentType != null) b.header("Content-Type", contentType);
      // headers alternates names and values, so it must have an even count; an odd count makes
      // headers[i + 1] go out of range.
      for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
      return client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    public HttpResponse<String> get(String path, String... headers)
      throws Exception
    {
      return send("GET", path, null, null, headers);
    }

    public HttpResponse<String> form(String path, String body)
      throws Exception
    {
      return send("POST", path, "application/x-www-form-urlencoded", body);
    }

    /**
     * The prelogin, then the SCRAM conversation with /j_security_check; returns the final form post's response.
     */
    public HttpResponse<String> login(String user, String password)
      throws Exception
    {
      // The prelogin form names the user before the SCRAM exchange starts, and its response is
      // ignored.
      form("/prelogin", "j_username=" + user);
      // Eighteen random bytes encode to a 24-character Base64 nonce.
      String nonce = Base64.getEncoder().encodeToString(new SecureRandom().generateSeed(18));
      String bare = "n=" + user + ",r=" + nonce;
      String serverFirst = scram("action=sendClientFirstMessage&clientFirstMessage=n,," + bare);
      Map<String, String> a = new HashMap<>();
      // Each "k=v" attribute is keyed by its first character, and its value starts at index 2,
      // which keeps any trailing '=' padding. For example, "r=xy,s=ab==,i=4096" gives r, s and i.
      for (String kv : serverFirst.split(",")) a.put(kv.substring(0, 1), kv.substring(2));
      // SaltedPassword is PBKDF2 with HMAC-SHA256, using the server's salt and iteration count and
      // a 256-bit output.
      byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
        password.toCharArray(), Base64.getDecoder().decode(a.get("s")), Integer.parseInt(a.get("i")), 256)).getEncoded();
      byte[] clientKey = hmac(salted, "Client Key");
      // This is the client-final message without its proof; r is the combined nonce that the
      // server returned.
      String withoutProof = "c=biws,r=" + a.get("r");
      // ClientSignature is an HMAC keyed with SHA-256(ClientKey) over the AuthMessage, which joins
      // the client-first-bare, server-first and client-final-without-proof messages with commas.
      byte[] signature = hmac(MessageDigest.getInstance("SHA-256").digest(clientKey), bare + "," + serverFirst + "," + withoutProof);
      // XOR of the two 32-byte arrays turns clientKey, in place, into the ClientProof.
      for (int i = 0; i < clientKey.length; i++) clientKey[i] ^= signature[i];
      scram("action=sendClientFinalMessage&clientFinalMessage=" + withoutProof + ",p=" + Base64.getEncoder().encodeToString(clientKey));
      // The server's final SCRAM reply is not checked; this last form post ends the login, and its
      // response goes back to the caller.
      return form("/j_security_check", "j_username=" + user);
    }

    public String cookie(String name)
    {
      // Returns the value of the first stored cookie with this name, or null when there is none.
      return client.cookieHandler().map(h -> ((CookieManager)h).getCookieStore().getCookies().stream()
        .filter(c -> c.getName().equals(name)).map(c -> c.getValue()).findFirst().orElse(null)).orElse(null);
    }

    private String scram(String body)
      throws Exception
    {
      return send("POST", "/j_security_check", "application/x-niagara-login-support", body).body();
    }

    private static byte[] hmac(byte[] key, String text)
      throws Exception
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With redirects off, tests see redirect responses and their headers directly; the
     * CookieManager carries session cookies from one call to the next.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();
  }

  /**
   * A request outside the server, with a session of its own and the cookies of its Cookie header.
   */
  public static class Request
    extends StubHttpServletRequest
  {
    public HttpSession getSession(boolean create)
    {
      // The session is created on the first getSession(true); before that, getSession(false)
      // returns null.
      if (session == null && create)
      {
        Map<String, Object> attributes = new HashMap<>();
        // A one-element array lets the handler lambda change the value.
        int[] maxInactiveInterval = { 0 };
        // Only the methods named in the switch act; every other method returns null.
        session = (HttpSession)Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
          (proxy, m, args) -> {
            switch (m.getName())
            {
              case "getAttribute": return attributes.get(args[0]);
              case "setAttribute": attributes.put((String)args[0], args[1]); return null;
              case "removeAttribute": attributes.remove(args[0]); return null;
              case "getMaxInactiveInterval": return maxInactiveInterval[0];
              case "setMaxInactiveInterval": maxInactiveInterval[0] = (Integer)args[0]; return null;
              // Identity-based hashCode and equals let the proxy serve as a map key.
              case "hashCode": return System.identityHashCode(proxy);
              case "equals": return proxy == args[0];
              default: return null;
            }
          });
      }
      return session;
    }

    public HttpSession getSession() { return getSession(true); }

    private HttpSession session;
  }

  /**
   * A response outside the server that keeps its cookies and its body.
   */
  public static class Response
    extends StubHttpServletResponse
  {
    /**
     * Cookies are keyed by name, so a later cookie replaces an earlier one with the same name.
     */
    public void addCookie(Cookie cookie) { cookies.put(cookie.getName(), cookie); }

    public PrintWriter getWriter() { return writer; }

    public String getBody() { return body.toString(); }

    public final Map<String, Cookie> cookies = new HashMap<>();
    private final StringWriter body = new StringWriter();
    /**
     * getWriter always returns this same writer, and getBody returns everything written to it so
     * far.
     */
    private final PrintWriter writer = new PrintWriter(body, true);
  }

  /**
   * These fields are written only inside the synchronized get.
   */
  private static BStation station;
  private static int port;
  private static File home;
}
