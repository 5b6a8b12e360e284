// Stand-in for the Niagara runtime's javax.baja.security.dashboard.BSecurityItemStatus: the status of a security dashboard item.
package javax.baja.security.dashboard;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSecurityItemStatus
  extends BFrozenEnum
{
  public static final int SECURITY_STATUS_OK = 0;
  public static final int SECURITY_STATUS_INFO = 1;
  public static final int SECURITY_STATUS_WARNING = 2;
  public static final int SECURITY_STATUS_ALERT = 3;

  public static final BSecurityItemStatus securityStatusOK = new BSecurityItemStatus(SECURITY_STATUS_OK);
  public static final BSecurityItemStatus securityStatusInfo = new BSecurityItemStatus(SECURITY_STATUS_INFO);
  public static final BSecurityItemStatus securityStatusWarning = new BSecurityItemStatus(SECURITY_STATUS_WARNING);
  public static final BSecurityItemStatus securityStatusAlert = new BSecurityItemStatus(SECURITY_STATUS_ALERT);

  public static final BSecurityItemStatus DEFAULT = securityStatusOK;

  private BSecurityItemStatus(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSecurityItemStatus.class);
}
