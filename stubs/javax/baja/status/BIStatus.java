// Stand-in for the Niagara runtime's javax.baja.status.BIStatus: something that reports a BStatus.
package javax.baja.status;

import javax.baja.sys.BInterface;

public interface BIStatus
  extends BInterface
{
  BStatus getStatus();
}
