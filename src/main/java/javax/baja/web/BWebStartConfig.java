package javax.baja.web;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * The BWebStartConfig holds the Web Start settings of the station.
 *
 */
@NiagaraSlots(
   properties = {
     @NiagaraProperty(
       name = "webStartEnabled",
       type = "boolean",
       defaultValue = "true"
     ),      
     @NiagaraProperty(
       deprecated = true,
       name = "appTitle",
       type = "BFormat",
       defaultValue = "BFormat.DEFAULT",
       flags = 7
     ),      
     @NiagaraProperty(
       deprecated = true,
       name = "shortcutFolderName",
       type = "BFormat",
       defaultValue = "BFormat.DEFAULT",
       flags = 7
     )      
   }
 )         
public class BWebStartConfig extends BStruct
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Property "webStartEnabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>webStartEnabled</code> property.
   * Indicates whether Web Start is enabled for the station.
   * @see #getWebStartEnabled
   * @see #setWebStartEnabled
   */
  public static final Property webStartEnabled = newProperty(0, true,null);

  /**
   * Get the <code>webStartEnabled</code> property.
   * Indicates whether Web Start is enabled for the station.
   * @see #webStartEnabled
   */
  public boolean getWebStartEnabled() { return getBoolean(webStartEnabled); }

  /**
   * Set the <code>webStartEnabled</code> property.
   * Indicates whether Web Start is enabled for the station.
   * @see #webStartEnabled
   */
  public void setWebStartEnabled(boolean v) { setBoolean(webStartEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "appTitle"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>appTitle</code> property.
   * @see #getAppTitle
   * @see #setAppTitle
   */
  @Deprecated
  public static final Property appTitle = newProperty(7, BFormat.DEFAULT,null);

  /**
   * Get the <code>appTitle</code> property.
   * @see #appTitle
   */
  @Deprecated
  public BFormat getAppTitle() { return (BFormat)get(appTitle); }

  /**
   * Set the <code>appTitle</code> property.
   * @see #appTitle
   */
  @Deprecated
  public void setAppTitle(BFormat v) { set(appTitle, v, null); }

////////////////////////////////////////////////////////////////
// Property "shortcutFolderName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>shortcutFolderName</code> property.
   * @see #getShortcutFolderName
   * @see #setShortcutFolderName
   */
  @Deprecated
  public static final Property shortcutFolderName = newProperty(7, BFormat.DEFAULT,null);

  /**
   * Get the <code>shortcutFolderName</code> property.
   * @see #shortcutFolderName
   */
  @Deprecated
  public BFormat getShortcutFolderName() { return (BFormat)get(shortcutFolderName); }

  /**
   * Set the <code>shortcutFolderName</code> property.
   * @see #shortcutFolderName
   */
  @Deprecated
  public void setShortcutFolderName(BFormat v) { set(shortcutFolderName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  // Loaded from this class, so this type carries the three properties above with their declared
  // defaults: webStartEnabled true, and BFormat.DEFAULT for both deprecated ones. The two
  // deprecated properties keep their slots and flags so that existing values still load. New code
  // should read only webStartEnabled.
  public static final Type TYPE = Sys.loadType(BWebStartConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
