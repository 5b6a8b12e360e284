// Stand-in for the Niagara runtime's javax.baja.sys.BStruct: a complex with only frozen properties.
package javax.baja.sys;

public abstract class BStruct
  extends BComplex
{
}
