// Stand-in for the Niagara runtime's javax.baja.file.BajaFileUtil: file reading and the station file writer.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;

public final class BajaFileUtil
{
  private BajaFileUtil() { }

  /**
   * Read size bytes (fewer if the stream ends first); all of the stream when size is negative.
   */
  public static byte[] read(InputStream in, long size) throws IOException
  {
    if (size < 0)
      return in.readAllBytes();
    if (size > Integer.MAX_VALUE - 8)
      throw new IOException("File too large: " + size);
    return in.readNBytes((int)size);
  }

  /** The whole file as UTF-8 text. */
  public static String readString(BIFile file) throws IOException
  {
    try (InputStream in = file.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static BajaFileWriter getDefaultFileWriter() { return WRITER; }

  /**
   * Writes files named by ORD.
   */
  public interface BajaFileWriter
  {
    boolean isWritable(BOrd ord, Context cx);

    void replaceFile(BOrd ord, InputStream content, Context cx) throws IOException;
  }

  /**
   * Writes only a single "file:^path" query inside the station home: an existing writable
   * file, or a new one in an existing folder; never a .bog; only for an authenticated caller
   * (cx an OrdTarget resolved by one, or the current Subject).
   */
  private static final class StationFileWriter
    implements BajaFileWriter
  {
    public boolean isWritable(BOrd ord, Context cx)
    {
      File f = toFile(ord);
      if (f == null || !isAuthenticated(cx))
        return false;
      String name = f.getName().toLowerCase(Locale.ENGLISH);
      if (name.isEmpty() || name.endsWith(".bog") || name.endsWith(".bog.gz"))
        return false;
      if (f.exists())
        return f.isFile() && f.canWrite();
      File parent = f.getParentFile();
      return parent != null && parent.isDirectory() && parent.canWrite();
    }

    public void replaceFile(BOrd ord, InputStream content, Context cx) throws IOException
    {
      if (!isWritable(ord, cx))
        throw new IOException("Cannot write " + ord);
      Files.copy(content, toFile(ord).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static File toFile(BOrd ord)
    {
      try
      {
        OrdQuery[] q = ord.parse();
        if (q.length != 1 || !q[0].getScheme().equals("file"))
          return null;
        return BFileScheme.INSTANCE.toLocalFile(q[0].getBody());
      }
      catch (RuntimeException e)
      {
        return null;
      }
    }

    private static boolean isAuthenticated(Context cx)
    {
      return (cx instanceof OrdTarget && ((OrdTarget)cx).canWrite()) || OrdTarget.isCallerAuthenticated();
    }
  }

  private static final BajaFileWriter WRITER = new StationFileWriter();
}
