package javax.baja.web.authn;

import java.io.IOException;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BWebCallbackHandler carries the web side of an authentication scheme's
 * login conversation. It is registered as an agent on the scheme; one
 * instance is kept (in the client's session) for each login, fed the
 * login requests with {@link #handleRequest}, and, once the conversation
 * is finished, handed to the authentication service as the
 * CallbackHandler that supplies the credentials.
 */
@NiagaraType
public abstract class BWebCallbackHandler
  extends BObject
  implements BIAgent, CallbackHandler
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebCallbackHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Handle a request of the login conversation.
   *
   * @return 0 when the conversation is finished (the user may now be
   *         authenticated), 1 when this handler has written the response
   *         and waits for the client's next request, 3 when the request
   *         is not one this handler can handle.
   */
  public abstract int handleRequest(HttpServletRequest req, HttpServletResponse resp)
    throws IOException;

  /**
   * The name of the user who is logging in, or null when not yet known.
   */
  public abstract String getUsername();
}
