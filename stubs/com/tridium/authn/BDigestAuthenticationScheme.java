// Stand-in for the Niagara runtime's com.tridium.authn.BDigestAuthenticationScheme: the SCRAM-SHA-256 password scheme ("DigestScheme").
package com.tridium.authn;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDigestAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
  public static final String NAME = "DigestScheme";

  public String getDefaultSchemeName() { return NAME; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDigestAuthenticationScheme.class);
}
