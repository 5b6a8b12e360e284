/*
 * Groups the HTTP header providers under one component with a master enabled switch and applies
 * all of them to a response in one call. Four providers are created as default property values,
 * one each for content security policy, content type options, frame options and XSS protection.
 * applyHeaders walks every child component that implements BIHttpHeaderProvider, so any further
 * child implementing the interface takes part too. Each child decides for itself whether it writes
 * anything.
 */
package javax.baja.web.http;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@link BHttpHeaderProviders} class provides an entry into the various {@link BIHttpHeaderProvider}
 * components installed within a platform's web server.
 */
@NiagaraType
@NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "true"
)
@NiagaraProperty(
        name = "contentSecurityPolicy",
        type = "web:CspHeaderProvider",
        defaultValue = "new BCspHeaderProvider()"
)
@NiagaraProperty(
        name = "xContentTypeOptions",
        type = "web:XContentTypeOptionsHeaderProvider",
        defaultValue = "new BXContentTypeOptionsHeaderProvider()"
)
@NiagaraProperty(
        name = "xFrameOptions",
        type = "web:XFrameOptionsHeaderProvider",
        defaultValue = "new BXFrameOptionsHeaderProvider()"
)
@NiagaraProperty(
        name = "xXssProtection",
        type = "web:XXssProtectionHeaderProvider",
        defaultValue = "new BXXssProtectionHeaderProvider()"
)
public class BHttpHeaderProviders
        extends BComponent
        implements BIHttpHeaderProvider {

    /*
     ----------------------------------------------------------------------------------------------------
     Properties
     ----------------------------------------------------------------------------------------------------
    */

    public static final Property enabled = newProperty(0, true, null);

    /**
     * When this is false, applyHeaders returns before any child runs, whatever each child's own
     * settings are.
     */
    public boolean getEnabled() {
        return getBoolean(enabled);
    }
    public void setEnabled(boolean enabled) {
        setBoolean(BHttpHeaderProviders.enabled, enabled, null);
    }

    /**
     * Holds a BCspHeaderProvider by default. Because it is a child component, applyHeaders reaches
     * it through getChildren like the other providers.
     */
    public static final Property contentSecurityPolicy = newProperty(0, new BCspHeaderProvider(), null);

    /**
     * Returns the child held in this slot, so changes made through it affect the headers applied
     * on later requests.
     */
    public BCspHeaderProvider getContentSecurityPolicy() {
        return (BCspHeaderProvider) get(BHttpHeaderProviders.contentSecurityPolicy);
    }
    public void setContentSecurityPolicy(BCspHeaderProvider contentSecurityPolicy) {
        set(BHttpHeaderProviders.contentSecurityPolicy, contentSecurityPolicy, null);
    }

    public static final Property xContentTypeOptions = newProperty(0, new BXContentTypeOptionsHeaderProvider(), null);

    public BXContentTypeOptionsHeaderProvider getXContentTypeOptions() {
        return (BXContentTypeOptionsHeaderProvider) get(BHttpHeaderProviders.xContentTypeOptions);
    }
    public void setXContentTypeOptions(BXContentTypeOptionsHeaderProvider xContentTypeOptions) {
        set(BHttpHeaderProviders.xContentTypeOptions, xContentTypeOptions, null);
    }

    public static final Property xFrameOptions = newProperty(0, new BXFrameOptionsHeaderProvider(), null);

    public BXFrameOptionsHeaderProvider getXFrameOptions() {
        return (BXFrameOptionsHeaderProvider) get(BHttpHeaderProviders.xFrameOptions);
    }
    public void setXFrameOptions(BXFrameOptionsHeaderProvider xFrameOptions) {
        set(BHttpHeaderProviders.xFrameOptions, xFrameOptions, null);
    }

    public static final Property xXssProtection = newProperty(0, new BXXssProtectionHeaderProvider(), null);

    public BXXssProtectionHeaderProvider getXXssProtection() {
        return (BXXssProtectionHeaderProvider) get(BHttpHeaderProviders.xXssProtection);
    }
    public void setXXssProtection(BXXssProtectionHeaderProvider xXssProtection) {
        set(BHttpHeaderProviders.xXssProtection, xXssProtection, null);
    }

    /*
     ----------------------------------------------------------------------------------------------------
     Types
     ----------------------------------------------------------------------------------------------------
    */

    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BHttpHeaderProviders.class);

    /*
     ----------------------------------------------------------------------------------------------------
     Icon
     ----------------------------------------------------------------------------------------------------
    */

    @Override
    public BIcon getIcon() {
        // Look for the override icon, i.e. if the property exists
        BValue dynamic = get("icon");
        // instanceof is false for null, so a null result falls through to the standard icon, and a
        // value of any other type is ignored.
        if (dynamic instanceof BIcon) {
            return (BIcon) dynamic;
        }
        // Either none was provided or icon was null
        return ICON;
    }
    /**
     * The standard wrench icon, used when no icon slot holding a BIcon is present.
     */
    private static final BIcon ICON = BIcon.std("wrench.png");

    /*
     ----------------------------------------------------------------------------------------------------
     BIHttpHeaderProvider
     ----------------------------------------------------------------------------------------------------
    */

    public void applyHeaders(HttpServletRequest req, HttpServletResponse resp) {
        if (!getEnabled()) return;

        //apply headers from all wrapped providers
        for (BIHttpHeaderProvider provider : getChildren(BIHttpHeaderProvider.class)) {
            // Children run in the order getChildren returns them. A later provider using setHeader
            // replaces a header an earlier one wrote under the same name, so reordering children
            // can change the response.
            provider.applyHeaders(req, resp);
        }
    }

}
