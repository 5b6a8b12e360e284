// Stand-in for the Niagara runtime's com.tridium.authn.BSSOConfiguration: how the login page offers single sign-on schemes.
package com.tridium.authn;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSSOConfiguration
  extends BStruct
{
  public static final Property displaySSOSchemesOnLoginPage = newProperty(0, true, null);
  public boolean getDisplaySSOSchemesOnLoginPage() { return getBoolean(displaySSOSchemesOnLoginPage); }
  public void setDisplaySSOSchemesOnLoginPage(boolean v) { setBoolean(displaySSOSchemesOnLoginPage, v); }

  /** The domain over which a remembered SSO choice applies ("" = this station only). */
  public static final Property rememberMyChoiceDomain = newProperty(0, "", null);
  public String getRememberMyChoiceDomain() { return getString(rememberMyChoiceDomain); }
  public void setRememberMyChoiceDomain(String v) { setString(rememberMyChoiceDomain, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSSOConfiguration.class);
}
