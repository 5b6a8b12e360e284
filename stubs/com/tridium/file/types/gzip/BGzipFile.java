// Stand-in for the Niagara runtime's com.tridium.file.types.gzip.BGzipFile: a ".gz" file.
package com.tridium.file.types.gzip;

import javax.baja.file.BAbstractFile;
import javax.baja.file.FileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BGzipFile
  extends BAbstractFile
  implements BIGzipFile
{
  public BGzipFile(FileStore store) { super(store); }

  public String getGzippedMimeType()
  {
    String name = getFileName();
    int dot = name.lastIndexOf('.', name.length() - 4);
    return dot < 0 ? null : mimeType(name.substring(dot + 1, name.length() - 3));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGzipFile.class);
}
