/*
 * Builds a Content-Security-Policy header value from string properties, one per directive, and
 * writes it onto HTTP responses. applyHeaders first checks enabled, then createContext packs the
 * request's scheme, host name and port into a facets context. generateHeader then walks
 * getDirectiveProperties in a fixed order, turning each non-empty value into "directive-name
 * value", with %token% fields filled from that context and line breaks flattened. The free-form
 * additionalDirectives text is appended last, and all entries are joined with "; ". Separately,
 * writing non-empty violationText puts the component into fault status until clearFaultStatus
 * resets both status and text.
 */
package javax.baja.web.http;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@link BCspHeaderProvider} provides csp policies for Content-Security-Policy headers.
 */
@NiagaraType
@NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "true",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "status",
        type = "baja:Status",
        defaultValue = "BStatus.ok",
        flags = 3
)
@NiagaraProperty(
        name = "violationText",
        type = "baja:String",
        defaultValue = "",
        flags = 3
)
@NiagaraProperty(
        name = "childSrc",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "connectSrc",
        type = "baja:String",
        defaultValue = "'self' workbench ws://%hostname%:%port% wss://%hostname%:%port%",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "defaultSrc",
        type = "baja:String",
        defaultValue = "'self' workbench",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "frameSrc",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "fontSrc",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "imgSrc",
        type = "baja:String",
        defaultValue = "'self' workbench data: module:",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "manifestSrc",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "mediaSrc",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "objectSrc",
        type = "baja:String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "reportUri",
        type = "baja:String",
        defaultValue = "/csp-reports",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "scriptSrc",
        type = "baja:String",
        defaultValue = "'self' workbench 'unsafe-inline' 'unsafe-eval'",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "styleSrc",
        type = "baja:String",
        defaultValue = "'self' workbench 'unsafe-inline'",
        facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
)
@NiagaraProperty(
        name = "additionalDirectives",
        type = "baja:String",
        defaultValue = "",
        facets = {@Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"), @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")}
)
@NiagaraAction(
        name = "clearFaultStatus"
)
public class BCspHeaderProvider
        extends BComponent
        implements BIHttpHeaderProvider, BIStatus {

    /*
     ----------------------------------------------------------------------------------------------------
     Properties
     ----------------------------------------------------------------------------------------------------
    */

    public static final Property enabled = newProperty(0, true, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    // applyHeaders checks this first; when it is false no Content-Security-Policy header is
    // written at all, whatever the directive values are.
    public boolean getEnabled() {
        return getBoolean(enabled);
    }
    public void setEnabled(boolean enabled) {
        setBoolean(BCspHeaderProvider.enabled, enabled, null);
    }

    // Status reported through BIStatus. changed sets it to fault when violationText becomes
    // non-empty, and doClearFaultStatus sets it back to ok; nothing else in this class changes it.
    public static final Property status = newProperty(3, BStatus.ok, null);

    public BStatus getStatus() {
        return (BStatus) get(status);
    }
    public void setStatus(BStatus status) {
        set(BCspHeaderProvider.status, status, null);
    }

    // Writing any non-empty text here raises fault status through changed. Writing an empty string
    // on its own leaves the status as it was.
    public static final Property violationText = newProperty(3, "", null);

    public String getViolationText() {
        return getString(violationText);
    }
    public void setViolationText(String violationText) {
        setString(BCspHeaderProvider.violationText, violationText, null);
    }

    // This is empty by default, so generateHeader leaves the child-src directive out entirely
    // until a value is entered.
    public static final Property childSrc = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getChildSrc() {
        return getString(childSrc);
    }
    public void setChildSrc(String childSrc) {
        setString(BCspHeaderProvider.childSrc, childSrc, null);
    }

    public static final Property connectSrc = newProperty(0,
            "'self' workbench ws://%hostname%:%port% wss://%hostname%:%port%",
            BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getConnectSrc() {
        return getString(connectSrc);
    }
    public void setConnectSrc(String connectSrc) {
        setString(BCspHeaderProvider.connectSrc, connectSrc, null);
    }

    public static final Property defaultSrc = newProperty(0, "'self' workbench",
            BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getDefaultSrc() {
        return getString(defaultSrc);
    }
    public void setDefaultSrc(String defaultSrc) {
        setString(BCspHeaderProvider.defaultSrc, defaultSrc, null);
    }

    public static final Property frameSrc = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getFrameSrc() {
        return getString(frameSrc);
    }
    public void setFrameSrc(String frameSrc) {
        setString(BCspHeaderProvider.frameSrc, frameSrc, null);
    }

    public static final Property fontSrc = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getFontSrc() {
        return getString(fontSrc);
    }
    public void setFontSrc(String fontSrc) {
        setString(BCspHeaderProvider.fontSrc, fontSrc, null);
    }

    public static final Property imgSrc = newProperty(0, "'self' workbench data: module:",
            BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getImgSrc() {
        return getString(imgSrc);
    }
    public void setImgSrc(String imgSrc) {
        setString(BCspHeaderProvider.imgSrc, imgSrc, null);
    }

    public static final Property manifestSrc = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getManifestSrc() {
        return getString(manifestSrc);
    }
    public void setManifestSrc(String manifestSrc) {
        setString(BCspHeaderProvider.manifestSrc, manifestSrc, null);
    }

    public static final Property mediaSrc = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getMediaSrc() {
        return getString(mediaSrc);
    }
    public void setMediaSrc(String mediaSrc) {
        setString(BCspHeaderProvider.mediaSrc, mediaSrc, null);
    }

    public static final Property objectSrc = newProperty(0, "", BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getObjectSrc() {
        return getString(objectSrc);
    }
    public void setObjectSrc(String objectSrc) {
        setString(BCspHeaderProvider.objectSrc, objectSrc, null);
    }

    // This value goes through the same templating as the source lists, so %scheme%, %hostname% and
    // %port% can be used here too.
    public static final Property reportUri = newProperty(0, "/csp-reports",
            BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getReportUri() {
        return getString(reportUri);
    }
    public void setReportUri(String reportUri) {
        setString(BCspHeaderProvider.reportUri, reportUri, null);
    }

    public static final Property scriptSrc = newProperty(0, "'self' workbench 'unsafe-inline' 'unsafe-eval'",
            BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getScriptSrc() {
        return getString(scriptSrc);
    }
    public void setScriptSrc(String scriptSrc) {
        setString(BCspHeaderProvider.scriptSrc, scriptSrc, null);
    }

    public static final Property styleSrc = newProperty(0, "'self' workbench 'unsafe-inline'",
            BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

    public String getStyleSrc() {
        return getString(styleSrc);
    }
    public void setStyleSrc(String styleSrc) {
        setString(BCspHeaderProvider.styleSrc, styleSrc, null);
    }

    // Free text appended after all per-directive entries, with no directive name of its own, so it
    // must hold complete directives. It is multi-line in the editor, but line breaks become
    // spaces, so directives written on separate lines still each need their own ';' separator.
    public static final Property additionalDirectives = newProperty(0, "",
            BFacets.make(BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE), BFacets.make(BFacets.SECURITY, BBoolean.TRUE)));

    public String getAdditionalDirectives() {
        return getString(additionalDirectives);
    }
    public void setAdditionalDirectives(String additionalDirectives) {
        setString(BCspHeaderProvider.additionalDirectives, additionalDirectives, null);
    }

    /*
     ----------------------------------------------------------------------------------------------------
     Slots
     ----------------------------------------------------------------------------------------------------
    */

    public static final Action clearFaultStatus = newAction(0, null);

    // invoke dispatches through the component framework, which runs doClearFaultStatus as this
    // action's handler.
    public void clearFaultStatus() {
        invoke(clearFaultStatus, null, null);
    }

    /*
     ----------------------------------------------------------------------------------------------------
     Types
     ----------------------------------------------------------------------------------------------------
    */

    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BCspHeaderProvider.class);

    // applyHeaders uses this name with setHeader, so the response carries one value from this
    // provider, replacing any earlier header of the same name.
    private static final String HEADER_NAME = "Content-Security-Policy";

    /*
     ----------------------------------------------------------------------------------------------------
     Generate and apply CSP headers
     ----------------------------------------------------------------------------------------------------
    */

    /**
     * Generates a content security policy header from the set of properties.
     */
    public String generateHeader(Context cx) {
        //filter, map and collect
        List<String> entries = new ArrayList<>();
        // Directives are emitted in the array order of getDirectiveProperties. With all defaults,
        // the result starts "connect-src ...; default-src 'self' workbench; img-src ..." and ends
        // with report-uri /csp-reports, script-src and style-src.
        for (Property prop : getDirectiveProperties()) {
            String name = prop.getName();
            // Every directive property holds a string, so toString gives the text as configured.
            String value = get(prop).toString();

            //skip empty values
            if (!value.isEmpty()) {
                // Empty values were skipped just above, so a directive left blank is dropped
                // rather than sent as a bare name.
                String directive = getDirective(name);
                // One space separates the name from its sources. The value is templated and has
                // its newlines flattened, but is otherwise passed through, quotes included.
                entries.add(directive + ' ' + template(value, cx));
            }
        }
        String additionalDirectives = getAdditionalDirectives();
        if (!additionalDirectives.isEmpty()) {
            // This is added without a directive prefix and after all named directives, so if it
            // repeats a directive already emitted, both appear in the header.
            entries.add(template(additionalDirectives, cx));
        }

        // Returns an empty string when every directive and the additional text are empty;
        // applyHeaders then sends no header.
        return String.join("; ", entries);
    }

    //replaces any %token% fields with values provided from the supplied context instance.
    private static String template(String value, Context cx) {
        StringBuffer sb = new StringBuffer();
        Matcher m = FORMAT_TOKEN.matcher(value);
        // Each %name% match is looked up as a facet of cx, and a name with no facet, such as
        // %foo%, is written back unchanged as %foo%. cx is only dereferenced inside this loop, so
        // a null context works only for values with no token.
        while (m.find()) {
            BObject facet = cx.getFacet(m.group(1));
            // quoteReplacement keeps '$' and backslash in the substituted text literal. Without
            // it, appendReplacement would read them as group references and escapes.
            m.appendReplacement(sb, Matcher.quoteReplacement(facet == null ? m.group() : facet.toString()));
        }
        // Copies the text after the last token, or the whole value when no token matched.
        m.appendTail(sb);
        // Newlines are flattened after substitution, so line breaks that came from facet values
        // are replaced as well.
        return stripNewLines(sb.toString());
    }

    //ensure header values do not have unexpected newlines in them; a line break separates tokens as a space does.
    private static String stripNewLines(String s) {
        // Each CR or LF becomes one space, so the text "a", CR, LF, "b" becomes "a  b" with two
        // spaces.
        return NEWLINE.matcher(s).replaceAll(" ");
    }

    //maps policy slot names to their header names
    private static String getDirective(String slotName) {
        // Every property in getDirectiveProperties has a case here. A new directive property needs
        // both an entry in that array and a case here; otherwise its entry would start with an
        // empty name.
        switch (slotName) {
            case "childSrc":
                return "child-src";
            case "connectSrc":
                return "connect-src";
            case "defaultSrc":
                return "default-src";
            case "fontSrc":
                return "font-src";
            case "frameSrc":
                return "frame-src";
            case "imgSrc":
                return "img-src";
            case "manifestSrc":
                return "manifest-src";
            case "mediaSrc":
                return "media-src";
            case "objectSrc":
                return "object-src";
            case "reportUri":
                return "report-uri";
            case "scriptSrc":
                return "script-src";
            case "styleSrc":
                return "style-src";
            default:
                return "";
        }
    }

    /**
     * Create a context conveying the request scheme, host name and port, to support csp
     * wildcards (i.e. %hostname%<hostname from request> and %port%<port from request>).
     */
    public static Context createContext(HttpServletRequest req) {
        // The keys scheme, hostname and port are the names that template resolves for %scheme%,
        // %hostname% and %port%. The port is stored as an integer value and rendered through its
        // toString.
        return BFacets.make(
                new String[] {"scheme", "hostname", "port"},
                new BIDataValue[] {
                        BString.make(req.getScheme()),
                        BString.make(req.getServerName()),
                        BInteger.make(req.getServerPort())
                });
    }

    /*
     ----------------------------------------------------------------------------------------------------
     Iteration support: Directives
     ----------------------------------------------------------------------------------------------------
    */

    /**
     * Returns the properties that directly correspond to Content-Security-Policy directives.
     */
    public static Property[] getDirectiveProperties() {
        // A new array is built on each call, so a caller that changes the returned array does not
        // affect later calls. This order fixes the order of directives in the header.
        // additionalDirectives is not included; generateHeader appends it separately.
        return new Property[] {
                childSrc, connectSrc, defaultSrc, fontSrc, frameSrc, imgSrc, manifestSrc,
                mediaSrc, objectSrc, reportUri, scriptSrc, styleSrc
        };
    }

    /*
     ----------------------------------------------------------------------------------------------------
     BIHttpHeaderProvider
     ----------------------------------------------------------------------------------------------------
    */

    /**
     * Apply a content-security-policy header to an http response.
     */
    public void applyHeaders(HttpServletRequest req, HttpServletResponse resp) {
        // Returns before building the context, so a disabled provider leaves any
        // Content-Security-Policy header already on the response untouched.
        if (!getEnabled())
            return;

        // A fresh context is built for each request, so %hostname% and %port% reflect each request
        // separately.
        Context cx = createContext(req);
        String header = generateHeader(cx);
        if (!header.isEmpty()) {
            resp.setHeader(HEADER_NAME, header);
        }
    }

    /*
     ----------------------------------------------------------------------------------------------------
     Callbacks
     ----------------------------------------------------------------------------------------------------
    */

    @Override
    public void changed(Property prop, Context cx) {
        // Only violationText changes are handled here. Clearing the text to empty does not restore
        // ok status; doClearFaultStatus does that.
        if (prop.equals(violationText) && !getViolationText().isEmpty()) {
            setStatus(BStatus.fault);
        }
    }

    // Status is set to ok first, and the empty violationText written next passes through changed
    // without raising fault again.
    public void doClearFaultStatus() {
        setStatus(BStatus.ok);
        setViolationText("");
    }

    /*
     ----------------------------------------------------------------------------------------------------
     Fields
     ----------------------------------------------------------------------------------------------------
    */

    private static final Pattern NEWLINE = Pattern.compile("[\n\r]");
    // A token is one or more non-% characters between two % signs, matched left to right without
    // overlap. In "%a%b%" only %a% is a token, and "%%" never is one.
    private static final Pattern FORMAT_TOKEN = Pattern.compile("%([^%]+)%");

}
