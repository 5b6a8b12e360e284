// Stand-in for the Niagara runtime's javax.baja.file.BIFile: a file object (local, module resource, ...).
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFile
  extends BInterface
{
  InputStream getInputStream() throws IOException;

  /** Throws IOException when the file is read-only. */
  OutputStream getOutputStream() throws IOException;

  long getSize();

  /** The MIME type for the file's extension, or null when it is not known. */
  String getMimeType();

  String getFileName();

  /** The text after the last '.' of the file name, or null. */
  String getExtension();

  boolean isDirectory();

  boolean isReadonly();

  BAbsTime getLastModified();

  BFileSpace getFileSpace();

  FileStore getStore();

  Type TYPE = Sys.loadType(BIFile.class);
}
