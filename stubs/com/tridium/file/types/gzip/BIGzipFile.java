// Stand-in for the Niagara runtime's com.tridium.file.types.gzip.BIGzipFile: a gzipped file (".gz").
package com.tridium.file.types.gzip;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIGzipFile
  extends BIFile
{
  /** The MIME type of the content once unzipped (by the name without ".gz"), or null. */
  String getGzippedMimeType();

  Type TYPE = Sys.loadType(BIGzipFile.class);
}
