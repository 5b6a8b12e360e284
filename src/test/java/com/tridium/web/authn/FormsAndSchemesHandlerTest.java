/*
 * Tests how the login handler steps through remote authentication schemes one login form at a
 * time. The niagara_cfid cookie holds the form index and niagara_csid holds the scheme index
 * within that form. Two test scheme types report themselves as remote, and three instances are
 * added to the station's scheme folder. This gives form 0, a digest form with remoteA and remoteC,
 * and form 1, a basic form with remoteB. Requests carry only a Cookie header, and the finally
 * block removes the schemes so the handler ends up offering none.
 */
package com.tridium.web.authn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BBasicAuthenticationScheme;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.web.TestStation;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.Test;

public class FormsAndSchemesHandlerTest
{
  /**
   * Digest scheme that reports itself as remote, so the handler includes it in the form list.
   */
  public static final class BRemoteDigestScheme extends BDigestAuthenticationScheme
  {
    public boolean isRemote() { return true; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRemoteDigestScheme.class);
  }

  /**
   * Basic scheme that reports itself as remote, giving the handler a second kind of form.
   */
  public static final class BRemoteBasicScheme extends BBasicAuthenticationScheme
  {
    public boolean isRemote() { return true; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRemoteBasicScheme.class);
  }

  /**
   * Builds a station request with the given Cookie header, or with no header when cookies is null.
   */
  private static TestStation.Request request(String cookies)
  {
    TestStation.Request req = new TestStation.Request();
    if (cookies != null) req.setHeader("Cookie", cookies);
    return req;
  }

  private static List<String> schemes(FormsAndSchemesHandler handler, String cookies)
  {
    return handler.getSchemesFromRequest(request(cookies)).stream()
      .map(BAuthenticationScheme::getName).collect(Collectors.toList());
  }

  @Test
  public void remoteSchemesAreOfferedFormByForm()
    throws Exception
  {
    TestStation.get();
    FormsAndSchemesHandler handler = FormsAndSchemesHandler.getInstance();
    BAuthenticationSchemeFolder folder = BAuthenticationService.getService().getAuthenticationSchemes();
    folder.add("remoteA", new BRemoteDigestScheme());
    folder.add("remoteB", new BRemoteBasicScheme());
    folder.add("remoteC", new BRemoteDigestScheme());
    try
    {
      // without cookies: no form chosen yet, the first form's schemes are offered
      assertFalse(handler.getLoginFormFromRequest(request(null)).isPresent());
      assertEquals(List.of("remoteA", "remoteC"), schemes(handler, null));

      // cfid=0 picks the digest form and csid=1 picks its second scheme, remoteC. Because remoteC
      // is that form's last scheme, incrementing moves on to form 1 and resets the scheme index to
      // 0.
      assertTrue(handler.getLoginFormFromRequest(request("niagara_cfid=0; niagara_csid=1")).get() instanceof BDigestLoginHTMLForm);
      assertEquals(List.of("remoteC"), schemes(handler, "niagara_cfid=0; niagara_csid=1"));
      TestStation.Response resp = new TestStation.Response();
      handler.incrementFormAndSchemeCookies(request("niagara_cfid=0; niagara_csid=1"), resp);
      assertEquals("1", resp.cookies.get("niagara_cfid").getValue());
      assertEquals("0", resp.cookies.get("niagara_csid").getValue());

      assertTrue(handler.getLoginFormFromRequest(request("niagara_cfid=1")).get() instanceof BBasicLoginHTMLForm);
      resp = new TestStation.Response();
      // At the last scheme of the last form there is nothing left to try, so both cookies are
      // expired with max age 0.
      handler.incrementFormAndSchemeCookies(request("niagara_cfid=1; niagara_csid=0"), resp);
      assertEquals(0, resp.cookies.get("niagara_cfid").getMaxAge());
      assertEquals(0, resp.cookies.get("niagara_csid").getMaxAge());

      resp = new TestStation.Response();
      // With no cookies the position is taken as form 0, scheme 0, so one step writes scheme index
      // 1.
      handler.incrementFormAndSchemeCookies(request(null), resp);
      assertEquals("1", resp.cookies.get("niagara_csid").getValue());

      // out of range or bad ids fall back
      assertFalse(handler.getLoginFormFromRequest(request("niagara_cfid=7")).isPresent());
      // A form index past the end gives no form. A non-numeric form id paired with an out-of-range
      // scheme id falls back to the first form's full list.
      assertEquals(List.of("remoteA", "remoteC"), schemes(handler, "niagara_cfid=x; niagara_csid=9"));

      // the list follows the schemes of the station
      folder.remove("remoteB");
      // Removing remoteB leaves no basic scheme, so form index 1 no longer exists; the forms
      // follow the folder's current contents.
      assertFalse(handler.getLoginFormFromRequest(request("niagara_cfid=1")).isPresent());
    }
    finally
    {
      // Removes only the schemes still present, since remoteB may already be gone.
      for (String name : new String[] { "remoteA", "remoteB", "remoteC" })
        if (folder.get(name) != null) folder.remove(name);
    }
    assertTrue(handler.getSchemesFromRequest(request(null)).isEmpty());
  }
}
