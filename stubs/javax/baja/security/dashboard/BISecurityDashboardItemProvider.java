// Stand-in for the Niagara runtime's javax.baja.security.dashboard.BISecurityDashboardItemProvider: an agent reporting security dashboard items about a source object.
package javax.baja.security.dashboard;

import java.util.List;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISecurityDashboardItemProvider
  extends BInterface
{
  /** The object (e.g. the web service) the items are about. */
  void setSecurityDashboardItemsSource(BIObject source);

  int getSecurityDashboardItemsVersion();

  List<SecurityDashboardItem> getSecurityDashboardItems(Context cx);

  Type TYPE = Sys.loadType(BISecurityDashboardItemProvider.class);
}
