// Stand-in for the Niagara runtime's javax.baja.sys.BModule: a module, as the file space of its resources (the classpath).
package javax.baja.sys;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FileStore;

/**
 * Every module name maps to the same classpath: "module://web/a/b.css" is the resource "a/b.css".
 */
public final class BModule
  extends BFileSpace
{
  public static BModule make(String name) { return MODULES.computeIfAbsent(name, BModule::new); }

  private BModule(String name) { this.name = name; }

  public static boolean isModuleFileSpace(BFileSpace space) { return space instanceof BModule; }

  /**
   * The read-only file of a classpath resource, or null when there is none. Paths with
   * ".." steps and class files are refused.
   */
  public BIFile findFile(String path)
  {
    while (path.startsWith("/"))
      path = path.substring(1);
    if (path.isEmpty() || path.contains("\\") || path.endsWith(".class") ||
        ("/" + path + "/").contains("/../"))
      return null;
    ClassLoader cl = BModule.class.getClassLoader();
    URL url = cl == null ? ClassLoader.getSystemResource(path) : cl.getResource(path);
    return url == null ? null : BAbstractFile.make(FileStore.resource(this, path, url));
  }

  public String toString() { return "module://" + name; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModule.class);

  private static final Map<String, BModule> MODULES = new ConcurrentHashMap<>();

  private final String name;
}
