// Stand-in for the Niagara runtime's com.tridium.authn.BAuthenticationSchemeFolder: the folder holding the station's authentication schemes.
package com.tridium.authn;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAuthenticationSchemeFolder
  extends BComponent
{
  /** The schemes, in slot order. */
  public BAuthenticationScheme[] getSchemes()
  {
    return getChildren(BAuthenticationScheme.class);
  }

  /** The scheme with that slot name, or null. */
  public BAuthenticationScheme getScheme(String name)
  {
    Object v = name == null ? null : get(name);
    return v instanceof BAuthenticationScheme ? (BAuthenticationScheme)v : null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationSchemeFolder.class);
}
