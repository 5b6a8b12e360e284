// Stand-in for the Niagara runtime's javax.baja.file.BFileScheme: "file:^path" -> a file under the station home.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFileScheme
  extends BOrdScheme
{
  public static final BFileScheme INSTANCE = new BFileScheme();

  private BFileScheme() { super("file"); }

  /**
   * The local file a body names: it must start with '^' (any number of them: the station
   * home) and stay inside the home; no ".." steps. Null otherwise. The file need not exist.
   */
  public File toLocalFile(String body)
  {
    File home = Sys.getStationHome();
    if (home == null || body == null || !body.startsWith("^"))
      return null;
    String rel = body.replaceFirst("^\\^+", "").replace('\\', '/');
    for (String step : rel.split("/"))
      if (step.equals(".."))
        return null;
    while (rel.startsWith("/"))
      rel = rel.substring(1);
    try
    {
      Path root = home.toPath().toAbsolutePath().normalize();
      Path p = root.resolve(rel).normalize();
      if (!p.startsWith(root))
        return null;
      if (p.toFile().exists() && !p.toRealPath().startsWith(root.toRealPath()))
        return null;
      return p.toFile();
    }
    catch (IOException | RuntimeException e)
    {
      return null;
    }
  }

  /** The existing file or folder a body names. */
  public BIFile resolve(String body)
  {
    File f = toLocalFile(body);
    if (f == null || !f.exists())
      throw new UnresolvedException("No such station file: file:" + body);
    return BAbstractFile.make(FileStore.local(f));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileScheme.class);
}
