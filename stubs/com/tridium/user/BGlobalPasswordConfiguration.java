// Stand-in for the Niagara runtime's com.tridium.user.BGlobalPasswordConfiguration: the password rules of a password authentication scheme.
package com.tridium.user;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;

public class BGlobalPasswordConfiguration
  extends BStruct
{
  public static final Property passwordStrength = newProperty(0, new BPasswordStrength(), null);
  public BPasswordStrength getPasswordStrength() { return (BPasswordStrength)get(passwordStrength); }
  public void setPasswordStrength(BPasswordStrength v) { set(passwordStrength, v); }

  /** How long before a password expires its user is warned at login. */
  public static final Property warningPeriod = newProperty(0, BRelTime.make(15 * 86400000L), null);
  public BRelTime getWarningPeriod() { return (BRelTime)get(warningPeriod); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGlobalPasswordConfiguration.class);
}
