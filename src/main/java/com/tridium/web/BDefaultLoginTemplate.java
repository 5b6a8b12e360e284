/*
 * Renders the station's HTML login page for one request by filling named placeholders in module
 * templates and printing the result to the response writer. write is the entry point: it asks
 * LoginSupport for a requested username. With none, it builds a username-only form posting to
 * login. With one, it builds that user's scheme form posting to j_security_check. It then adds SSO
 * buttons, a Web Start link, a maintenance-expiry notice, failure text and any forced-reset
 * message. The session attributes forceReset, resetError, passwordExpires and networkUser, plus
 * two failure cookies, decide which pieces appear. The class has no instance fields, so all
 * per-request data lives in locals.
 */
package com.tridium.web;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.BSSOConfiguration;
import com.tridium.authn.LoginFailureCause;
import com.tridium.json.JSONObject;
import com.tridium.sys.license.BSMANotificationSettings;
import com.tridium.sys.license.NLicenseManager;
import com.tridium.user.BGlobalPasswordConfiguration;
import com.tridium.web.authn.FormsAndSchemesHandler;
import com.tridium.web.servlets.LoginSupport;
import com.tridium.web.servlets.WebStartServlet;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.BClientEnvironments;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.baja.web.authn.BILoginHTMLForm;
import javax.baja.web.mobile.BMobileClientEnvironment;
import javax.baja.xml.XWriter;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * This is the default implementation of BLoginTemplate.
 */
public final class BDefaultLoginTemplate extends BLoginTemplate
{

  /**
   * Shared instance; since there are no instance fields, one object can render every request.
   */
  public static final BDefaultLoginTemplate INSTANCE =
      new BDefaultLoginTemplate();

  /**
   * Registers the class with the Sys type system; getType returns that shared Type.
   */
  public final Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BDefaultLoginTemplate.class);

  
  /**
   * The same template serves both login steps: action is login until a username has been
   * requested, then j_security_check, which receives the credential form built for that user.
   */
  public void write(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException
  {
    Lexicon lex = Lexicon.make("web", req.getLocale());

    BWebService service = BWebService.getMainService();
    // This context carries only the request's language tag, which helpers use for lexicon and
    // display-name lookups.
    Context context = new BasicContext(null, req.getLocale().toLanguageTag());

    String username = getRequestedUsername(req);

    // Both fragments take the same username, so the SSO section can be hidden on the second step.
    String innerForm = getInnerForm(username, context, req);
    String extraForms = getExtraForms(username, context, req);
    String action = (username == null) ? "login" : "j_security_check";

    Map<String, String> map = new HashMap<>();
    map.put("compatibilityContent", xuaCompatibleContent);
    map.put("title", getTitle(context));
    map.put("login", lex.getHtmlSafe("login"));
    // Logo and CSS fragments are rendered only when the web service has a logo or loginCss value;
    // otherwise the placeholder is empty.
    map.put("logo", service.get("logo") == null ? "" : Template.process(logoTemplate, true));
    map.put("loginCss", service.get("loginCss") == null ? "" : Template.process(loginCssTemplate, true));
    map.put("action", action);
    map.put("loginForm", innerForm);
    map.put("extraForms", extraForms);

    Map<String, String> eulaMap = new HashMap<>();
    eulaMap.put("loginEulaPretext", lex.getHtmlSafe("login.eula.preText"));
    eulaMap.put("loginEulaLinkSubText", lex.getHtmlSafe("login.eula.linkSubText"));
    // Link titles are HTML-safe from the lexicon and then also encoded for a JavaScript string
    // context.
    eulaMap.put("loginEulaLink", Encode.forJavaScript(lex.getHtmlSafe("login.eula.eulaLinkTitle")));
    eulaMap.put("loginEulaLinkThirdParty", Encode.forJavaScript(lex.getHtmlSafe("login.eula.thirdPartyLicensesLinkTitle")));
    map.put("eula", Template.process(eulaMap, eulaTemplate, true));

    map.put("autoLogoffInformation", lex.getHtmlSafe("login.autoLogoffInformation"));
    String webstartDiv = "";
    // The Web Start block is empty unless licensing, configuration and the client environment all
    // allow it.
    if (shouldAddWebStartJnlpLink(service, req))
    {
      Map<String, String> webstartTemplateParams = new HashMap<>();
      webstartTemplateParams.put("wbLiteLink", getWbLiteAnchorText(req, lex));
      // Clients already running as Web Start or the web launcher get the
      // webStartJnlpDownloadHidden class on the download block.
      webstartTemplateParams.put("webStartJnlpDownloadClass", UserAgent.isNiagara4WebStart(req) || UserAgent.isNiagaraWebLauncher(req) ? "webStartJnlpDownloadHidden" : "");
      webstartDiv = Template.process(webstartTemplateParams, webstartTemplate, true);
    }
      
    NLicenseManager lm = (NLicenseManager)Sys.getLicenseManager();
    // An empty Optional becomes null below, which makes getSMAExpirationNotice return an empty
    // string.
    Optional<Long> maintenanceExpiration = lm.getLicenseMaintenanceExpiration(Sys.getBajaVendor());
    
    map.put("sma", getSMAExpirationNotice(maintenanceExpiration.orElse(null), context));
    map.put("webstart", webstartDiv);
    
    // Default failure text; the loginFailed placeholder is filled even when no failure occurred,
    // and the text is replaced only when a cause is found.
    String loginFailed = lex.getHtmlSafe("login.failed");
    
    LoginFailureCause loginFailureCause = getLoginFailureCause(req, res);
    if (loginFailureCause != null)
    {
      // Title and message are HTML-encoded separately and joined with a line break.
      loginFailed = Encode.forHtml(loginFailureCause.getDefaultFailureTitle(req.getLocale()));
      
      loginFailed += "<br />" + Encode.forHtml(loginFailureCause.getDefaultFailureMessage(req.getLocale()));
      
      // A timed out session shows the auto logoff information instead
      if (loginFailureCause.equals(LoginFailureCause.SESSION_TIMEOUT))
      {
        // This discards the title and message entirely, but any failure info found below is still
        // appended after it.
        loginFailed = lex.getHtmlSafe("login.autoLogoffInformation");
      }
      
      // The info cookie is read, and so cleared, only when a failure cause exists.
      String loginFailureInfo = getLoginFailureInfo(req, res);
      if (loginFailureInfo != null)
      {
        loginFailed += ": " + Encode.forHtml(loginFailureInfo);
      }
    }

    map.put("loginFailed", loginFailed);
    map.put("resetMessage", makeResetMessage(req));
    map.put("noScript", lex.getHtmlSafe("no.javascript"));
    // The final true flag is passed on every page-level render here, while the inner dialog
    // templates use the two-argument form.
    String html = Template.process(map, loginTemplate, true);

    res.getWriter().print(html);
  }

  private String getTitle(Context ctx)
  {
    // A null display name yields an empty title rather than the text "null".
    String title = Sys.getStation().getStationDisplayName(ctx);
    return title != null ? Encode.forHtml(title) : "";
  }
  
  private String getWbLiteAnchorText(HttpServletRequest req, Lexicon lex)
  {
    // Defaults for an ordinary browser: a link to /webstart/nwl with the login.nwl.link text.
    String wbLiteHref = "/webstart/nwl";
    String lexKey = "login.nwl.link";

    boolean webLauncher = UserAgent.isNiagaraWebLauncher(req);
    boolean n4WebStart = UserAgent.isNiagara4WebStart(req);
    boolean axWebStart = UserAgent.isNiagaraAxWebStart(req);
    // Inside the web launcher or Web Start, the link is a wbLite path that reopens the page the
    // user was headed to, or the root path when no origin URI is stored.
    if (webLauncher || n4WebStart)
    {
      String initialPath = "/";
      
      String originURI = LoginSupport.getOriginUri(req);
      if (originURI != null)
      {
        initialPath = originURI;
      }

      wbLiteHref = WebStartServlet.makeWbLitePath(initialPath);

      // Under the AX Web Start agent the login.nwl.other text is used; otherwise login.nwl.new.
      if (axWebStart)
      {
        lexKey = "login.nwl.other";
      }
      else
      {
        lexKey = "login.nwl.new";
      }
    }
    
    String wbLiteFileLink = "<a id=\"niagara_webLauncherExternalLink\" href=\"" + wbLiteHref + "\">" + lex.getHtmlSafe("login.webstart.link") + "</a>";
    // The lexicon text gets a single empty argument, and the anchor is appended after it.
    String text = lex.getHtmlSafeText(lexKey, new Object[]{""}) + wbLiteFileLink;

    // When both the AX Web Start and web launcher agents are detected, the text is wrapped with a
    // version-mismatch warning.
    if (axWebStart && webLauncher)
    {
      text = "<div class=\"webstartVersionWarning\">" + lex.getHtmlSafe("login.webLauncher.differentVer") + "<br />" + text + "</div>";
    }
    
    return text;
  }

  public BOrd resourceToOrd(String path)
  {
    return BOrd.make("module://web/com/tridium/web/rc" + path);
  }

  /**
   * Null means no username has been requested yet, which selects the first login step everywhere
   * in this class.
   */
  private String getRequestedUsername(HttpServletRequest req)
  {
    return LoginSupport.getRequestedUsername(req);
  }
  
  /**
   * The cookie takes precedence over the loginFailureCause request parameter. An unrecognised name
   * maps to GENERIC (loginFailureCause=foo gives GENERIC), and the result is null when neither
   * source is present.
   */
  private LoginFailureCause getLoginFailureCause(HttpServletRequest req, HttpServletResponse res)
  {
    String loginFailureCause = null;
    
    Cookie loginFailureCauseCookie = CookieUtil.getCookieFromName(req, CookieUtil.CNAME_FAILURE_CAUSE);
    if (loginFailureCauseCookie != null)
    {
      loginFailureCause = loginFailureCauseCookie.getValue();
      // An empty cookie with zero max-age replaces the original, so the cause is shown only on
      // this render.
      res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_FAILURE_CAUSE, "", 0));
    }
    
    if (loginFailureCause == null)
    {
      loginFailureCause = req.getParameter("loginFailureCause");
    }

    if (loginFailureCause != null)
    {
      try
      {
        // valueOf matches enum constant names exactly, including case.
        return LoginFailureCause.valueOf(loginFailureCause);
      }
      catch (IllegalArgumentException e)
      {
        return LoginFailureCause.GENERIC;
      }
    }
    
    return null;
  }
  
  /**
   * Returns the Base64-decoded cookie text or null. If decoding fails, the exception is logged at
   * FINER, null is returned and the cookie is not cleared.
   */
  private String getLoginFailureInfo(HttpServletRequest req, HttpServletResponse res)
  {
    String loginFailureInfo = null;
    
    if (loginFailureInfo == null)
    {
      Cookie loginFailureInfoCookie = CookieUtil.getCookieFromName(req, CookieUtil.CNAME_FAILURE_INFO);
      if (loginFailureInfoCookie != null)
      {
        try
        {
          // Decoded bytes become a String with the platform default charset.
          loginFailureInfo = new String(Base64.getDecoder().decode(loginFailureInfoCookie.getValue()));
          res.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_FAILURE_INFO, "", 0));
        }
        catch (Exception e)
        {
          if (log.isLoggable(Level.FINER))
          {
            log.log(Level.FINER, "Could not generate login failure info from cookie - format is invalid", e);
          }
        }
      }
    }
    
    return loginFailureInfo;
  }
  
  /**
   * With no username this returns the pre-login form. Otherwise it resolves the user's scheme,
   * initializes that scheme's form, and returns the reset form, the password-expiry dialog or the
   * normal form, checked in that order.
   */
  private String getInnerForm(String username, Context context, HttpServletRequest req)
    throws IOException
  {
    if (username != null)
    {
      BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
      
      BAuthenticationScheme authnScheme = null;
      
      BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
      // Under strict authentication, the scheme comes from the user's selection in the request;
      // otherwise it comes from the user service, falling back to digest if that lookup throws.
      if (authnService.getStrictAuthentication())
      {
        authnScheme = LoginSupport.getSelectedAuthenticationScheme(req);
      }
      else
      {
        try
        {
          authnScheme = userService.getAuthenticationSchemeForUser(username);
        }
        catch (Exception e)
        {
          authnScheme = new BDigestAuthenticationScheme();
        }
      }
      
      // A form named by the request takes precedence; orElse evaluates the scheme's agent lookup
      // even when that form is present.
      BILoginHTMLForm innerFormBuilder = FormsAndSchemesHandler.getInstance()
          .getLoginFormFromRequest(req).orElse(authnScheme.getAgentOn(BILoginHTMLForm.class));
      
      // Fall back to digest when no login form is available for the scheme.
      if (innerFormBuilder == null)
      {
        authnScheme = new BDigestAuthenticationScheme();
        innerFormBuilder = authnScheme.getAgentOn(BILoginHTMLForm.class);
      }
      
      // The username is encoded for an HTML attribute and passed to the form through the
      // initUsername facet.
      context = new BasicContext(context, BFacets.make("initUsername", Encode.forHtmlAttribute(username)));
      
      // initialize runs before either getLoginFormHTML call below, so the form sees the request
      // and the wrapped context.
      innerFormBuilder.initialize(req, context);
      
      // A forced password reset shows the reset form.
      NiagaraWebSession session = WebSessionUtil.getSession(req, false);

      // With no session there is no forced reset; the attribute must be Boolean true to trigger
      // the reset form.
      Boolean reset = session == null ? null : (Boolean)session.getAttribute("forceReset");
      if (reset != null && reset.booleanValue())
      {
        // Build our reset dialog...
        BGlobalPasswordConfiguration config =
          ((BPasswordAuthenticationScheme)authnScheme).getGlobalPasswordConfiguration();
        // The strength rules reach the page as the pwdStrength JSON built by
        // getPasswordStrengthJSON.
        BPasswordStrength strength = config.getPasswordStrength();

        Map<String, String> map = new HashMap<>();
        map.put("pwdStrength", getPasswordStrengthJSON(strength));

        // The error is removed as soon as it is read, so it appears only once.
        String error = (String)session.getAttribute("resetError");
        session.removeAttribute("resetError");

        if (error != null)
        {
          // The error is JavaScript-encoded, and the literal newlines in the prefix are then
          // turned into \n escapes, keeping the alert on one line; an error of x yields
          // alert('Error resetting password:\n\nx'); in the page.
          String alert = "alert('Error resetting password:\n\n" + Encode.forJavaScript(error) + "');";
          alert = alert.replace("\n", "\\n");
          map.put("resetError", alert);
        }
        else
        {
          map.put("resetError", "");
        }
        // The scheme's reset-mode form HTML, requested with true, is itself filled from map.
        return Template.process(map, innerFormBuilder.getLoginFormHTML(context, true));
      }

      // Checked only after the reset case, so a forced reset takes precedence; the value is passed
      // to BAbsTime.make as a millisecond time.
      Long expTime = session == null ? null : (Long)session.getAttribute("passwordExpires");
      if (expTime != null)
      {
        // Here is where we build our "password expires" dialog.
        Lexicon lex = Lexicon.make("fox", context.getLanguage());

        BAbsTime exp = BAbsTime.make(expTime.longValue());
        Map<String, String> map = new HashMap<>();

        map.put("passExpTitle", lex.getHtmlSafe("fox.login.password.expirationTitle"));
        Boolean networkUser = (Boolean)session.getAttribute("networkUser");
        // Network users get an OK-only dialog from a separate template; other users get a yes/no
        // choice.
        if (networkUser != null && networkUser)
        {
          map.put("passExpMessage", lex.getHtmlSafeText("fox.network.user.password.expiring", new Object[]{exp}));
          map.put("ok", lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.ok"));
          return Template.process(map, networkPasswordExpirationTemplate);
        }

        map.put("passExpMessage", lex.getHtmlSafeText("fox.user.password.expiring", new Object[]{exp}));
        map.put("no", lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.No"));
        map.put("yes", lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.Yes"));
        return Template.process(map, passwordExpirationTemplate);
      }

      // No reset or expiry pending: the scheme form is requested in its normal mode.
      return innerFormBuilder.getLoginFormHTML(context, false);
    }

    // First step: only a username field, with a scheme picker when strict authentication is on.
    BWebService service = BWebService.getMainService();
    Lexicon lex = Lexicon.make("web", context.getLanguage());

    Map<String, String> innerMap = new HashMap<>();
    innerMap.put("userName", lex.getHtmlSafe("login.username"));
    innerMap.put("login", lex.getHtmlSafe("login"));
    // Browser autocomplete of the username follows the web service setting.
    innerMap.put("autocomplete", service.getAllowUsernameAutocomplete() ? "on" : "off");
    innerMap.put("schemeSelect", getSchemeSelect(context));
    return Template.process(innerMap, preLoginTemplate, true);
  }

  /**
   * Builds the SSO section from every supported scheme that is a BSSOAuthenticationScheme. It
   * returns an empty string during a forced reset, or when no button was rendered.
   */
  private String getExtraForms(String username, Context context, HttpServletRequest req)
    throws IOException
  {
    BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    BSSOConfiguration ssoConfiguration = authnService.getSsoConfiguration();
    Lexicon lex = Lexicon.make("web", context.getLanguage());

    NiagaraWebSession session = WebSessionUtil.getSession(req, false);

    Boolean reset = session == null ? null : (Boolean)session.getAttribute("forceReset");
    if (reset != null && reset.booleanValue())
    {
      // Return an empty string.  We don't do extra forms for the password
      // reset dialog.
      return "";
    }

    StringBuilder ssoButtonsHTML = new StringBuilder();
    // An IOException while rendering one scheme's button skips just that button.
    authnService.getSupportedSchemes().stream()
        .filter(scheme -> scheme instanceof BSSOAuthenticationScheme)
        .map(scheme -> (BSSOAuthenticationScheme)scheme)
        .forEach(ssoScheme -> {
          try
          {
            Map<String, String> buttonMap = new HashMap<>();
            buttonMap.put("loginButtonText", Encode.forHtmlContent(ssoScheme.getLoginButtonText()));
            final Optional<String> helpHTML = ssoScheme.getHelpHTML();
            // The help link text appears only when the scheme supplies help HTML; that help HTML
            // is inserted without encoding.
            buttonMap.put("helpLinkText" ,
                    (helpHTML.isPresent()) ? Encode.forHtmlContent(lex.getHtmlSafe("sso.web.help", "Help")) : "");
            buttonMap.put("helpHTML", ssoScheme.getHelpHTML().orElse(""));
            // ssoId carries the HTML-encoded scheme name, and the button text is content-encoded.
            buttonMap.put("ssoId", Encode.forHtml(ssoScheme.getName()));
            ssoButtonsHTML.append(Template.process(buttonMap, ssoButtonTemplate, true));
          }
          catch (IOException e) {}
        });

    String extraForms = "";
    // An empty builder means no SSO scheme produced a button, so no section is rendered.
    if (ssoButtonsHTML.length() > 0)
    {
      Map<String, String> ssoMap = new HashMap<>();

      String hidden = "";
      // On the second step the section is marked hidden, unless the SSO configuration asks to
      // display the schemes on the login page.
      if (username != null && !(authnService.getSsoConfiguration().getDisplaySSOSchemesOnLoginPage()))
      {
        hidden = "hidden";
      }
      String rememberChoice = lex.getHtmlSafe(LEX_WEB_REMEMBER);
      String rememberDomain = ssoConfiguration.getRememberMyChoiceDomain();
      // With no remember-my-choice domain configured, the station-only text is used; otherwise the
      // domain is inserted into the domain text.
      if (rememberDomain == null || rememberDomain.isEmpty())
      {
        rememberDomain = lex.getHtmlSafe(LEX_WEB_REMEMBER_STATION);
      }
      else
      {
        rememberDomain = lex.getHtmlSafeText(LEX_WEB_REMEMBER_DOMAIN, new Object[]{rememberDomain});
      }

      // Two different lex elements combined to a single string
      String rememberText = String.format("%s<br>(%s)", rememberChoice, rememberDomain);

      ssoMap.put("hidden", hidden);
      ssoMap.put("rememberText", rememberText);

      ssoMap.put("ssoButtons", ssoButtonsHTML.toString());
      ssoMap.put("ssoEulaText", lex.getHtmlSafe(LEX_WEB_EULA));
      // Rendered once, whatever the number of buttons; it contains all of the concatenated
      // buttons.
      extraForms += Template.process(ssoMap, ssoSectionTemplate, true);
    }

    return extraForms;
  }

  /**
   * Returns the scheme picker only under strict authentication, otherwise an empty string. It
   * lists each scheme with a login HTML form agent and marks the default one selected; with
   * schemes A and B and B as default, B's option reads value="B" selected.
   */
  private String getSchemeSelect(Context context)
    throws IOException
  {
    String schemeSelect = "";
    Lexicon lex = Lexicon.make("web", context.getLanguage());

    BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    if (authnService.getStrictAuthentication())
    {
      String defaultSchemeName = authnService.getDefaultSchemeWithAgent(BILoginHTMLForm.class).getName();
      List<BAuthenticationScheme> schemes = authnService.getSchemesWithAgent(BILoginHTMLForm.class);
      StringBuilder schemeOptions = new StringBuilder();
      for (BAuthenticationScheme scheme : schemes)
      {
        String schemeName = scheme.getName();
        String displayName = scheme.getDisplayName(context);
        
        String selected = "";
        
        if (schemeName.equals(defaultSchemeName))
        {
          selected = " selected";
        }
        // The value attribute carries the raw scheme name and the visible text the HTML-encoded
        // display name.
        schemeOptions.append("<option value=\"").append(schemeName).append('"').append(selected).append('>').append(Encode.forHtml(displayName)).append("</option>\n");
      }

      Map<String, String> schemeSelectMap = new HashMap<>();
      schemeSelectMap.put("scheme", lex.getHtmlSafe("login.scheme"));
      schemeSelectMap.put("schemes", schemeOptions.toString());
      schemeSelect = Template.process(schemeSelectMap, schemeSelectTemplate, true);
    }

    return schemeSelect;
  }


  // Returns the nonempty message if and only if we're forcing a password reset.
  private String makeResetMessage(HttpServletRequest req)
    throws IOException
  {
    // The scheme is looked up before the session check, so that lookup runs on every render.
    String username = getRequestedUsername(req);
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BAuthenticationScheme authnScheme = userService.getAuthenticationSchemeForUser(username);

    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    Boolean reset = session == null ? null : (Boolean)session.getAttribute("forceReset");
    // A missing session or an attribute that is not true yields an empty message.
    if (reset == null || !reset.booleanValue())
    {
      return "";
    }

    Map<String, String> map = new HashMap<>();

    // Build our reset dialog...
    if (authnScheme instanceof BPasswordAuthenticationScheme)
    {
      // Each rule line is localized with its minimum inserted; a minimum length of 8 becomes the
      // argument "8".
      BGlobalPasswordConfiguration config =
          ((BPasswordAuthenticationScheme)authnScheme).getGlobalPasswordConfiguration();
      BPasswordStrength pwdStrength = config.getPasswordStrength();

      Lexicon lex = Lexicon.make("web", req.getLocale());
      Lexicon bajaLex = Lexicon.make("baja", req.getLocale());


      map.put("resetTitle", lex.getHtmlSafe("login.password.reset"));
      map.put("resetMessage", lex.getHtmlSafe("login.password.reset.details"));
      map.put("strength", bajaLex.getHtmlSafeText("user.password.notStrong"));
      map.put("length", bajaLex.getHtmlSafeText("user.password.notLongEnough", new Object[]{pwdStrength.getMinimumLength() + ""}));
      map.put("digits", bajaLex.getHtmlSafeText("user.password.notEnoughDigits", new Object[]{pwdStrength.getMinimumDigits() + ""}));
      map.put("lower", bajaLex.getHtmlSafeText("user.password.notEnoughLowerCase", new Object[]{pwdStrength.getMinimumLowerCase() + ""}));
      map.put("upper", bajaLex.getHtmlSafeText("user.password.notEnoughUpperCase", new Object[]{pwdStrength.getMinimumUpperCase() + ""}));
      map.put("special", bajaLex.getHtmlSafeText("user.password.notEnoughSpecial", new Object[]{pwdStrength.getMinimumSpecial() + ""}));
    }

    // For a non-password scheme the map stays empty and the template is rendered with no values
    // filled.
    return Template.process(map, resetMessageTemplate);
  }
  
  /**
   * Serializes the five password minimums as JSON numbers under fixed keys for the reset page.
   */
  private String getPasswordStrengthJSON(BPasswordStrength pwdStrength)
  {
    JSONObject obj = new JSONObject();
    obj.put("minimumDigits", pwdStrength.getMinimumDigits());
    obj.put("minimumLength", pwdStrength.getMinimumLength());
    obj.put("minimumLowerCase", pwdStrength.getMinimumLowerCase());
    obj.put("minimumSpecial", pwdStrength.getMinimumSpecial());
    obj.put("minimumUpperCase", pwdStrength.getMinimumUpperCase());
    return obj.toString();
  }

  /**
   * The checks run in this order: license, then the Web Start setting, then the mobile
   * environment. A request without a user-agent header is treated as desktop and gets the link.
   */
  private boolean shouldAddWebStartJnlpLink(BWebService service, HttpServletRequest req)
  {
    if (!isLicensedForWebStart(service))
    {
      return false;
    }

    if (!service.getWebStartConfig().getWebStartEnabled())
    {
      return false;
    }

    String userAgent = req.getHeader("user-agent");

    if (userAgent != null && isMobileEnvironment(userAgent, service))
    {
      return shouldAddJnlpLinkForMobile();
    }

    return true;
  }

  /**
   * Scans only the mobile client environments and returns true at the first whose user-agent
   * pattern matches; a null environments container yields false.
   */
  private boolean isMobileEnvironment(String ua, BWebService service)
  {
    BClientEnvironments envs = service.getClientEnvironments();
    if (envs != null)
    {
      SlotCursor<Property> c = envs.getProperties();
      while (c.next(BMobileClientEnvironment.class))
      {
        BMobileClientEnvironment env = (BMobileClientEnvironment)c.get();
        if (env.matchesUserAgentPattern(ua))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Both the ui and ui.wb license flags must be true, and any exception while reading the feature
   * counts as unlicensed.
   */
  private boolean isLicensedForWebStart(BWebService service)
  {
    try
    {
      Feature feature = service.getLicenseFeature();
      return feature.getb("ui", false) && feature.getb("ui.wb", false);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Only the exact property value "true" enables the link on mobile clients; an unset or other
   * value disables it.
   */
  private boolean shouldAddJnlpLinkForMobile()
  {
    if (MOBILE_DOWNLOAD_LINK != null)
    {
      return "true".equals(MOBILE_DOWNLOAD_LINK);
    }
    return false;
  }

  /**
   * Returns an HTML notice about the maintenance expiry, or an empty string when notices are
   * disabled or no expiry is known. Zero or fewer days gives the expired text. If the reminder
   * window covers the remaining days and reminders are shown, the reminder text is used.
   * Otherwise, if enabled, the date is shown. With a 30-day window, 10 days left gives a reminder
   * with 10, and 45 days left gives the date.
   */
  private String getSMAExpirationNotice(Long lme, Context context) 
  {
    String smaExpNotice = null;
    Lexicon lex = Lexicon.make("web", context.getLanguage());
    String className = "class=\"sma-callout\"";
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BSMANotificationSettings smaSettings = userService.getSMANotificationSettings();
    if (smaSettings.getEnabled() && lme != null) 
    {
      // Day count of the interval from now to the expiry; a past expiry gives zero or fewer days.
      int noDaysUntilExpiry = BAbsTime.now().delta(BAbsTime.make(lme)).getDays();
      if (noDaysUntilExpiry <= 0) 
      {
        smaExpNotice = lex.getHtmlSafeText("login.eula.smaExpired");
      }
      else if (smaSettings.getExpirationReminder() >= noDaysUntilExpiry 
          && smaSettings.getShowExpirationReminder()) 
      {
        smaExpNotice = lex.getHtmlSafeText("login.eula.smaReminder", new Object[]{Integer.valueOf(noDaysUntilExpiry)});
      }
      else if (smaSettings.getShowExpirationDate())
      {
        // The token {{INSERTDATEHERE}} is passed as the argument and replaced afterward, so the
        // span markup is added after the lexicon text is built.
        smaExpNotice = lex.getHtmlSafeText("login.eula.smaExpirationDate", new Object[]{"{{INSERTDATEHERE}}"});
        String encodedDate = Encode.forHtml(BAbsTime.make(lme).toDateString(context));
        String smaDate = "<span class=\"sma-date\">" + encodedDate + "</span>";
        smaExpNotice = smaExpNotice.replace("{{INSERTDATEHERE}}",smaDate);
        // Only the date notice drops the sma-callout class; the expired and reminder notices keep
        // it.
        className = "";
      }
    }
    // The notice is wrapped in a div with id sma, after a line break, only when it is non-empty.
    return (smaExpNotice == null || smaExpNotice.equals("")) ? "" : "<br><div id=\"sma\" " + className + ">" + smaExpNotice + "</div>";
  }
  
  /**
   * Lexicon keys for the SSO remember-my-choice text and the SSO EULA message.
   */
  private static final String LEX_WEB_REMEMBER = "sso.web.remember";
  private static final String LEX_WEB_REMEMBER_STATION = "sso.web.remember.stationOnly";
  private static final String LEX_WEB_REMEMBER_DOMAIN = "sso.web.remember.domain";
  private static final String LEX_WEB_EULA = "sso.web.eula.message";

  /**
   * Velocity-style templates in the web module's rc folder, each holding one page fragment filled
   * by Template.process.
   */
  private static final BOrd loginTemplate = BOrd.make("module://web/com/tridium/web/rc/loginN4.vm");
  private static final BOrd logoTemplate = BOrd.make("module://web/com/tridium/web/rc/logoN4.vm");
  private static final BOrd loginCssTemplate = BOrd.make("module://web/com/tridium/web/rc/loginCssN4.vm");
  private static final BOrd eulaTemplate = BOrd.make("module://web/com/tridium/web/rc/eulaN4.vm");
  private static final BOrd preLoginTemplate = BOrd.make("module://web/com/tridium/web/rc/preLoginFormN4.vm");
  private static final BOrd ssoSectionTemplate = BOrd.make("module://web/com/tridium/web/rc/ssoForm.vm");
  private static final BOrd ssoButtonTemplate = BOrd.make("module://web/com/tridium/web/rc/ssoButton.vm");
  private static final BOrd resetMessageTemplate = BOrd.make("module://web/com/tridium/web/rc/resetMessageN4.vm");
  private static final BOrd passwordExpirationTemplate = BOrd.make("module://web/com/tridium/web/rc/passwordExpirationFormN4.vm");
  private static final BOrd networkPasswordExpirationTemplate = BOrd.make("module://web/com/tridium/web/rc/networkPasswordExpirationFormN4.vm");
  private static final BOrd webstartTemplate = BOrd.make("module://web/com/tridium/web/rc/webstartN4.vm");
  private static final BOrd schemeSelectTemplate = BOrd.make("module://web/com/tridium/web/rc/schemeSelect.vm");
  
  /**
   * Read once at class load inside a privileged block, defaulting to IE=edge, and passed through
   * XWriter.safeToString before it reaches the compatibility placeholder.
   */
  private static final String xuaCompatibleContent =
      XWriter.safeToString(AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("niagara.profile.X-UA-Compatible-content", "IE=edge")), false);
  
  /**
   * Read once at class load; null when the property is unset, which shouldAddJnlpLinkForMobile
   * treats as false.
   */
  private static final String MOBILE_DOWNLOAD_LINK =
        AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.webstart.jnlp.mobileDownloadLink"));
}
