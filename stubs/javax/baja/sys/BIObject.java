// Stand-in for the Niagara runtime's javax.baja.sys.BIObject: anything that has a Niagara Type.
package javax.baja.sys;

public interface BIObject
{
  Type getType();
}
