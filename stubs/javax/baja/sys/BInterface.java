// Stand-in for the Niagara runtime's javax.baja.sys.BInterface: base of the Niagara interface types.
package javax.baja.sys;

public interface BInterface
  extends BIObject
{
}
