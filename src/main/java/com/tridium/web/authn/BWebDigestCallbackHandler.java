package com.tridium.web.authn;

import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.ScramServerCallback;
import com.tridium.authn.UserKeyFactory;
import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.ScramServer;
import com.tridium.web.session.WebSessionUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BWebDigestCallbackHandler handles the web side of SCRAM authentication
 * for the digest authentication scheme.
 */
@NiagaraSlots

/*
 This callback handler handles SCRAM authentications.
 */
public class BWebDigestCallbackHandler
  extends BWebCallbackHandler
{

/*- generated code block do not modify -*/
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BWebDigestCallbackHandler.class);
/*- end of generated code block do not modify -*/

  /**
   * This method reads the client's authentication request
   * and gathers the crypto params for use in the authentication
   * challenge.
   *
   * @param req the servlet request
   * @param resp the servlet response
   */
  @Override
  public int handleRequest(final HttpServletRequest req,
                           final HttpServletResponse resp) throws IOException
  {
    // Return values: 0 once the conversation is finished, 3 when the body is not login-support
    // content, and 1 after a response has been written.
    Hashtable<String, String> params = new Hashtable<String, String>();

    // Skip this step once the SCRAM conversation is complete.
    if (finalRequest)
    {
      // The fields below hold one conversation's state. After the final message is answered, this
      // handler ignores further requests.
      return 0;
    }

    // If the request carries no login-support parameters, we return immediately.
    if (req.getContentType() != null &&
            req.getContentType().startsWith("application/x-niagara-login-support"))
    {
      // The whole body is read using the declared Content-Length. It holds key=value pairs joined
      // by '&'.
      int contentLength = req.getContentLength();
      byte []content = new byte[contentLength];
      DataInputStream in =
        new DataInputStream(req.getInputStream());
      in.readFully(content);
      // This decodes with the platform default charset.
      String cont = new String(content);
      String []lines = TextUtil.split(cont, '&');
      for(String line : lines)
      {
        int indx = line.indexOf('=');
        String key = line.substring(0, indx);
        String value = line.substring(indx+1);
        // Keys are always URL-decoded. Values are decoded too, except the two SCRAM messages,
        // which decodeValue passes through unchanged.
        params.put(HttpUtil.decodeUrl(key), decodeValue(key, value));
      }
    }
    else
    {
      // not able to handle a request as there are no challenge parameters.
      return 3;
    }




    // The "action" parameter selects the SCRAM step. A first message always builds a new
    // ScramServer, replacing any earlier one.
    if (params.get("action").equals(ACTION_CLIENT_FIRST_MESSAGE))
    {
      String clientFirstMessage = params.get(KEY_CLIENT_FIRST_MESSAGE);

      scramServer = new ScramServer(
          NiagaraStationAlgorithmBundle.getInstance(),
          new UserKeyFactory(BDigestAuthenticationScheme.TYPE));
      // The username comes from the client first message. Both getUsername and handle() report
      // this value.
      username = ScramServer.extractUsername(clientFirstMessage);
      String serverFirstMessage = scramServer.createServerFirstMessage(clientFirstMessage);

      // create a session
      WebSessionUtil.getSession(req, true);

      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType("text/plain");
      resp.getWriter().print(serverFirstMessage);
      resp.getWriter().flush();

      return 1;
    }
    else if (params.get("action").equals(ACTION_CLIENT_FINAL_MESSAGE))
    {
      String clientFinalMessage = params.get(KEY_CLIENT_FINAL_MESSAGE);

      // A final message that arrives before any first message is rejected rather than answered.
      if (scramServer == null)
      {
        // oops...have received the client final message without the first message

      throw new AuthenticationException("CallbackHandler in incorrect state");
      }

      String serverFinalMessage = null;

      try
      {
        serverFinalMessage = scramServer.createServerFinalMessage(clientFinalMessage);
      }
      catch (Exception x)
      {
      }

      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType("text/plain");
      resp.getWriter().print(serverFinalMessage);
      resp.getWriter().flush();

          // mark that the conversation is complete
      finalRequest = true;
      return 1;
    }
    else
    {
      // An unknown action gets a 400 response and still returns 1, since a response has been
      // written.
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return 1;
    }
  }

  @Override
  public String getUsername()
  {
    return username;
  }

  /**
   * {@inheritDoc}
   */


  public void handle(Callback[] callbacks)
  throws IOException, UnsupportedCallbackException
  {
    // Every callback must be a ScramServerCallback. The first one of another type aborts with
    // UnsupportedCallbackException, and callbacks before it have already received the server and
    // username.
    for (Callback callback : callbacks)
    {
      if (callback instanceof ScramServerCallback == false)
      {
        throw new UnsupportedCallbackException(
           callback,
            "Callback " + callback.getClass().getName() + " is not supported.");
      }
      ((ScramServerCallback) callback).setServer(scramServer);
      ((ScramServerCallback) callback).setUsername(username);
    }
  }


  // the SCRAM messages are passed through without URL decoding
  private static String decodeValue(String key, String value)
  {
    if (key.equals(KEY_CLIENT_FIRST_MESSAGE) ||
            key.equals(KEY_CLIENT_FINAL_MESSAGE))
    {
      return value;
    }
    else
    {
      return HttpUtil.decodeUrl(value);
    }

  }

  private ScramServer scramServer = null;
  private String username = null;
  private boolean finalRequest = false;

  /**
   * These are the accepted values of the "action" request parameter.
   */
  public static final String ACTION_CLIENT_FIRST_MESSAGE =
    "sendClientFirstMessage";
  public static final String ACTION_CLIENT_FINAL_MESSAGE =
    "sendClientFinalMessage";

  public static final String KEY_CLIENT_FIRST_MESSAGE = "clientFirstMessage";
  public static final String KEY_CLIENT_FINAL_MESSAGE = "clientFinalMessage";
}
