// Stand-in for the Niagara runtime's javax.baja.sys.BSingleton: a type with one shared instance.
package javax.baja.sys;

public abstract class BSingleton
  extends BObject
{
}
