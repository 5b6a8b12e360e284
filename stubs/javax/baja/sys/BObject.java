// Stand-in for the Niagara runtime's javax.baja.sys.BObject: root of the Niagara object model.
package javax.baja.sys;

public abstract class BObject
  implements BIObject
{
  public abstract Type getType();

  public BIcon getIcon()
  {
    return BIcon.std("object.png");
  }
}
