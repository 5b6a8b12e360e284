// Stand-in for the Niagara runtime's javax.baja.sys.BIUnlinkable: marks values that may not be set from outside.
package javax.baja.sys;

public interface BIUnlinkable
  extends BInterface
{
}
