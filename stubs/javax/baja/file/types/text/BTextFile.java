// Stand-in for the Niagara runtime's javax.baja.file.types.text.BTextFile: txt, html, js, json, xml, vm, properties files.
package javax.baja.file.types.text;

import javax.baja.file.BAbstractFile;
import javax.baja.file.FileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTextFile
  extends BAbstractFile
  implements BITextFile
{
  public BTextFile(FileStore store) { super(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextFile.class);
}
