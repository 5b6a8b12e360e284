/*
 * Checks the security dashboard items that the web service reports for its HTTP header providers.
 * The helper finds the dashboard provider among the agents registered on the web service type,
 * points it at a freshly built service and collects its items. Tests then compare the item
 * statuses as ordered lists. Default settings give five items. Weakening headers turns three of
 * them into warnings, and adding a generic header adds a sixth item. Disabling the whole provider
 * set collapses the report to a single warning.
 */
package com.tridium.web.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.agent.AgentInfo;
import javax.baja.security.dashboard.BISecurityDashboardItemProvider;
import javax.baja.security.dashboard.BSecurityItemStatus;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.web.BWebService;
import javax.baja.web.BXFrameOptionsEnum;
import javax.baja.web.http.BGenericHttpHeaderProvider;
import javax.baja.web.http.BHttpHeaderProviders;

import org.junit.Test;

public class SecurityDashboardTest
{
  /**
   * Uses the first agent on BWebService that implements the dashboard provider interface; if there
   * is none, the test fails with an AssertionError.
   */
  private static List<SecurityDashboardItem> items(BWebService service)
  {
    for (AgentInfo agent : BWebService.TYPE.getTypeInfo().getAgents().list())
    {
      if (agent.getAgentType().is(BISecurityDashboardItemProvider.TYPE))
      {
        BISecurityDashboardItemProvider provider = (BISecurityDashboardItemProvider)agent.getInstance();
        provider.setSecurityDashboardItemsSource(service);
        return provider.getSecurityDashboardItems(null);
      }
    }
    throw new AssertionError("no dashboard provider on the web service");
  }

  private static List<BSecurityItemStatus> statuses(List<SecurityDashboardItem> items)
  {
    return items.stream().map(SecurityDashboardItem::getStatus).collect(Collectors.toList());
  }

  @Test
  public void defaultHeadersAreReportedSecure()
  {
    List<SecurityDashboardItem> items = items(new BWebService());
    BSecurityItemStatus ok = BSecurityItemStatus.securityStatusOK;
    // Item 1 is informational even with defaults, and its summary quotes the connect-src 'self'
    // directive.
    assertEquals(List.of(ok, BSecurityItemStatus.securityStatusInfo, ok, ok, ok), statuses(items));
    assertTrue(items.get(1).getSummary(), items.get(1).getSummary().contains("connect-src 'self'"));
  }

  @Test
  public void insecureSettingsAreWarnedAbout()
  {
    BWebService service = new BWebService();
    BHttpHeaderProviders providers = service.getHttpHeaderProviders();
    providers.getXXssProtection().setEnabled(false);
    providers.getXFrameOptions().setXFrameOptions(BXFrameOptionsEnum.any);
    providers.getContentSecurityPolicy().setImgSrc("*");
    BGenericHttpHeaderProvider generic = new BGenericHttpHeaderProvider();
    generic.setHeaderName("X-Extra");
    generic.setHeaderValue("1");
    providers.add("extra", generic);

    List<SecurityDashboardItem> items = items(service);
    BSecurityItemStatus warning = BSecurityItemStatus.securityStatusWarning;
    BSecurityItemStatus info = BSecurityItemStatus.securityStatusInfo;
    // Three warnings appear, at positions 0, 2 and 4, and item 0 names X-XSS-Protection. The added
    // generic header shows up as a sixth, informational item naming X-Extra.
    assertEquals(List.of(warning, info, warning, BSecurityItemStatus.securityStatusOK, warning, info), statuses(items));
    assertTrue(items.get(0).getSummary(), items.get(0).getSummary().contains("X-XSS-Protection"));
    assertTrue(items.get(5).getSummary(), items.get(5).getSummary().contains("X-Extra"));

    // With the whole provider set disabled, the dashboard reports one warning instead of
    // per-header items.
    providers.setEnabled(false);
    assertEquals(List.of(warning), statuses(items(service)));
  }
}
