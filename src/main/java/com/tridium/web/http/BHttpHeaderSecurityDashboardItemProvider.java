/*
 * Builds the security dashboard entries that describe the HTTP security headers configured on a
 * web service. setSecurityDashboardItemsSource must run first, because it stores the service and
 * creates the builder that every item method uses. When the header providers container is
 * disabled, the result is a single warning. Otherwise the result is one item listing which
 * standard headers are disabled, then an item for each enabled standard header, then an info item
 * for each dynamic generic provider. Most header values are obtained by letting the provider write
 * to a stub response and reading the header back.
 */
package com.tridium.web.http;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.dashboard.BISecurityDashboardItemProvider;
import javax.baja.security.dashboard.BSecurityItemStatus;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.security.dashboard.SecurityDashboardItemBuilder;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.baja.web.BXFrameOptionsEnum;
import javax.baja.web.http.BCspHeaderProvider;
import javax.baja.web.http.BGenericHttpHeaderProvider;
import javax.baja.web.http.BHttpHeaderProviders;
import javax.baja.web.http.BXContentTypeOptionsHeaderProvider;
import javax.baja.web.http.BXFrameOptionsHeaderProvider;
import javax.baja.web.http.BXXssProtectionHeaderProvider;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The agent annotation attaches this provider to web:WebService components, which is why the
 * source is cast to BWebService.
 */
@NiagaraType(
  agent = @AgentOn(
    types = "web:WebService"
  )
)
public class BHttpHeaderSecurityDashboardItemProvider extends BObject implements BISecurityDashboardItemProvider, BIAgent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpHeaderSecurityDashboardItemProvider.class);

  // Fields
  private BWebService service;
  /**
   * Null until setSecurityDashboardItemsSource has run; each call replaces it.
   */
  private SecurityDashboardItemBuilder builder;

  // Summaries
  private static final String ALL_ENABLED_HEADER_SUMMARY = "securityDashboard.httpHeaders.enabled.summary";
  /**
   * These are summary and description keys handed to the builder. SOME_DISABLED_HEADER_SUMMARY
   * takes the joined names of the disabled headers as its argument, and the per-header summaries
   * take the header value or setting they report.
   */
  private static final String SOME_DISABLED_HEADER_SUMMARY = "securityDashboard.httpHeaders.someDisabled.summary";
  private static final String ALL_DISABLED_HEADER_SUMMARY = "securityDashboard.httpHeaders.allDisabled.summary";
  private static final String HEADER_DESCRIPTION = "securityDashboard.httpHeaders.description";
  private static final String CSP_HEADER_SUMMARY = "securityDashboard.httpHeaders.csp.summary";
  private static final String CSP_HEADER_DESCRIPTION = "securityDashboard.httpHeaders.csp.description";
  private static final String CSP_HEADER_DIRECTIVE_SUMMARY = "securityDashboard.httpHeaders.cspDirective.summary";
  private static final String CSP_HEADER_DIRECTIVE_DESCRIPTION = "securityDashboard.httpHeaders.cspDirective.description";
  private static final String X_CONTENT_TYPE_OPTIONS_SUMMARY = "securityDashboard.httpHeaders.xContentTypeOptions.summary";
  private static final String X_CONTENT_TYPE_OPTIONS_DESCRIPTION = "securityDashboard.httpHeaders.xContentTypeOptions.description";
  private static final String X_FRAME_OPTIONS_SUMMARY = "securityDashboard.xFrameOptions.summary";
  private static final String X_FRAME_OPTIONS_DESCRIPTION = "securityDashboard.xFrameOptions.description";
  private static final String X_XSS_PROTECTION_SUMMARY = "securityDashboard.httpHeaders.xXssProtection.summary";
  private static final String X_XSS_PROTECTION_DESCRIPTION = "securityDashboard.httpHeaders.xXssProtection.description";
  private static final String GENERIC_SUMMARY = "securityDashboard.httpHeaders.generic.summary";
  private static final String GENERIC_DESCRIPTION = "securityDashboard.httpHeaders.generic.description";
  
  
  @Override
  public void setSecurityDashboardItemsSource(BIObject source)
  {
    // Throws ClassCastException if the source is not a BWebService.
    this.service = (BWebService) source;

    this.builder = new SecurityDashboardItemBuilder(this);
  }

  @Override
  public int getSecurityDashboardItemsVersion() { return 1; }

  @Override
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context context)
  {
    List<SecurityDashboardItem> securityDashboardItemList = new ArrayList<>();
    // Uses the service stored by setSecurityDashboardItemsSource, so calling this first fails with
    // a NullPointerException.
    final BHttpHeaderProviders allHeaderProviders = service.getHttpHeaderProviders();
    
    // When the whole container is off, the individual header settings are not inspected and only
    // this one warning is returned.
    if (!allHeaderProviders.getEnabled())
    {
      securityDashboardItemList.add(builder.makeWarning(ALL_DISABLED_HEADER_SUMMARY, HEADER_DESCRIPTION));
    }
    else
    {
      // Is header enabled.
      securityDashboardItemList.addAll(getHeadersEnabledItems(allHeaderProviders));
      // Header contents.
      securityDashboardItemList.addAll(getHeaderContentsItems(allHeaderProviders));
    }
    
    return securityDashboardItemList;
  }

  /**
   * Reports whether all of the standard headers are enabled, or
   * warns with the names of those that are disabled.
   */
  private List<SecurityDashboardItem> getHeadersEnabledItems(BHttpHeaderProviders headerProviders)
  {
    List<SecurityDashboardItem> securityDashboardItemsList = new ArrayList<>();
    List<String> disabledHeaders = new ArrayList<>();

    //Add any disabled headers to list
    if (!headerProviders.getContentSecurityPolicy().getEnabled()) {
      // The order of these checks sets the order of names in the summary.
      disabledHeaders.add("Content-Security-Policy");
    }
    if (!headerProviders.getXContentTypeOptions().getEnabled()) {
      disabledHeaders.add("X-Content-Type-Options");
    }
    if (!headerProviders.getXFrameOptions().getEnabled()) {
      disabledHeaders.add("X-Frame-Options");
    }
    if (!headerProviders.getXXssProtection().getEnabled()) {
      disabledHeaders.add("X-XSS-Protection");
    }

    if (disabledHeaders.isEmpty()) {
      securityDashboardItemsList.add(builder.makeOk(ALL_ENABLED_HEADER_SUMMARY, HEADER_DESCRIPTION));
    } else {
      // For example, with CSP and X-Frame-Options disabled, the summary argument is
      // "Content-Security-Policy, X-Frame-Options".
      String disabledHeadersSummary = String.join(", ", disabledHeaders);
      securityDashboardItemsList.add(builder.makeWarning()
              .withSummary(SOME_DISABLED_HEADER_SUMMARY, disabledHeadersSummary)
              .withDescription(HEADER_DESCRIPTION));
    }
    return securityDashboardItemsList;
  }

  private List<SecurityDashboardItem> getHeaderContentsItems(BHttpHeaderProviders allHeaderProviders)
  {
    List<SecurityDashboardItem> securityDashboardItemList = new ArrayList<>();
    // One stub pair is shared by all the providers below. Each check reads back only its own
    // header name, so headers written by earlier providers do not affect it.
    StubHttpServletRequest req = new StubHttpServletRequest();
    StubHttpServletResponse resp = new StubHttpServletResponse();

    // Iterate over the known base header props and create stub sub items
    // for them if enabled.
    addCspItem(securityDashboardItemList, req, resp, allHeaderProviders.getContentSecurityPolicy());
    addXContentTypeOptionsItem(securityDashboardItemList, req, resp, allHeaderProviders.getXContentTypeOptions());
    // X-Frame-Options is judged from its enum setting directly instead of from a rendered header,
    // so it gets no stubs.
    addXFrameOptionsItem(securityDashboardItemList, allHeaderProviders.getXFrameOptions());
    addXXssProtectionItem(securityDashboardItemList, req, resp, allHeaderProviders.getXXssProtection());

    //Generic provides items
    addGenericItems(securityDashboardItemList, allHeaderProviders);

    return securityDashboardItemList;
  }

  private void addCspItem(List<SecurityDashboardItem> securityDashboardItemList, HttpServletRequest req,
                          HttpServletResponse resp, BCspHeaderProvider cspHeaderProvider){
    if(cspHeaderProvider.getEnabled()) {
      // Writing onto the stub response yields the exact header text the provider would send, which
      // is then shown in the summary.
      cspHeaderProvider.applyHeaders(req, resp);
      securityDashboardItemList.add(builder.makeInfo()
          .withSummary(CSP_HEADER_SUMMARY, resp.getHeader("Content-Security-Policy"))
          .withDescription(CSP_HEADER_DESCRIPTION));
      // Each directive only adds a warning when it fails the check; passing directives produce no
      // item of their own.
      for (Property prop : BCspHeaderProvider.getDirectiveProperties())
      {
        String directive = cspHeaderProvider.get(prop).toString();
        // A directive whose value is "*" warns, while "'self'" adds nothing.
        if (isInsecureDirective(prop, directive)) {
          securityDashboardItemList.add(builder.makeWarning().withSummary(CSP_HEADER_DIRECTIVE_SUMMARY, directive).withDescription(
              CSP_HEADER_DIRECTIVE_DESCRIPTION));
        }
      }
    }

  }
  
  private void addXContentTypeOptionsItem(List<SecurityDashboardItem> securityDashboardItemList, HttpServletRequest req,
                           HttpServletResponse resp, BXContentTypeOptionsHeaderProvider xContentTypeOptionsHeaderProvider){

    if(xContentTypeOptionsHeaderProvider.getEnabled()){
      xContentTypeOptionsHeaderProvider.applyHeaders(req, resp);
      
      String header = resp.getHeader("X-Content-Type-Options"); 
      // The comparison ignores case, so "NoSniff" is OK. If no header was written, the null value
      // fails the comparison and the item becomes a warning.
      securityDashboardItemList.add(builder.make(okIfSecure("nosniff".equalsIgnoreCase(header)))
          .withSummary(X_CONTENT_TYPE_OPTIONS_SUMMARY, header)
          .withDescription(X_CONTENT_TYPE_OPTIONS_DESCRIPTION));
    }
  }
  
  private void addXFrameOptionsItem(List<SecurityDashboardItem> securityDashboardItemList, 
                                      BXFrameOptionsHeaderProvider xFrameOptionsHeaderProvider){
    if (xFrameOptionsHeaderProvider.getEnabled())
    {
      BXFrameOptionsEnum options = xFrameOptionsHeaderProvider.getXFrameOptions();
      // Every setting except any counts as OK.
      securityDashboardItemList.add(builder.make(okIfSecure(!options.equals(BXFrameOptionsEnum.any)))
          .withSummary(X_FRAME_OPTIONS_SUMMARY, options).withDescription(X_FRAME_OPTIONS_DESCRIPTION));
    }
  } 
  
  private void addXXssProtectionItem(List<SecurityDashboardItem> securityDashboardItemList, HttpServletRequest req, 
                           HttpServletResponse resp, BXXssProtectionHeaderProvider xXssProtectionHeaderProvider){
    if(xXssProtectionHeaderProvider.getEnabled()){
      xXssProtectionHeaderProvider.applyHeaders(req, resp);
      String header = resp.getHeader("X-XSS-Protection");
      // The value must equal "1; mode=block" apart from case. "1;mode=block" without the space, or
      // "0", gives a warning.
      securityDashboardItemList.add(builder.make(okIfSecure("1; mode=block".equalsIgnoreCase(header)))
          .withSummary(X_XSS_PROTECTION_SUMMARY, header)
          .withDescription(X_XSS_PROTECTION_DESCRIPTION));
    }
  }

  private void addGenericItems(List<SecurityDashboardItem> securityDashboardItemList, BHttpHeaderProviders headerProviders){
    // Only dynamic properties are scanned, and among them only BGenericHttpHeaderProvider children
    // produce an item; other children are skipped.
    Property[] httpHeaderProviders = headerProviders.getDynamicPropertiesArray();
    for (Property prop : httpHeaderProviders) 
    {
      BValue kid = headerProviders.get(prop);
      if(kid instanceof BGenericHttpHeaderProvider){
        BGenericHttpHeaderProvider genericProvider = (BGenericHttpHeaderProvider)kid;
        // Generic headers are reported as info with their name and value and are never judged OK
        // or warning.
        securityDashboardItemList.add(builder.makeInfo()
            .withSummary(GENERIC_SUMMARY, genericProvider.getHeaderName(), genericProvider.getHeaderValue())
            .withDescription(GENERIC_DESCRIPTION));
      }
      
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Utility methods.
  //////////////////////////////////////////////////////////////////////////
  
  private static BSecurityItemStatus okIfSecure(boolean secure)
  {
    // Maps a single pass/fail test onto the two statuses used for the per-header items.
    return secure ? BSecurityItemStatus.securityStatusOK : BSecurityItemStatus.securityStatusWarning;
  }

  /**
   * Some directives have special values that indicate un-safe defaults.
   * this creates a source for "bad" defaults that we may want to call out
   */
  private static boolean isInsecureDirective(Property prop, String value)
  {
    // prop is not consulted, and only an exact "*" matches, so a value such as "* 'self'" is not
    // flagged.
    return "*".equals(value);
  }

}
