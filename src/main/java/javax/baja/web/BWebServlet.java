package javax.baja.web;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWebServlet is a component that is served by the servlet registered
 * under its servlet name: a request for the component's ord is
 * redirected to "/&lt;servletName&gt;".
 */
@NiagaraType
@NiagaraProperty(
  name = "servletName",
  type = "String",
  defaultValue = ""
)
public abstract class BWebServlet
  extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "servletName"

  /**
   * Slot for the {@code servletName} property.
   * The path (below "/") under which the servlet is registered.
   * @see #getServletName
   * @see #setServletName
   */
  public static final Property servletName = newProperty(0, "", null);

  /**
   * Get the {@code servletName} property.
   * @see #servletName
   */
  public String getServletName() { return getString(servletName); }

  /**
   * Set the {@code servletName} property.
   * @see #servletName
   */
  public void setServletName(String v) { setString(servletName, v, null); }

  //endregion Property "servletName"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebServlet.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
