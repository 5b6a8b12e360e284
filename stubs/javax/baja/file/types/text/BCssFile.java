// Stand-in for the Niagara runtime's javax.baja.file.types.text.BCssFile: a .css file.
package javax.baja.file.types.text;

import javax.baja.file.FileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCssFile
  extends BTextFile
{
  public BCssFile(FileStore store) { super(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCssFile.class);
}
