// Stand-in for the Niagara runtime's javax.baja.file.BDataFile: a file (or folder) of no more special type.
package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataFile
  extends BAbstractFile
{
  public BDataFile(FileStore store) { super(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataFile.class);
}
