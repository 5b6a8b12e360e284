// Stand-in for the Niagara runtime's basic password scheme ("BasicScheme"): the password itself is sent and checked against the user's SCRAM credentials.
package com.tridium.authn;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBasicAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
  public static final String NAME = "BasicScheme";

  public String getDefaultSchemeName() { return NAME; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicAuthenticationScheme.class);
}
