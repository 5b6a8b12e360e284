// Stand-in for the Niagara runtime's com.tridium.util.CustomThemeModuleManager: the station's theme (no theme modules here).
package com.tridium.util;

import javax.baja.sys.BDynamicEnum;

public final class CustomThemeModuleManager
{
  private CustomThemeModuleManager() { }

  /** The themes on offer: only the built-in default, as there are no theme modules. */
  public static BDynamicEnum getDefaultThemeEnum() { return BDynamicEnum.make(0, DEFAULT_THEME); }

  public static void setStationTheme(BDynamicEnum theme) { stationTheme = theme; }

  public static final String DEFAULT_THEME = "default";

  private static volatile BDynamicEnum stationTheme;
}
