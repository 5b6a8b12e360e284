package javax.baja.web;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.web.js.BIJavaScript;

/**
 * BIJavaScriptToPdf marks a JavaScript type as being able to convert
 * the javascript file to the pdf format.
 *
 */
@NiagaraType
public interface BIJavaScriptToPdf
  extends BIJavaScript
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static javax.baja.sys.Type TYPE =
    javax.baja.sys.Sys.loadType(BIJavaScriptToPdf.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
