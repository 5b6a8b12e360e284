// Stand-in for the Niagara runtime's javax.baja.sys.BValue: a value that a property can hold.
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  public boolean isSimple() { return this instanceof BSimple; }
  public BSimple asSimple() { return (BSimple)this; }
}
