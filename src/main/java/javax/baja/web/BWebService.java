package javax.baja.web;

import com.tridium.web.WebServer;
import com.tridium.web.servlets.UnauthenticatedCache;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.http.BHttpHeaderProviders;

/**
 * BWebService is the station's web service: it runs the web server and
 * holds its configuration.
 * <p>
 * Besides its frozen properties, users may add the dynamic properties
 * "logo", "loginCss" and "favicon" (ords of files to show on the login
 * page); the unauthenticated cache is refreshed when they change.
 */
@NiagaraType
@NiagaraProperty(
  name = "showStackTrace",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty(
  name = "requireHttpsForPasswords",
  type = "boolean",
  defaultValue = "true"
)
@NiagaraProperty(
  name = "allowUsernameAutocomplete",
  type = "boolean",
  defaultValue = "true"
)
@NiagaraProperty(
  name = "webStartConfig",
  type = "web:WebStartConfig",
  defaultValue = "new BWebStartConfig()"
)
@NiagaraProperty(
  name = "clientEnvironments",
  type = "web:ClientEnvironments",
  defaultValue = "new BClientEnvironments()"
)
@NiagaraProperty(
  name = "cacheConfig",
  type = "web:CacheConfig",
  defaultValue = "new BCacheConfig()"
)
@NiagaraProperty(
  name = "httpHeaderProviders",
  type = "web:HttpHeaderProviders",
  defaultValue = "new BHttpHeaderProviders()"
)
@NiagaraProperty(
  name = "httpPort",
  type = "int",
  defaultValue = "80"
)
public class BWebService
  extends BComponent
  implements BIService
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "showStackTrace"

  /**
   * Slot for the {@code showStackTrace} property.
   * Whether error pages show the stack trace of the error.
   * @see #getShowStackTrace
   * @see #setShowStackTrace
   */
  public static final Property showStackTrace = newProperty(0, false, null);

  /**
   * Get the {@code showStackTrace} property.
   * @see #showStackTrace
   */
  public boolean getShowStackTrace() { return getBoolean(showStackTrace); }

  /**
   * Set the {@code showStackTrace} property.
   * @see #showStackTrace
   */
  public void setShowStackTrace(boolean v) { setBoolean(showStackTrace, v, null); }

  //endregion Property "showStackTrace"

  //region Property "requireHttpsForPasswords"

  /**
   * Slot for the {@code requireHttpsForPasswords} property.
   * Whether passwords may only be changed over HTTPS.
   * @see #getRequireHttpsForPasswords
   * @see #setRequireHttpsForPasswords
   */
  public static final Property requireHttpsForPasswords = newProperty(0, true, null);

  /**
   * Get the {@code requireHttpsForPasswords} property.
   * @see #requireHttpsForPasswords
   */
  public boolean getRequireHttpsForPasswords() { return getBoolean(requireHttpsForPasswords); }

  /**
   * Set the {@code requireHttpsForPasswords} property.
   * @see #requireHttpsForPasswords
   */
  public void setRequireHttpsForPasswords(boolean v) { setBoolean(requireHttpsForPasswords, v, null); }

  //endregion Property "requireHttpsForPasswords"

  //region Property "allowUsernameAutocomplete"

  /**
   * Slot for the {@code allowUsernameAutocomplete} property.
   * Whether the browser and the station may remember the user name
   * entered on the login page.
   * @see #getAllowUsernameAutocomplete
   * @see #setAllowUsernameAutocomplete
   */
  public static final Property allowUsernameAutocomplete = newProperty(0, true, null);

  /**
   * Get the {@code allowUsernameAutocomplete} property.
   * @see #allowUsernameAutocomplete
   */
  public boolean getAllowUsernameAutocomplete() { return getBoolean(allowUsernameAutocomplete); }

  /**
   * Set the {@code allowUsernameAutocomplete} property.
   * @see #allowUsernameAutocomplete
   */
  public void setAllowUsernameAutocomplete(boolean v) { setBoolean(allowUsernameAutocomplete, v, null); }

  //endregion Property "allowUsernameAutocomplete"

  //region Property "webStartConfig"

  /**
   * Slot for the {@code webStartConfig} property.
   * @see #getWebStartConfig
   * @see #setWebStartConfig
   */
  public static final Property webStartConfig = newProperty(0, new BWebStartConfig(), null);

  /**
   * Get the {@code webStartConfig} property.
   * @see #webStartConfig
   */
  public BWebStartConfig getWebStartConfig() { return (BWebStartConfig)get(webStartConfig); }

  /**
   * Set the {@code webStartConfig} property.
   * @see #webStartConfig
   */
  public void setWebStartConfig(BWebStartConfig v) { set(webStartConfig, v, null); }

  //endregion Property "webStartConfig"

  //region Property "clientEnvironments"

  /**
   * Slot for the {@code clientEnvironments} property.
   * @see #getClientEnvironments
   * @see #setClientEnvironments
   */
  public static final Property clientEnvironments = newProperty(0, new BClientEnvironments(), null);

  /**
   * Get the {@code clientEnvironments} property.
   * @see #clientEnvironments
   */
  public BClientEnvironments getClientEnvironments() { return (BClientEnvironments)get(clientEnvironments); }

  /**
   * Set the {@code clientEnvironments} property.
   * @see #clientEnvironments
   */
  public void setClientEnvironments(BClientEnvironments v) { set(clientEnvironments, v, null); }

  //endregion Property "clientEnvironments"

  //region Property "cacheConfig"

  /**
   * Slot for the {@code cacheConfig} property.
   * @see #getCacheConfig
   * @see #setCacheConfig
   */
  public static final Property cacheConfig = newProperty(0, new BCacheConfig(), null);

  /**
   * Get the {@code cacheConfig} property.
   * @see #cacheConfig
   */
  public BCacheConfig getCacheConfig() { return (BCacheConfig)get(cacheConfig); }

  /**
   * Set the {@code cacheConfig} property.
   * @see #cacheConfig
   */
  public void setCacheConfig(BCacheConfig v) { set(cacheConfig, v, null); }

  //endregion Property "cacheConfig"

  //region Property "httpHeaderProviders"

  /**
   * Slot for the {@code httpHeaderProviders} property.
   * @see #getHttpHeaderProviders
   * @see #setHttpHeaderProviders
   */
  public static final Property httpHeaderProviders = newProperty(0, new BHttpHeaderProviders(), null);

  /**
   * Get the {@code httpHeaderProviders} property.
   * @see #httpHeaderProviders
   */
  public BHttpHeaderProviders getHttpHeaderProviders() { return (BHttpHeaderProviders)get(httpHeaderProviders); }

  /**
   * Set the {@code httpHeaderProviders} property.
   * @see #httpHeaderProviders
   */
  public void setHttpHeaderProviders(BHttpHeaderProviders v) { set(httpHeaderProviders, v, null); }

  //endregion Property "httpHeaderProviders"

  //region Property "httpPort"

  /**
   * Slot for the {@code httpPort} property.
   * The port the web server listens on for HTTP.
   * @see #getHttpPort
   * @see #setHttpPort
   */
  public static final Property httpPort = newProperty(0, 80, null);

  /**
   * Get the {@code httpPort} property.
   * @see #httpPort
   */
  public int getHttpPort() { return getInt(httpPort); }

  /**
   * Set the {@code httpPort} property.
   * @see #httpPort
   */
  public void setHttpPort(int v) { setInt(httpPort, v, null); }

  //endregion Property "httpPort"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The station's web service.
   *
   * @throws javax.baja.sys.ServiceNotFoundException when the station has none.
   */
  public static BWebService getMainService()
  {
    return (BWebService)Sys.getService(TYPE);
  }

  /**
   * The licence feature "web" of the vendor.
   *
   * @throws javax.baja.license.FeatureNotLicensedException when the
   *         station is not licensed for it.
   */
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature(Sys.getBajaVendor(), LICENSE_FEATURE);
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  @Override
  public void serviceStarted()
    throws Exception
  {
    UnauthenticatedCache.init();
    WebServer ws = new WebServer(this);
    ws.start();
    server = ws;
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    WebServer ws = server;
    server = null;
    if (ws != null) ws.stop();
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
   * While the web server runs, a change to one of the dynamic properties
   * "logo", "loginCss" or "favicon" refreshes the unauthenticated cache.
   */
  @Override
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    if (server != null)
    {
      UnauthenticatedCache.checkForInit(prop.getName());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String LICENSE_FEATURE = "web";

  private volatile WebServer server;
}
