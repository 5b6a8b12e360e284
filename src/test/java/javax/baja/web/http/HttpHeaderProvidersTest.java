/*
 * Tests the HTTP header providers that add security headers to responses. The apply helper runs a
 * provider set against an https request for example.test:8443 and a stub response that already
 * carries X-Test: before. This lets each test see which headers were written, replaced or
 * appended. The defaults cover content security policy, X-Content-Type-Options, X-Frame-Options
 * and X-XSS-Protection. Further tests cover the generic header provider and disabling single
 * providers or the whole set. Others cover system-property overrides read through a fresh class
 * loader, templated extra CSP directives and the CSP violation status.
 */
package javax.baja.web.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.baja.status.BStatus;
import javax.baja.web.BXFrameOptionsEnum;

import org.junit.Test;

public class HttpHeaderProvidersTest
{
  private static StubHttpServletResponse apply(BHttpHeaderProviders providers)
  {
    StubHttpServletRequest req = new StubHttpServletRequest();
    req.setScheme("https");
    req.setServerName("example.test");
    req.setServerPort(8443);
    StubHttpServletResponse resp = new StubHttpServletResponse();
    // The existing X-Test value lets tests tell an appended generic header from one that replaces
    // it.
    resp.setHeader("X-Test", "before");
    providers.applyHeaders(req, resp);
    return resp;
  }

  private static BGenericHttpHeaderProvider generic(boolean append)
  {
    BGenericHttpHeaderProvider generic = new BGenericHttpHeaderProvider();
    generic.setHeaderName("X-Test");
    generic.setHeaderValue("added");
    generic.setAppendHeader(append);
    return generic;
  }

  @Test
  public void everyProviderWritesItsHeader()
  {
    BHttpHeaderProviders providers = new BHttpHeaderProviders();
    providers.add("generic", generic(true));
    StubHttpServletResponse resp = apply(providers);

    String csp = resp.getHeader("Content-Security-Policy");
    // connect-src is the first directive and lists self, workbench and ws/wss origins built from
    // the request's host and port. The policy also reports to /csp-reports and has no child-src
    // directive by default.
    assertTrue(csp, csp.contains("connect-src 'self' workbench ws://example.test:8443 wss://example.test:8443; "));
    assertTrue(csp, csp.startsWith("connect-src") && csp.contains("; report-uri /csp-reports; "));
    assertFalse(csp, csp.contains("child-src"));
    assertEquals("nosniff", resp.getHeader("X-Content-Type-Options"));
    assertEquals("DENY", resp.getHeader("X-Frame-Options"));
    assertEquals("1; mode=block", resp.getHeader("X-XSS-Protection"));
    // With appending on, the generic value follows the existing one instead of replacing it.
    assertEquals(Arrays.asList("before", "added"), new ArrayList<>(resp.getHeaders("X-Test")));
  }

  @Test
  public void genericHeaderReplacesWhenNotAppending()
  {
    BHttpHeaderProviders providers = new BHttpHeaderProviders();
    providers.add("generic", generic(false));
    assertEquals(Collections.singletonList("added"), new ArrayList<>(apply(providers).getHeaders("X-Test")));
  }

  @Test
  public void frameOptionsFollowTheirSetting()
  {
    BHttpHeaderProviders providers = new BHttpHeaderProviders();
    providers.getXFrameOptions().setXFrameOptions(BXFrameOptionsEnum.sameOrigin);
    assertEquals("SAMEORIGIN", apply(providers).getHeader("X-Frame-Options"));
    providers.getXFrameOptions().setXFrameOptions(BXFrameOptionsEnum.any);
    // The any setting writes no X-Frame-Options header at all, while sameOrigin writes SAMEORIGIN.
    assertNull(apply(providers).getHeader("X-Frame-Options"));
  }

  @Test
  public void disabledProvidersWriteNothing()
  {
    BHttpHeaderProviders providers = new BHttpHeaderProviders();
    providers.getContentSecurityPolicy().setEnabled(false);
    providers.getXXssProtection().setEnabled(false);
    StubHttpServletResponse resp = apply(providers);
    assertNull(resp.getHeader("Content-Security-Policy"));
    assertNull(resp.getHeader("X-XSS-Protection"));
    assertEquals("nosniff", resp.getHeader("X-Content-Type-Options"));

    // Disabling the whole set silences the default providers and a newly added generic one, while
    // headers already on the response stay.
    providers.setEnabled(false);
    providers.add("generic", generic(true));
    resp = apply(providers);
    assertNull(resp.getHeader("X-Content-Type-Options"));
    assertEquals(Collections.singletonList("before"), new ArrayList<>(resp.getHeaders("X-Test")));
  }

  @Test
  public void systemPropertiesOverrideTheSettings()
    throws Exception
  {
    // the providers read their system properties once, when their class loads: load them afresh
    System.setProperty(BXXssProtectionHeaderProvider.SYSTEM_PROPERTY_KEY, "0");
    System.setProperty(BXContentTypeOptionsHeaderProvider.SYSTEM_PROPERTY_KEY, "default");
    List<URL> urls = new ArrayList<>();
    // Builds a loader over the test class path whose parent is the platform loader. The provider
    // classes are therefore loaded again and read the properties just set.
    for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
      urls.add(new File(path).toURI().toURL());
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()))
    {
      // The XSS header takes its value straight from the property, and "default" for content type
      // options yields an empty header value.
      assertEquals("0", generateHeader(loader, BXXssProtectionHeaderProvider.class));
      assertEquals("", generateHeader(loader, BXContentTypeOptionsHeaderProvider.class));
    }
    finally
    {
      // Clears both properties so providers loaded later read no override.
      System.clearProperty(BXXssProtectionHeaderProvider.SYSTEM_PROPERTY_KEY);
      System.clearProperty(BXContentTypeOptionsHeaderProvider.SYSTEM_PROPERTY_KEY);
    }
  }

  private static Object generateHeader(ClassLoader loader, Class<?> cls)
    throws Exception
  {
    // Reflection is needed because classes from the fresh loader are not the ones this test was
    // compiled against.
    Object provider = loader.loadClass(cls.getName()).getConstructor().newInstance();
    return provider.getClass().getMethod("generateHeader").invoke(provider);
  }

  @Test
  public void additionalDirectivesAreTemplatedWithoutNewLines()
  {
    BCspHeaderProvider csp = new BCspHeaderProvider();
    // The newline is flattened to a space and %scheme% is filled from the stub request as http. An
    // unknown %name% is left as written.
    csp.setAdditionalDirectives("sandbox\nallow-forms %scheme% %unknown%");
    String header = csp.generateHeader(BCspHeaderProvider.createContext(new StubHttpServletRequest()));
    assertTrue(header, header.endsWith("; sandbox allow-forms http %unknown%"));
  }

  @Test
  public void violationFaultsTheProviderUntilCleared()
  {
    BCspHeaderProvider csp = new BCspHeaderProvider();
    assertEquals(BStatus.ok, csp.getStatus());
    // Setting violation text faults the provider; clearFaultStatus restores ok and empties the
    // text.
    csp.setViolationText("script-src blocked");
    assertEquals(BStatus.fault, csp.getStatus());
    csp.clearFaultStatus();
    assertEquals(BStatus.ok, csp.getStatus());
    assertEquals("", csp.getViolationText());
  }
}
