package com.tridium.web.authn;

import java.io.IOException;

import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BWebBasicCallbackHandler handles the web side of the basic authentication
 * scheme: the login form posts the user name and the password, which are
 * handed to the authentication service.
 */
@NiagaraSlots

/*
 This callback handler sends the password of the basic login form.
 */
public class BWebBasicCallbackHandler
  extends BWebCallbackHandler
{

/*- generated code block do not modify -*/
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BWebBasicCallbackHandler.class);
/*- end of generated code block do not modify -*/

  /**
   * This method reads the user name and the password of the login form;
   * the conversation is then complete.
   *
   * @param req the servlet request
   * @param resp the servlet response
   */
  @Override
  public int handleRequest(final HttpServletRequest req,
                           final HttpServletResponse resp) throws IOException
  {
    username = req.getParameter("j_username");
    password = req.getParameter("j_password");
    return 0;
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
    for (Callback callback : callbacks)
    {
      if (callback instanceof NameCallback)
      {
        ((NameCallback) callback).setName(username);
      }
      else if (callback instanceof PasswordCallback)
      {
        ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
      }
      else
      {
        throw new UnsupportedCallbackException(
           callback,
            "Callback " + callback.getClass().getName() + " is not supported.");
      }
    }
  }

  private String username = null;
  private String password = null;
}
