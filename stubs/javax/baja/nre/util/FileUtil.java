// Stand-in for the Niagara runtime's javax.baja.nre.util.FileUtil: stream helpers.
package javax.baja.nre.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BajaFileUtil;

public final class FileUtil
{
  private FileUtil() { }

  /** Copy the whole input to the output (neither is closed). */
  public static void pipe(InputStream in, OutputStream out) throws IOException
  {
    in.transferTo(out);
    out.flush();
  }

  /** Read size bytes (fewer if the stream ends first); all of it when size is negative. */
  public static byte[] read(InputStream in, long size) throws IOException
  {
    return BajaFileUtil.read(in, size);
  }
}
