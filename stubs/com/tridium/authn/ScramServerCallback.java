// Stand-in for the Niagara runtime's com.tridium.authn.ScramServerCallback: asks a CallbackHandler for its finished SCRAM server.
package com.tridium.authn;

import com.tridium.nre.auth.ScramServer;
import javax.security.auth.callback.Callback;

public class ScramServerCallback
  implements Callback
{
  public ScramServer getServer() { return server; }

  public void setServer(ScramServer server) { this.server = server; }

  public String getUsername() { return username; }

  public void setUsername(String username) { this.username = username; }

  private ScramServer server;
  private String username;
}
