// Stand-in for the Niagara runtime's com.tridium.net.BHttpsScheme: the "https" ORD scheme (parsed, not resolved here).
package com.tridium.net;

import javax.baja.naming.BOrdScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHttpsScheme
  extends BOrdScheme
{
  public static final BHttpsScheme INSTANCE = new BHttpsScheme();

  private BHttpsScheme() { super("https"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpsScheme.class);
}
