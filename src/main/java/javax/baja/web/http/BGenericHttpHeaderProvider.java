/*
 * Writes one configurable HTTP header onto each response it is given, with both the name and the
 * value taken from properties. applyHeaders does nothing unless both strings are non-empty.
 * appendHeader chooses between adding another value alongside existing ones and replacing them.
 */
package javax.baja.web.http;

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
 * The {@link BGenericHttpHeaderProvider} class implements the {@link BIHttpHeaderProvider} interface
 * and provides a placeholder for any miscellaneous http headers that do not yet have a representation in
 * the platform.
 */
@NiagaraType
@NiagaraProperty(
        name = "headerName",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "headerValue",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "appendHeader",
        type = "baja:Boolean",
        defaultValue = "BBoolean.TRUE",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
public class BGenericHttpHeaderProvider
        extends BComponent
        implements BIHttpHeaderProvider {

    /*
     ----------------------------------------------------------------------------------------------------
     Properties
     ----------------------------------------------------------------------------------------------------
    */

    public static final Property headerName = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getHeaderName() {
        return getString(headerName);
    }
    public void setHeaderName(String headerName) {
        setString(BGenericHttpHeaderProvider.headerName, headerName, null);
    }

    /**
     * The value is written as entered, without the %token% substitution or newline flattening that
     * the content security policy provider applies.
     */
    public static final Property headerValue = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getHeaderValue() {
        return getString(headerValue);
    }
    public void setHeaderValue(String headerValue) {
        setString(BGenericHttpHeaderProvider.headerValue, headerValue, null);
    }

    /**
     * Defaults to true, so unless this is changed, the header is added next to any header of the
     * same name already on the response rather than replacing it.
     */
    public static final Property appendHeader = newProperty(0, BBoolean.TRUE.getBoolean(),
            BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public boolean getAppendHeader() {
        return getBoolean(appendHeader);
    }
    public void setAppendHeader(boolean appendHeader) {
        setBoolean(BGenericHttpHeaderProvider.appendHeader, appendHeader, null);
    }

    /*
     ----------------------------------------------------------------------------------------------------
     Types
     ----------------------------------------------------------------------------------------------------
    */

    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BGenericHttpHeaderProvider.class);

    /*
     ----------------------------------------------------------------------------------------------------
     BIHttpHeaderProvider
     ----------------------------------------------------------------------------------------------------
    */

    /**
     * Writes the configured header to the HttpServletResponse provided, either appending it or
     * replacing any existing value, when both name and value are set.
     */
    public void applyHeaders(HttpServletRequest req, HttpServletResponse resp) {
        String name = getHeaderName();
        String value = getHeaderValue();
        // An empty name or value leaves the provider unconfigured, so with both empty defaults the
        // response is left untouched.
        if (!name.isEmpty() && !value.isEmpty()) {
            if (getAppendHeader()) {
                // addHeader keeps earlier values of this name, so two providers that use the same
                // name with appending on both send two headers.
                resp.addHeader(name, value);
            } else {
                // setHeader removes any earlier value of this name, including one written by a
                // provider applied before this one.
                resp.setHeader(name, value);
            }
        }
    }

}
