package javax.baja.web.http;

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
import javax.baja.web.BXFrameOptionsEnum;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BXFrameOptionsHeaderProvider is responsible for providing
 * a X-Frame-Options HTTP header.
 *
 * This will be active with a configuration of possible values
 * specified in BXFrameOptionsEnum.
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
    name = "xFrameOptions",
    type = "BXFrameOptionsEnum",
    defaultValue = "BXFrameOptionsEnum.deny",
    facets = @Facet(value = "BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
  ),
})
public class BXFrameOptionsHeaderProvider extends BComponent implements BIHttpHeaderProvider {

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

  //region Property "xFrameOptions"

  /**
   * Slot for the {@code xFrameOptions} property.
   * @see #getXFrameOptions
   * @see #setXFrameOptions
   */
  public static final Property xFrameOptions = newProperty(0, BXFrameOptionsEnum.deny, BFacets.make("security", BBoolean.TRUE));

  /**
   * Get the {@code xFrameOptions} property.
   * @see #xFrameOptions
   */
  public BXFrameOptionsEnum getXFrameOptions() { return (BXFrameOptionsEnum)get(xFrameOptions); }

  /**
   * Set the {@code xFrameOptions} property.
   * @see #xFrameOptions
   */
  public void setXFrameOptions(BXFrameOptionsEnum v) { set(xFrameOptions, v, null); }

  //endregion Property "xFrameOptions"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BXFrameOptionsHeaderProvider.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final String HEADER_NAME = "X-Frame-Options";

  @Override
  public void applyHeaders(HttpServletRequest req, HttpServletResponse resp)
  {
    // When disabled, the response is left untouched, so any X-Frame-Options value set elsewhere
    // stays in place.
    if (!getEnabled()) return;

    String header = generateHeader();
    // An empty value means no header is wanted, so the call is skipped rather than sending an
    // empty header.
    if (!header.isEmpty())
    {
      // setHeader replaces any earlier value under this name rather than adding a second one.
      resp.setHeader(HEADER_NAME, header);
    }
  }

  /**
   * Generate a valid X-Frame-Options header value.
   *
   * @see #applyHeaders(HttpServletRequest, HttpServletResponse)
   */
  public String generateHeader()
  {
    BXFrameOptionsEnum xf = getXFrameOptions();
    // The any option maps to "", so applyHeaders sends nothing and framing is not restricted by
    // this header. Other tags are uppercased; for example, a tag of "deny" goes out as "DENY".
    return xf == BXFrameOptionsEnum.any ? "" : xf.getTag().toUpperCase();
  }
}
