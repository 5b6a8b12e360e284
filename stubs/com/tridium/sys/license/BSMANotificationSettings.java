// Stand-in for the Niagara runtime's com.tridium.sys.license.BSMANotificationSettings: when the login page tells of the maintenance (SMA) expiry.
package com.tridium.sys.license;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSMANotificationSettings
  extends BStruct
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }

  /** Days before the expiry from which the reminder is shown. */
  public static final Property expirationReminder = newProperty(0, 30, null);
  public int getExpirationReminder() { return getInt(expirationReminder); }

  public static final Property showExpirationReminder = newProperty(0, true, null);
  public boolean getShowExpirationReminder() { return getBoolean(showExpirationReminder); }

  public static final Property showExpirationDate = newProperty(0, true, null);
  public boolean getShowExpirationDate() { return getBoolean(showExpirationDate); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSMANotificationSettings.class);
}
