package javax.baja.web;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCacheConfig configures the long-term browser caching of the files that
 * the web server serves: when enabled, files whose ord ends with one of
 * the cached file extensions (a comma separated list, or "*" for all
 * files) may be cached by browsers for a long time.
 */
@NiagaraType
@NiagaraProperty(
  name = "enabled",
  type = "boolean",
  defaultValue = "true"
)
@NiagaraProperty(
  name = "cachedFileExtensions",
  type = "String",
  defaultValue = "js,css,png,svg,gif,jpg,jpeg,ico,woff,woff2"
)
public class BCacheConfig
  extends BStruct
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //endregion Property "enabled"

  //region Property "cachedFileExtensions"

  /**
   * Slot for the {@code cachedFileExtensions} property.
   * @see #getCachedFileExtensions
   * @see #setCachedFileExtensions
   */
  public static final Property cachedFileExtensions = newProperty(0, "js,css,png,svg,gif,jpg,jpeg,ico,woff,woff2", null);

  /**
   * Get the {@code cachedFileExtensions} property.
   * @see #cachedFileExtensions
   */
  public String getCachedFileExtensions() { return getString(cachedFileExtensions); }

  /**
   * Set the {@code cachedFileExtensions} property.
   * @see #cachedFileExtensions
   */
  public void setCachedFileExtensions(String v) { setString(cachedFileExtensions, v, null); }

  //endregion Property "cachedFileExtensions"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCacheConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
