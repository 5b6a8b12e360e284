// Stand-in for the Niagara runtime's file store (BAbstractFileStore): where a file's bytes live.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;

import javax.baja.sys.BModule;

public abstract class FileStore
{
  protected FileStore(BFileSpace space, String path)
  {
    this.space = space;
    this.path = path;
  }

  /** A file or folder of the local file system (the station home). */
  public static FileStore local(File file) { return new Local(file); }

  /** A read-only classpath resource of a module. */
  public static FileStore resource(BModule module, String path, URL url) { return new Resource(module, path, url); }

  public BFileSpace getFileSpace() { return space; }

  public String getFileName()
  {
    String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    return p.substring(p.lastIndexOf('/') + 1);
  }

  public abstract boolean isDirectory();
  public abstract boolean isReadonly();
  public abstract long getSize();
  public abstract long getLastModified();
  public abstract InputStream getInputStream() throws IOException;

  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("Read-only file: " + path);
  }

  /** The whole content. */
  public byte[] read() throws IOException
  {
    try (InputStream in = getInputStream())
    {
      return BajaFileUtil.read(in, -1);
    }
  }

  public String toString() { return path; }

  private final BFileSpace space;
  private final String path;

////////////////////////////////////////////////////////////////
// Stores
////////////////////////////////////////////////////////////////

  private static final class Local
    extends FileStore
  {
    Local(File file)
    {
      super(BFileSystem.INSTANCE, file.getPath().replace(File.separatorChar, '/'));
      this.file = file;
    }

    public boolean isDirectory() { return file.isDirectory(); }
    public boolean isReadonly() { return !file.canWrite(); }
    public long getSize() { return file.length(); }
    public long getLastModified() { return file.lastModified(); }
    public InputStream getInputStream() throws IOException { return new FileInputStream(file); }

    public OutputStream getOutputStream() throws IOException
    {
      if (isDirectory() || isReadonly())
        return super.getOutputStream();
      return new FileOutputStream(file);
    }

    private final File file;
  }

  private static final class Resource
    extends FileStore
  {
    Resource(BModule module, String path, URL url)
    {
      super(module, path);
      this.url = url;
    }

    public boolean isDirectory()
    {
      try
      {
        if ("file".equals(url.getProtocol()))
          return Paths.get(url.toURI()).toFile().isDirectory();
        URLConnection c = url.openConnection();
        return c instanceof JarURLConnection && ((JarURLConnection)c).getJarEntry().isDirectory();
      }
      catch (Exception e)
      {
        return false;
      }
    }

    public boolean isReadonly() { return true; }

    public long getSize()
    {
      try
      {
        URLConnection c = url.openConnection();
        c.setUseCaches(false);
        long n = c.getContentLengthLong();
        c.getInputStream().close();
        return n;
      }
      catch (IOException e)
      {
        return -1;
      }
    }

    public long getLastModified()
    {
      try
      {
        URLConnection c = url.openConnection();
        c.setUseCaches(false);
        long t = c.getLastModified();
        c.getInputStream().close();
        return t;
      }
      catch (IOException e)
      {
        return 0;
      }
    }

    public InputStream getInputStream() throws IOException
    {
      URLConnection c = url.openConnection();
      c.setUseCaches(false);
      return c.getInputStream();
    }

    private final URL url;
  }
}
