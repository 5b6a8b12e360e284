// Stand-in for the Niagara runtime's com.tridium.net.BHttpScheme: the "http" ORD scheme (parsed, not resolved here).
package com.tridium.net;

import javax.baja.naming.BOrdScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHttpScheme
  extends BOrdScheme
{
  public static final BHttpScheme INSTANCE = new BHttpScheme();

  private BHttpScheme() { super("http"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpScheme.class);
}
