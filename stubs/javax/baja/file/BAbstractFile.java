// Stand-in for the Niagara runtime's javax.baja.file.BAbstractFile: a file object over a FileStore.
package javax.baja.file;

import com.tridium.file.types.gzip.BGzipFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.baja.file.types.image.BImageFile;
import javax.baja.file.types.text.BCssFile;
import javax.baja.file.types.text.BTextFile;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;

public abstract class BAbstractFile
  extends BObject
  implements BIFile
{
  protected BAbstractFile(FileStore store) { this.store = store; }

  /**
   * The file object for a store, its type chosen by extension: BImageFile, BCssFile,
   * BTextFile, BGzipFile (".gz"), else BDataFile (also for folders).
   */
  public static BIFile make(FileStore store)
  {
    String name = store.getFileName().toLowerCase(Locale.ENGLISH);
    String ext = extension(name);
    if (store.isDirectory() || ext == null)
      return new BDataFile(store);
    switch (ext)
    {
      case "png": case "gif": case "jpg": case "jpeg": case "svg": case "ico":
        return new BImageFile(store);
      case "css":
        return new BCssFile(store);
      case "txt": case "html": case "js": case "json": case "xml": case "vm": case "properties":
        return new BTextFile(store);
      case "gz":
        return new BGzipFile(store);
      default:
        return new BDataFile(store);
    }
  }

  /** The MIME type for an extension (any case), or null. */
  public static String mimeType(String ext)
  {
    if (ext == null)
      return null;
    switch (ext.toLowerCase(Locale.ENGLISH))
    {
      case "html": return "text/html";
      case "css": return "text/css";
      case "js": return "application/javascript";
      case "png": return "image/png";
      case "svg": return "image/svg+xml";
      case "gif": return "image/gif";
      case "jpg": case "jpeg": return "image/jpeg";
      case "ico": return "image/x-icon";
      case "txt": return "text/plain";
      case "json": return "application/json";
      case "xml": return "text/xml";
      case "pdf": return "application/pdf";
      default: return null;
    }
  }

  static String extension(String name)
  {
    int dot = name == null ? -1 : name.lastIndexOf('.');
    return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
  }

  public FileStore getStore() { return store; }
  public InputStream getInputStream() throws IOException { return store.getInputStream(); }
  public OutputStream getOutputStream() throws IOException { return store.getOutputStream(); }
  public long getSize() { return store.getSize(); }
  public String getMimeType() { return isDirectory() ? null : mimeType(getExtension()); }
  public String getFileName() { return store.getFileName(); }
  public String getExtension() { return extension(getFileName()); }
  public boolean isDirectory() { return store.isDirectory(); }
  public boolean isReadonly() { return store.isReadonly(); }
  public BAbsTime getLastModified() { return BAbsTime.make(store.getLastModified()); }
  public BFileSpace getFileSpace() { return store.getFileSpace(); }
  public String toString() { return store.toString(); }

  private final FileStore store;
}
