// Stand-in for the Niagara runtime's javax.baja.file.BFileSystem: the local file system's file space.
package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFileSystem
  extends BFileSpace
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem() { }

  public String toString() { return "file:"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSystem.class);
}
