// Stand-in for the Niagara runtime's javax.baja.file.BFileSpace: a space files live in.
package javax.baja.file;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFileSpace
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BFileSpace.class);
}
