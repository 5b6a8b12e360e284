// Stand-in for the Niagara runtime's javax.baja.file.BExporter: a view that exports its target as a file.
package javax.baja.file;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Its properties can be set from the view query's parameters before export is called.
 */
public abstract class BExporter
  extends BComponent
{
  /** The Content-Type of the exported file. */
  public abstract String getFileMimeType();

  /** The extension (no dot) of the exported file's name. */
  public abstract String getFileExtension();

  /**
   * Write the export. The op is the web op of the request: a Context that also gives
   * the target and the response.
   */
  public abstract void export(Context op) throws Exception;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExporter.class);
}
