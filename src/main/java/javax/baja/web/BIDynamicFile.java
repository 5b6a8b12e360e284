package javax.baja.web;

import java.io.Writer;

import javax.baja.file.BIFile;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;

/**
 * BIDynamicFile is a file whose content is made when it is requested:
 * the web server neither caches nor overwrites it, and writes it with
 * {@link #write(Context, OrdTarget, Writer)}.
 */
@NiagaraType
public interface BIDynamicFile
  extends BIFile
{
  /**
   * The mime type of the content the file writes.
   */
  String getDynamicMimeType();

  /**
   * Write the file's content.
   *
   * @param cx the context of the request, or null.
   * @param target the target the file was resolved as.
   * @param out where to write the content.
   */
  void write(Context cx, OrdTarget target, Writer out)
    throws Exception;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static javax.baja.sys.Type TYPE =
    javax.baja.sys.Sys.loadType(BIDynamicFile.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
