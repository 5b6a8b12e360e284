// Stand-in for the Niagara runtime's javax.baja.file.zip.BZipSpace: the file space of a zip (or jar) file.
package javax.baja.file.zip;

import java.io.File;

import javax.baja.file.BFileSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BZipSpace
  extends BFileSpace
{
  public BZipSpace(File zipFile) { this.zipFile = zipFile; }

  public String toString() { return "zip:" + zipFile; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipSpace.class);

  private final File zipFile;
}
