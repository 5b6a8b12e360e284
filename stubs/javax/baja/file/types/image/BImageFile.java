// Stand-in for the Niagara runtime's javax.baja.file.types.image.BImageFile: png, gif, jpg, jpeg, svg, ico files.
package javax.baja.file.types.image;

import javax.baja.file.BAbstractFile;
import javax.baja.file.FileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BImageFile
  extends BAbstractFile
{
  public BImageFile(FileStore store) { super(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImageFile.class);
}
