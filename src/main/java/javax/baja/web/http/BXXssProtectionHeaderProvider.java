package javax.baja.web.http;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BXXssProtectionHeaderProvider is responsible for providing
 * a X-XSS-Protection HTTP header.
 *
 * This will be active by default with a configuration of
 * {@code 1; mode=block}. A value set in the system property
 * {@link #SYSTEM_PROPERTY_KEY} takes precedence over the configured value.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "true",
    facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
  ),
  @NiagaraProperty(
    name = "xXssProtection",
    type = "baja:String",
    defaultValue = "1; mode=block",
    facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
  )
})
public class BXXssProtectionHeaderProvider extends BComponent implements BIHttpHeaderProvider {

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, BFacets.make("security", BBoolean.TRUE));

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

  //region Property "xXssProtection"

  /**
   * Slot for the {@code xXssProtection} property.
   * @see #getXXssProtection
   * @see #setXXssProtection
   */
  public static final Property xXssProtection = newProperty(0, "1; mode=block", BFacets.make("security", BBoolean.TRUE));

  /**
   * Get the {@code xXssProtection} property.
   * @see #xXssProtection
   */
  public String getXXssProtection() { return getString(xXssProtection); }

  /**
   * Set the {@code xXssProtection} property.
   * @see #xXssProtection
   */
  public void setXXssProtection(String v) { setString(xXssProtection, v, null); }

  //endregion Property "xXssProtection"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BXXssProtectionHeaderProvider.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final String SYSTEM_PROPERTY_KEY = "niagara.web.security.xssProtectionHeader";
  public static final String HEADER_NAME = "X-XSS-Protection";

  @Override
  public void applyHeaders(HttpServletRequest req, HttpServletResponse resp)
  {
    // When disabled, the response is left untouched, even if the system property is set.
    if (!getEnabled()) return;

    String header = generateHeader();
    // An empty result sends no header. This happens with "default", or when both the system
    // property and the slot are empty.
    if (!header.isEmpty())
    {
      resp.setHeader(HEADER_NAME, header);
    }
  }

  /**
   * Generate a valid X-XSS-Protection header value.  "default" is a special
   * keyword that will force suppression of this provider.
   *
   * @see #applyHeaders(HttpServletRequest, HttpServletResponse)
   */
  public String generateHeader()
  {
    // A non-empty system property always wins over the configured slot value. It is captured once
    // at class load, so changing it later has no effect until the JVM restarts.
    String header = SYSTEM_PROPERTY;
    // A null or empty system property falls back to the xXssProtection slot.
    if (header == null || header.isEmpty()) header = getXXssProtection();

    // "default" is matched exactly and case-sensitively, and suppresses the header from either
    // source. For example, a system property of "default" suppresses the header even when the slot
    // holds "1; mode=block".
    return "default".equals(header) ? "" : header;
  }

  // System property override, read once when the class is loaded.
  private static String SYSTEM_PROPERTY =
    AccessController.doPrivileged(
    (PrivilegedAction<String>) () -> System.getProperty(SYSTEM_PROPERTY_KEY));
}
