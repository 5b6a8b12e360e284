package javax.baja.web.http;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.Facet;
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
 * The {@link BXContentTypeOptionsHeaderProvider} class implements the {@link BIHttpHeaderProvider}
 * interface and configures the {@code X-Content-Type-Options} header, by default with the
 * {@code nosniff} directive. This header instructs browsers to comply with the
 * content-type header that was set by the server and not to perform mime-sniffing.
 *
 * <p>
 * By default, it will set the header with the {@link #HEADER_NAME}, with the value provided
 * by the {@code xContentTypeOptions} property of this component, {@code nosniff}.
 * <br>
 * In order to disable this feature and not send the header at all in response from the server,
 * set the {@code niagara.web.security.contentTypeOptionsHeader} system property to the value
 * {@code default}.
 */
@NiagaraType
@NiagaraProperty(
  name = "enabled",
  type = "boolean",
  defaultValue = "true",
  facets = @Facet(name="BFacets.SECURITY", value="BBoolean.TRUE")
)
@NiagaraProperty(
  name = "xContentTypeOptions",
  type = "baja:String",
  defaultValue = "nosniff",
  facets = @Facet(name="BFacets.SECURITY", value="BBoolean.TRUE")
)
public class BXContentTypeOptionsHeaderProvider
  extends BComponent
  implements BIHttpHeaderProvider {

  // --------------------------------------------------------------------------
  // Static Properties
  // --------------------------------------------------------------------------

  public static final Property enabled = newProperty(0, true, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * When false, applyHeaders writes nothing, whatever the system property or xContentTypeOptions
   * hold.
   */
  public boolean      getEnabled() { return getBoolean(enabled); }

  public void         setEnabled( boolean v ) { setBoolean(enabled, v, null); }

  /**
   * The default value nosniff is used only when the system property is unset or empty.
   */
  public static final Property xContentTypeOptions = newProperty(0, "nosniff", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  public String      getXContentTypeOptions() { return getString(xContentTypeOptions); }

  public void        setXContentTypeOptions( String v ) { setString(xContentTypeOptions, v, null); }

  // --------------------------------------------------------------------------
  // Types
  // --------------------------------------------------------------------------
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BXContentTypeOptionsHeaderProvider.class);

  /**
   * The key of the system property that will hold the value of the Content-Type-Options header.
   *
   * If this system property is set with the value {@code default}, then the {@link #HEADER_NAME}
   * will not be written to the http-response headers.
   */
  public static final String SYSTEM_PROPERTY_KEY = "niagara.web.security.contentTypeOptionsHeader";

  /**
   * The key of the http header that will enable this policy.
   */
  public static final String HEADER_NAME = "X-Content-Type-Options";

  // --------------------------------------------------------------------------
  // BIHttpHeaderProvider
  // --------------------------------------------------------------------------

  @Override
  public void applyHeaders( HttpServletRequest req, HttpServletResponse resp ) {
    // Returns before generateHeader runs, so a disabled component never touches the response.
    if (!getEnabled()) return;

    String header = generateHeader();
    if (!header.isEmpty()) {
      // Replaces any existing X-Content-Type-Options value instead of adding a second one.
      resp.setHeader(HEADER_NAME, header);
    }
  }

  public String generateHeader() {
    // A non-empty system property takes precedence over the component property.
    String header = SYSTEM_PROPERTY;
    if (header == null || header.isEmpty()) {
      header = getXContentTypeOptions();
    }

    // "default" from either source suppresses the header. For example, a system property of
    // "default" yields "" even when the property holds nosniff.
    if ("default".equals(header)) {
      header = "";
    }

    return header;
  }

  // --------------------------------------------------------------------------
  // Class Data
  // --------------------------------------------------------------------------

  @SuppressWarnings("Convert2Lambda")
  private static String SYSTEM_PROPERTY = AccessController.doPrivileged(new PrivilegedAction<String>() {
    @Override
    public String run() {
      // Read once, when the class loads, inside doPrivileged so the read is permitted under a
      // security manager. Later changes to the system property are not seen.
      return System.getProperty(SYSTEM_PROPERTY_KEY);
    }
  });

}
